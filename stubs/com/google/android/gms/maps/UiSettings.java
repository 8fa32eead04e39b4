/*
 * Stand-in for com.google.android.gms.maps.UiSettings of the old Google Play services maps library
 * (the SupportMapFragment.getMap() API, which no served play-services-maps version has). Keeps the
 * switches; the plain stand-in map has no compass or zoom buttons to show or hide.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
