// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The secure-web setting. It can be on only with a licence that has the secure-web option, which
// is never activated here: it stays off, and no web traffic is filtered.
package com.obdator.engine;

import android.content.Context;

public final class SecureWebBrowsing {

    private SecureWebBrowsing() {
    }

    public static void setEnabled(Context context, boolean enabled) {
    }
}
