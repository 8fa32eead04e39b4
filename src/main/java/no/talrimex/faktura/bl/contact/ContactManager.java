/*
 * Matches phone numbers and subscriptions against the device's phone contacts. A cache is filled
 * on first use with one SubscriptionContact per phone-number row read from the contacts provider,
 * each number reduced to digits. A lookup cuts two leading characters from the searched number and
 * takes the first cached entry whose digits end with the rest. A matched cached entry is changed
 * in place with display text, a placeholder photo and subscription data, and those changes last
 * until clearCache drops the list. When nothing matches, a fresh contact is built from the
 * subscription alone; failures are reported and logged instead of thrown.
 */
package no.talrimex.faktura.bl.contact;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.ExceptionHandler;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.SubscriptionType;
import no.talrimex.faktura.util.logging.Log;

/**
 * class for fetching contacts and matching to subscriptions
 */
public class ContactManager {

    private static ContactManager mInstance;
    /**
     * Null means not loaded yet. After a load it is a list, possibly empty, until clearCache runs,
     * so a denied or failed query is not retried by itself.
     */
    private ArrayList<SubscriptionContact> mContacts;

    public static ContactManager getInstance() {
        if (mInstance == null) {
            mInstance = new ContactManager();
        }
        return mInstance;
    }

    private ContactManager() {
    }

    /**
     * search for contact in all contacts based on phoneNumber
     * NOTE: returns null if no contact is found
     *
     */
    public SubscriptionContact getContactByPhoneNumber(String phoneNumber) {
        // An exception from the search or from loading contacts is reported and logged, and null
        // is then returned, the same as for no match.
        SubscriptionContact currentContact = null;
        try {
            currentContact = searchAndGetContactByPhoneNumber(phoneNumber);
        } catch (Exception e) {
            ExceptionHandler.saveException(e, null);
            Log.d("Failed to process contacts", e);
        }
        return currentContact;
    }

    /**
     * Holds the instance lock for the whole search so the cache cannot be cleared or reloaded part
     * way through. Example: "4712345678" is cut to "12345678", which matches a cached entry with
     * digits "4712345678".
     */
    private synchronized SubscriptionContact searchAndGetContactByPhoneNumber(String phoneNumber) {
        SubscriptionContact currentContact = null;

        String preparedPhoneNumber = ContactUtils.getPhoneNumberWithoutCountryCode(phoneNumber);

        // For each contact
        for (SubscriptionContact contact : getContacts()) {

            // Check if the phone match the contact phone
            if (!ContactUtils.doMatch(contact.getPhoneNumber(),
                    preparedPhoneNumber)) {
                continue;
            }

            // Found contact
            currentContact = contact;
            // The found entry is the cached object itself, so this formatted number replaces its
            // secondary display number for every later reader too.
            currentContact.setSecondaryDisplayPhoneNumber(ContactUtils.getFormattedPhoneNumber(phoneNumber));

            // Set photo for contact
            if (currentContact.getPhotoThumbnailUri() == null) {
                // A contact without its own photo gets the placeholder for the current
                // subscription's type; with no current subscription the photo stays null.
                SubscriptionModel subscription = SubscriptionManager.getInstance()
                        .getCurrentSubscription();
                if (subscription != null)
                    currentContact.setPhotoThumbnailUri(ContactUtils
                            .getImageByType(subscription.subscriptionType));
            }
            // Only the first matching entry, in provider order, is used.
            break;
        }

        return currentContact;
    }

    /**
     * Builds one contact per subscription in list order. An exception escaping
     * getContactFromSubscription ends the loop, so the list returned holds only the contacts made
     * before it; a null list gives an empty result.
     */
    public List<SubscriptionContact> getContactsForSubscriptions(List<SubscriptionModel> subscriptions) {
        List<SubscriptionContact> result = new ArrayList<>();
        try {
            for (SubscriptionModel subscription : subscriptions) {
                result.add(getContactFromSubscription(subscription));
            }
        } catch (Exception e) {
            ExceptionHandler.saveException(e, null);
            Log.d("Failed to process contacts", e);
        }

        return result;
    }

    public synchronized SubscriptionContact getContactFromSubscription(SubscriptionModel subscription) {
        SubscriptionContact subscriptionContact = null;

        try {
            getContacts();

            // For each contact
            String subscriptionPhoneNumber = ContactUtils.getPhoneNumberWithoutCountryCode(subscription.msisdn);
            // Same suffix match as the phone-number search: the msisdn without its first two
            // characters is compared with each entry's digits.
            for (SubscriptionContact contact : getContacts()) {
                // Check if the phone contact is a subsciption phone contact
                if (ContactUtils.doMatch(contact.getPhoneNumber(), subscriptionPhoneNumber)) {

                    subscriptionContact = contact;
                    // The number stays on the shared cached contact, a secret one too, so later
                    // lookups still match it. For a secret number the localized secret-number
                    // text is shown instead.
                    subscriptionContact.setPhoneNumber(subscription.msisdn);
                    if (subscription.isSecretNumber) {
                        // Show the secret number text in place of the phone number
                        subscriptionContact.setSecondaryDisplayPhoneNumber(TelenorApplication.getContext().getString(R.string.common_secret_number));
                    } else {
                        subscriptionContact.setSecondaryDisplayPhoneNumber(ContactUtils.getFormattedPhoneNumber(subscription.msisdn));
                    }

                    if (subscriptionContact.getPhotoThumbnailUri() == null) {
                        subscriptionContact.setPhotoThumbnailUri(ContactUtils
                                .getImageByType(subscription.subscriptionType));
                    }

                    // Type and prepaid flag are written onto the shared cached entry and stay
                    // there for later lookups.
                    subscriptionContact.setContactType(subscription.subscriptionType);
                    subscriptionContact.setIsPrepaid(subscription.isPrepaid);
                    break;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.saveException(e, null);
            Log.d("Failed to process contacts", e);
            // Discards a partly updated match so the fallback below builds a fresh contact
            // instead.
            subscriptionContact = null;
        }

        // Subscription not found in phone addressbook
        if (subscriptionContact == null) {
            // The fallback contact is not added to the cache, so each call without a match returns
            // a new object.
            subscriptionContact = new SubscriptionContact();

            // For broadband the subscription name is shown as name
            // For others the phone number is shown as name
            subscriptionContact.setPhoneNumber(subscription.msisdn);
            if (SubscriptionType.MBB.equals(subscription.subscriptionType)) {
                subscriptionContact.setName(subscription.name);

                // For broadband the secondary line is the localized secret-number text when the
                // number is secret, otherwise the formatted number.
                if (subscription.isSecretNumber) {
                    // Replace phone number with the secret number text
                    subscriptionContact.setSecondaryDisplayPhoneNumber(TelenorApplication.getContext().getString(R.string.common_secret_number));
                } else {
                    subscriptionContact.setSecondaryDisplayPhoneNumber(ContactUtils.getFormattedPhoneNumber(subscription.msisdn));
                }
            } else {
                // For other types the secret-number text or the formatted number becomes the name,
                // and the subscription name goes to the secondary line.
                if (subscription.isSecretNumber) {
                    subscriptionContact.setName(TelenorApplication.getContext().getString(R.string.common_secret_number));
                } else {
                    subscriptionContact.setName(ContactUtils.getFormattedPhoneNumber(subscription.msisdn));
                }
                subscriptionContact.setSecondaryDisplayPhoneNumber(subscription.name);
            }

            subscriptionContact.setContactType(subscription.subscriptionType);
            // Fallback contacts always get the placeholder image for their type.
            subscriptionContact.setPhotoThumbnailUri(ContactUtils
                    .getImageByType(subscription.subscriptionType));

            subscriptionContact.setIsPrepaid(subscription.isPrepaid);
        }

        return subscriptionContact;
    }

    /**
     * Loads on first use, then returns the same list object until clearCache.
     */
    private synchronized ArrayList<SubscriptionContact> getContacts() {
        if (mContacts == null) {
            fetchContacts();
        }
        return mContacts;
    }

    private synchronized void fetchContacts() {
        // The list is assigned before querying, so a failed, denied or empty query still leaves an
        // empty list rather than null.
        mContacts = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = queryForAllContacts();

            // A null cursor, returned when the query is refused, counts as empty; the finally
            // block still runs on this return.
            if (isEmpty(cursor)) {
                return;
            }

            while (cursor.moveToNext()) {
                // A row that fails to convert is reported and skipped, and the remaining rows are
                // still read.
                try {
                    SubscriptionContact contact = createContactFromCursor(cursor);
                    mContacts.add(contact);
                } catch (Exception e) {
                    ExceptionHandler.saveException(e, null);
                    Log.d("Failed to fetch a contact", e);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.saveException(e, null);
            Log.d("Failed to fect all contacts", e);
        } finally {
            // Closes the cursor on every path, the early return included.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Cursor queryForAllContacts() {
        // These are phone data rows, so a contact with several numbers yields one entry per
        // number.
        Uri uriAllContactsWithCaller = CommonDataKinds.Phone.CONTENT_URI;

        // Contact id, name, phone number and photo id
        String[] projection = new String[]{
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Phone.PHOTO_ID,
        };

        Cursor cursor = null;
        try {
             // No selection and no sort order: every phone row is read, in the provider's order.
             cursor = TelenorApplication.getContext().getContentResolver().query(uriAllContactsWithCaller,
                    projection, null, null, null);
        } catch (SecurityException e) {
            return null;
        }

        return cursor;
    }

    private SubscriptionContact createContactFromCursor(Cursor cursor) {
        SubscriptionContact contact = new SubscriptionContact();

        contact.setContactId(cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID)));
        contact.setName(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
        // A missing display name becomes an empty string.
        if (contact.getName() == null) {
            contact.setName("");
        }

        String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

        // Only digits are kept for matching, e.g. "+47 123 45 678" becomes "4712345678"; a null or
        // empty number becomes "", which never matches.
        if (!TextUtils.isEmpty(phoneNumber))
            contact.setPhoneNumber(phoneNumber.replaceAll("[^0-9]", ""));
        else
            contact.setPhoneNumber("");

        // The stored number, unchanged, is kept for display.
        contact.setSecondaryDisplayPhoneNumber(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        // Each entry stands for a single phone row, hence a count of one.
        contact.setPhoneNumberCount(1);

        String contactPhotoId = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
        contact.setPhotoThumbnailUri(getThumbnailUriIfContactHasPhoto(contact.getContactId(), contactPhotoId));

        return contact;
    }

    private Uri getThumbnailUriIfContactHasPhoto(String contactId, String photoId) {
        // A photo URI is built only when the row has a photo id: the contacts URI with the contact
        // id appended, then the photo directory. A non-numeric contact id throws
        // NumberFormatException, which fetchContacts catches, skipping that row.
        return TextUtils.isEmpty(photoId) ? null : Uri
                .withAppendedPath(
                        ContentUris
                                .withAppendedId(Contacts.CONTENT_URI,
                                        Long.parseLong(contactId)), Photo.CONTENT_DIRECTORY);
    }

    private boolean isEmpty(Cursor cursor) {
        return (cursor == null || cursor.getCount() == 0);
    }

    /**
     * Drops the cache and with it every in-place change made to cached entries; the next lookup
     * queries the provider again.
     */
    public synchronized void clearCache() {
        mContacts = null;
    }

}
