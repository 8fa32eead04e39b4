/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the old Google Play services maps
 * library (the SupportMapFragment.getMap() API, which no served play-services-maps version has).
 * One marker placed on a GoogleMap; each addMarker call gives a new instance.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Stand-in only: the drawable the map's marker list shows, or null.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
