/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the old Google Play
 * services maps library (the SupportMapFragment.getMap() API, which no served play-services-maps
 * version has).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no MapsInitializer here, unlike the real factory.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
