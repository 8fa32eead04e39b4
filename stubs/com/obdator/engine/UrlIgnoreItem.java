// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// A web address the user chose to let through; equal when the addresses are equal.
package com.obdator.engine;

public class UrlIgnoreItem {

    private final String url;

    public UrlIgnoreItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UrlIgnoreItem
                && (url == null ? ((UrlIgnoreItem) other).url == null : url.equals(((UrlIgnoreItem) other).url));
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
