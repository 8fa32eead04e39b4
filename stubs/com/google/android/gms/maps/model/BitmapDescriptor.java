/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the old Google Play services
 * maps library (the SupportMapFragment.getMap() API, which no served play-services-maps version
 * has). Names the drawable a marker is shown with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * Stand-in only: the map's marker list shows this drawable beside each title.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
