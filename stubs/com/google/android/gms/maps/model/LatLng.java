/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of the old Google Play services maps
 * library (the SupportMapFragment.getMap() API, which no served play-services-maps version has).
 * A plain latitude/longitude pair in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Keeps the values as given, whereas the real LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
