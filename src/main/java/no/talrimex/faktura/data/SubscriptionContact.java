/*
 * Holds one subscription contact: contact id, name, a primary number and a separate display
 * number, a number count, a photo thumbnail URI, prepaid flag, subscription type and an unbilled
 * amount. The bitmap is never stored; getPhotoThumbnail decodes it from the URI on each call
 * through the caller's ContentResolver. clone copies all nine fields into a new instance through
 * the setters, and hasPhoneNumber combines the count with the primary number.
 */
package no.talrimex.faktura.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class SubscriptionContact {

    private String name;
    private String secondaryDisplayPhoneNumber;
    private String phoneNumber;
    private int phoneNumberCount;
    private boolean mIsPrepaid;
    private SubscriptionType mContactType;
    /**
     * Starts at -1, so a contact whose amount is never set reads as not relevant.
     */
    private double mUnbilledAmount = -1;
    private String contactId;
    private Uri photoThumbnailUri;

    public SubscriptionContact() {
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns secondaryDisplayPhoneNumber, not phoneNumber; the two are set separately.
     */
    public String getDisplayPhoneNumber() {
        return secondaryDisplayPhoneNumber;
    }

    public void setSecondaryDisplayPhoneNumber(String secondaryDisplayPhoneNumber) {
        this.secondaryDisplayPhoneNumber = secondaryDisplayPhoneNumber;
    }

    public Uri getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getPhoneNumberCount() {
        return phoneNumberCount;
    }

    public void setPhoneNumberCount(int phoneNumberCount) {
        this.phoneNumberCount = phoneNumberCount;
    }

    public Bitmap getPhotoThumbnail(Context context) {
        Bitmap photo = null;
        // With no URI set, nothing is opened and null is returned.
        if (photoThumbnailUri != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(photoThumbnailUri);
                // decodeStream yields null for data it cannot decode, and any exception while
                // opening or decoding is swallowed, so callers must accept a null bitmap.
                photo = BitmapFactory.decodeStream(in);
            }
            catch (Exception e) {

            }
            finally {
                // in is still null if openInputStream threw, so close is skipped; a failing close
                // is ignored and does not discard an already decoded bitmap.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {

                    }
                }
            }
        }
        return photo;
    }

    public void setPhotoThumbnailUri(Uri photoThumbnailUri) {
        this.photoThumbnailUri = photoThumbnailUri;
    }

    /**
     * Returns true if this contact has phone number(s).
     */
    public boolean hasPhoneNumber() {
        // For example, count 0 with number "12345678" gives true, count 2 with a null number gives
        // true, and count 0 with a null or "" number gives false.
        return (phoneNumberCount >= 1 || !TextUtils.isEmpty(phoneNumber));
    }

    public void setIsPrepaid(boolean isPrepaid) {
        mIsPrepaid = isPrepaid;
    }

    public boolean getIsPrepaid() {
        return mIsPrepaid;
    }

    /**
     * Returns the unbilled amount for this user, or -1 if no
     * unbilled amount is relevant.
     *
     * @return The unbilled amount.
     */
    public double getUnbilledAmount() {
        return mUnbilledAmount;
    }

    /**
     * Set the unbilled amount for this contact.
     *
     * @param unbilledAmount The unbilled amount.
     */
    public void setUnbilledAmount(double unbilledAmount) {
        mUnbilledAmount = unbilledAmount;
    }

    public void setContactType(SubscriptionType contactType) {
        mContactType = contactType;
    }

    @Nullable
    public SubscriptionType getContactType() {
        return mContactType;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null in the result.
        return "Contact: " + contactId + " " + name + ": " + phoneNumber;
    }

    @Override
    public SubscriptionContact clone() {
        SubscriptionContact newContact = new SubscriptionContact();
        newContact.setContactId(contactId);
        newContact.setName(name);
        newContact.setSecondaryDisplayPhoneNumber(secondaryDisplayPhoneNumber);
        newContact.setPhoneNumber(phoneNumber);
        newContact.setPhotoThumbnailUri(photoThumbnailUri);
        newContact.setPhoneNumberCount(phoneNumberCount);
        newContact.setIsPrepaid(mIsPrepaid);
        newContact.setContactType(mContactType);
        newContact.setUnbilledAmount(mUnbilledAmount);
        return newContact;
    }
}
