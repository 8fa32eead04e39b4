/*
 * Phone-number helpers used to match contacts to subscriptions. They cut the first two characters
 * off a number, taken as the country code, format the rest into space-separated groups, compare
 * numbers by suffix, and build a resource URI for the placeholder image of a subscription type.
 */
package no.talrimex.faktura.bl.contact;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.SubscriptionType;

/**
 * Core functions to match contacts to phone numbers
 */
public class ContactUtils {

    /**
     * Insertion points for the spaces; each insert is applied to the string already changed by the
     * previous one, so later positions count the spaces added before them.
     */
    private static final int PHONE_NUMBER_FIRST_SPACE_INDEX = 3;
    private static final int PHONE_NUMBER_SECOND_SPACE_INDEX = 6;
    private static final int PHONE_NUMBER_THIRD_SPACE_INDEX = 10;

    // true when the number is too short to hold a country code
    private static boolean isValidPhoneNumber(String phoneNumber) {
        return TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 2;
    }

    /**
     * Trims and drops the first two characters, e.g. "4712345678" gives "12345678"; null, empty
     * and one-character input give "".
     */
    static String getPhoneNumberWithoutCountryCode(String msisdn) {
        String phoneCountryCodeTrimmed;

        if (isValidPhoneNumber(msisdn)) {
            phoneCountryCodeTrimmed = "";
        } else {
            String phoneNumberTrim = msisdn.trim();
            phoneCountryCodeTrimmed = phoneNumberTrim.substring(2, phoneNumberTrim.length());
        }
        return phoneCountryCodeTrimmed;
    }

    /**
     * Example: "4712345678" becomes "12345678", then "123 45678", then "123 45 678"; the third
     * insert needs more than ten characters, so it is skipped here. Numbers of three characters or
     * fewer after the cut come back without spaces.
     */
    public static String getFormattedPhoneNumber(String msisdn) {
        StringBuilder phoneNumberTrimmedAndFormatted =
                new StringBuilder(getPhoneNumberWithoutCountryCode(msisdn));

        if (phoneNumberTrimmedAndFormatted.length() > PHONE_NUMBER_FIRST_SPACE_INDEX) {
            phoneNumberTrimmedAndFormatted.insert(PHONE_NUMBER_FIRST_SPACE_INDEX, " ");
        }
        if (phoneNumberTrimmedAndFormatted.length() > PHONE_NUMBER_SECOND_SPACE_INDEX) {
            phoneNumberTrimmedAndFormatted.insert(PHONE_NUMBER_SECOND_SPACE_INDEX, " ");
        }
        if (phoneNumberTrimmedAndFormatted.length() > PHONE_NUMBER_THIRD_SPACE_INDEX) {
            phoneNumberTrimmedAndFormatted.insert(PHONE_NUMBER_THIRD_SPACE_INDEX, " ");
        }

        return phoneNumberTrimmedAndFormatted.toString();
    }

    static Uri getImageByType(SubscriptionType subscriptionType) {
        Resources r = TelenorApplication.getContext().getResources();
        int id = R.drawable.placeholder_img_no_img_cell;
        if (subscriptionType.equals(SubscriptionType.MBB))
            id = R.drawable.placeholder_img_no_img_broadband;

        Uri image = Uri.parse(new StringBuilder(ContentResolver.SCHEME_ANDROID_RESOURCE).append("://")
                .append(r.getResourcePackageName(id)).append('/')
                .append(r.getResourceTypeName(id)).append('/')
                .append(r.getResourceEntryName(id)).toString());

        return image;
    }

    private ContactUtils() {
    }

    /**
     * Check if the two phone numbers match
     * We check if they both are valid and if the last characters in the strings match each other.
     *
     */
    static boolean doMatch(String phoneNumberContact, String phoneNumberSubscription) {
        // Suffix match, e.g. contact "4712345678" matches subscription "12345678"; an empty number
        // on either side never matches.
        return areMatchable(phoneNumberContact, phoneNumberSubscription)
                && phoneNumberContact.endsWith(phoneNumberSubscription);
    }

    private static boolean areMatchable(String phoneNumberContact, String phoneNumberSubscription) {
        return !TextUtils.isEmpty(phoneNumberContact)
                && !TextUtils.isEmpty(phoneNumberSubscription)
                && phoneNumberContact.length() >= phoneNumberSubscription.length();
    }
}
