/*
 * Serializable holder for a payment-deferral interest rate. The rate is kept as a string, so any
 * parsing or formatting is left to the caller.
 */
package no.talrimex.faktura.data.invoice;

import java.io.Serializable;

public class PaymentDeferralModel implements Serializable {

  private String mInterestRate;

  public String getmInterestRate() {
    return mInterestRate;
  }

  public void setmInterestRate(String mInterestRate) {
    this.mInterestRate = mInterestRate;
  }
}
