/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the old Google Play services
 * maps library (the SupportMapFragment.getMap() API, which no served play-services-maps version
 * has). Where the camera points and how far it is zoomed in.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
