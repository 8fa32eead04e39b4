package no.talrimex.faktura.data.invoice;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * Invoice model class represents invoice entity.
 */
public class Invoice implements Serializable {

  private String mInvoiceId;

  /** Invoice Customer Number - MKID */
  private String mkid;
  /**
   * The remaining amount excludes partial payments, while originalAmount keeps the full sum: 500
   * invoiced and 200 paid gives original 500, remaining 300.
   */
  private String mAccountNumber;
  /** Status - text to display for invoice status on invoice */
  private String mStatusName;

  private InvoiceStatus mStatus;
  /** Total amount on invoice, not cut to just remaining amount */
  public double originalAmount;
  /** Amount remaining to be paid - already partially paid amount excluded. */
  private double mRemainingAmount;
  /** Cumulative amount in this invoice and older unpaid ones */
  private double mTotalPendingAmount;
  /** Date when it was supposed to be paid */
  private GregorianCalendar mOriginalDueDate;

  /**
   * Plain int with no range check; it defaults to 0 until set.
   */
  private int mStatusColor;
  /** Amended due date that is effective now - e.g. due to payment deferral */
  private GregorianCalendar mNewDueDate;

  /** Actual payment date */
  private GregorianCalendar mPaidDate;

  /** Date when invoice was issued */
  private GregorianCalendar mInvoiceDate;

  /** True if the current user is the payer or is owner of the customer */
  private boolean mUserIsPayer;

  /**
   * Final accessors cannot be overridden by subclasses, unlike the other getters here.
   */
  public final double getmTotalPendingAmount() {
    return mTotalPendingAmount;
  }

  public final void setmTotalPendingAmount(double value) {
    mTotalPendingAmount = value;
  }

  public String getmAccountNumber() {
    return mAccountNumber;
  }

  public int getmStatusColor() {
    return mStatusColor;
  }

  public void setmStatusColor(int mStatusColor) {
    this.mStatusColor = mStatusColor;
  }

  public void setmAccountNumber(String mAccountNumber) {
    this.mAccountNumber = mAccountNumber;
  }

  public GregorianCalendar getmOriginalDueDate() {
    return mOriginalDueDate;
  }

  public void setmOriginalDueDate(GregorianCalendar mOriginalDueDate) {
    this.mOriginalDueDate = mOriginalDueDate;
  }

  public void setPaidDate(GregorianCalendar date) {
    mPaidDate = date;
  }

  public GregorianCalendar getPaidDate() {
    return mPaidDate;
  }

  /**
   * An invoice can be issued for original due date and when it gets past due, the payment of the
   * invoice may be deferred by payment deferral functionality. Then the new due date is not null.
   */
  public GregorianCalendar getmNewDueDate() {
    return mNewDueDate;
  }

  public void setmNewDueDate(GregorianCalendar dueDate) {
    mNewDueDate = dueDate;
  }

  /** Return due date that is effective at the moment - taking into account payment deferral */
  public GregorianCalendar getDueDate() {

    // A GregorianCalendar never equals a String, so only the null check matters here; with no
    // deferral the original due date is returned.
    return (mNewDueDate == null || mNewDueDate.equals("")) ? mOriginalDueDate : mNewDueDate;
  }

  public GregorianCalendar getmInvoiceDate() {
    return mInvoiceDate;
  }

  public void setmInvoiceDate(GregorianCalendar mInvoiceDate) {
    this.mInvoiceDate = mInvoiceDate;
  }

  public String getmInvoiceId() {
    return mInvoiceId;
  }

  public void setmInvoiceId(String mInvoiceId) {
    this.mInvoiceId = mInvoiceId;
  }

  public String getMkid() {
    return mkid;
  }

  public void setMkid(String mkid) {
    this.mkid = mkid;
  }

  public double getmRemainingAmount() {
    return mRemainingAmount;
  }

  public void setmRemainingAmount(double mRemainingAmount) {
    this.mRemainingAmount = mRemainingAmount;
  }

  public String getmStatusName() {
    return mStatusName;
  }

  public void setmStatusName(String mStatusName) {
    this.mStatusName = mStatusName;
  }

  public void setStatus(InvoiceStatus status) {
    mStatus = status;
  }

  public InvoiceStatus getStatus() {
    return mStatus;
  }

  /**
   * False until set, since boolean fields default to false.
   */
  public boolean getmUserIsPayer() {
    return mUserIsPayer;
  }

  public void setmUserIsPayer(boolean payer) {
    mUserIsPayer = payer;
  }

  /**
   * Ordinals follow declaration order, so add new statuses at the end if ordinals are stored.
   */
  public enum InvoiceStatus {
    PAID,
    UNPAID,
    OVERDUE,
    PARTIALLY_PAID,
    UNRESOLVED,
    UNKNOWN_STATUS
  }
}
