/*
 * Re-applies the stored security settings through SecurityManager.restoreState each time a
 * broadcast reaches this receiver; the intent's action and extras are not examined.
 */
package no.talrimex.faktura.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.talrimex.faktura.util.logging.Log;

public class RestartSecurityAfterPackageReplaced extends BroadcastReceiver {

    private static final String THE_CLASS = RestartSecurityAfterPackageReplaced.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.m(THE_CLASS, "onReceive");
        SecurityManager.getInstance().restoreState();
    }

}
