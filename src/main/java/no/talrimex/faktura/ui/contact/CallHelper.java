/*
 * Fills in the system dialer with a number through ACTION_DIAL, which needs no call permission,
 * and shows an alert when no dialer exists.
 */
package no.talrimex.faktura.ui.contact;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import no.talrimex.faktura.R;
import no.talrimex.faktura.network.framework.AppUtil;

/**
 * Opens the dialer with a number filled in; the user places the call.
 */
public class CallHelper {

    private CallHelper() {
    }

    public static void callNumber(Context context, String number) {
        // fromParts encodes the number as the scheme-specific part, so characters such as '#' stay
        // part of the number.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device without a dialer gets the same alert as the other external links here.
            AppUtil.showAlertDialog(context, context.getString(R.string.common_unknown_error), null);
        }
    }
}
