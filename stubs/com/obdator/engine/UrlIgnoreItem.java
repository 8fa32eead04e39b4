// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// A web address the user chose to let through secure web. Secure web needs a licence, so this
// stand-in makes no such item: it declares the member the app reads.
package com.obdator.engine;

public abstract class UrlIgnoreItem {

    public abstract String getUrl();
}
