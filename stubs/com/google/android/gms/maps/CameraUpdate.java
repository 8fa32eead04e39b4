/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the old Google Play services maps
 * library (the SupportMapFragment.getMap() API, which no served play-services-maps version has).
 * A camera move made by CameraUpdateFactory: either to a point at a zoom level, or to the zoom
 * level at which a LatLngBounds box (plus padding) fits the map view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Side of the whole world, in dp, at zoom level 0 (one 256 dp tile). */
    private static final double WORLD_SIZE_AT_ZOOM_0 = 256d;
    /** Used when the map view has not been laid out yet. */
    private static final double DEFAULT_VIEW_SIZE = 256d;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPaddingPx;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
        mBounds = null;
        mPaddingPx = 0;
    }

    CameraUpdate(LatLngBounds bounds, int paddingPx) {
        mTarget = null;
        mZoom = 0f;
        mBounds = bounds;
        mPaddingPx = paddingPx;
    }

    /**
     * The camera after this move, for a map view of the given size in pixels.
     */
    CameraPosition apply(int widthPx, int heightPx, float density) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, clampZoom(mZoom));
        }
        final double padding = 2d * mPaddingPx / density;
        double width = widthPx / density - padding;
        double height = heightPx / density - padding;
        // A view not yet laid out falls back to a 256 dp square here. The real map throws
        // IllegalStateException when a bounds update with padding is applied before the map has a
        // size.
        if (width <= 0d || height <= 0d) {
            width = DEFAULT_VIEW_SIZE;
            height = DEFAULT_VIEW_SIZE;
        }
        // Web Mercator: longitude spreads evenly over the world's width, latitude by the
        // Mercator projection over its height.
        final double lngFraction = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360d;
        final double latFraction = (mercatorY(mBounds.northeast.latitude)
                - mercatorY(mBounds.southwest.latitude)) / (2d * Math.PI);
        final double zoomForWidth = zoomToFit(width, lngFraction);
        final double zoomForHeight = zoomToFit(height, latFraction);
        return new CameraPosition(mBounds.getCenter(), clampZoom((float) Math.min(zoomForWidth, zoomForHeight)));
    }

    private static double mercatorY(double latitude) {
        final double clamped = Math.max(-85d, Math.min(85d, latitude));
        return Math.log(Math.tan(Math.PI / 4d + Math.toRadians(clamped) / 2d));
    }

    private static double zoomToFit(double viewSize, double worldFraction) {
        if (worldFraction <= 0d) {
            return MAX_ZOOM;
        }
        return Math.log(viewSize / (WORLD_SIZE_AT_ZOOM_0 * worldFraction)) / Math.log(2d);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
