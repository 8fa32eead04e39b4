/*
 * Map fragment that keeps the retailer list and the closest retailer in fields, so either can
 * arrive before or after the map exists. Each setter and onActivityCreated redraws all markers and
 * then moves the camera. The camera zooms to the closest retailer when one is set, or else frames
 * all retailers, waiting for the map to load while the view has no size. Every map call is guarded
 * by a null check on getMap. The map view is wrapped so touches are reported before the map
 * handles them.
 */
package no.talrimex.faktura.ui.contact;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.data.TelenorRetailer;

/**
 * Map on the contact screen: all retailers as markers, the closest one highlighted and centred.
 * A tap on the map or a marker goes to the click listener; every touch first goes to the touch
 * listener, so the scroll view around the map can leave the gesture to it.
 */
public class ContactUsMapFragment extends SupportMapFragment {

    /**
     * Called once per gesture, on touch-down.
     */
    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * Zoom level used when centring on the closest retailer.
     */
    private static final float CLOSEST_RETAILER_ZOOM = 14;

    private OnTouchListener mListener;
    private View.OnClickListener mOnClickListener;
    /**
     * Kept until the map is ready; the closest retailer is matched against this list with equals.
     */
    private ArrayList<TelenorRetailer> mRetailers;
    private TelenorRetailer mClosestRetailer;

    public void setListener(final OnTouchListener listener) {
        mListener = listener;
    }

    public void setOnClickListener(final View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The returned wrapper is what getView later gives to the click listener.
        final View mapView = super.onCreateView(inflater, container, savedInstanceState);
        final TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(mapView);
        return wrapper;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepareMap();
        setMapListeners();
        // Retailers that arrived before the map existed are drawn now.
        displayRetailers();
        moveCamera();
    }

    private void prepareMap() {
        // Without a map, every step here and below is skipped.
        if (getMap() == null) {
            return;
        }
        getMap().getUiSettings().setCompassEnabled(false);
        getMap().getUiSettings().setZoomControlsEnabled(false);
        // The my-location layer is on only when a location permission is granted and the user
        // allows location use; enabling it without permission would throw a SecurityException.
        getMap().setMyLocationEnabled(GoogleMapsUtils.isPermissionsGranted(getActivity())
                && LocationManager.getInstance().isLocationUsageAllowed());
    }

    private void setMapListeners() {
        if (getMap() == null) {
            return;
        }
        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                notifyClick();
            }
        });
        getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                notifyClick();
                // Returning true consumes the tap, so the map does not run its default marker
                // behaviour of showing the info window and centring.
                return true;
            }
        });
    }

    private void notifyClick() {
        if (mOnClickListener != null) {
            // getView here is the touch wrapper, not the inner map view.
            mOnClickListener.onClick(getView());
        }
    }

    public void showRetailers(final ArrayList<TelenorRetailer> retailers) {
        mRetailers = retailers;
        displayRetailers();
        moveCamera();
    }

    /**
     * The retailer may be null when none is known; then all retailers are framed.
     */
    public void showClosestRetailer(final TelenorRetailer retailer) {
        mClosestRetailer = retailer;
        displayRetailers();
        moveCamera();
    }

    private void displayRetailers() {
        if (mRetailers != null && getMap() != null) {
            // Clears everything first, so repeated calls redraw without piling up duplicate
            // markers.
            getMap().clear();
            for (final TelenorRetailer retailer : mRetailers) {
                final MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(retailer.getLatitude(), retailer.getLongitude()));
                options.title(retailer.getName());
                // When no closest retailer is set, equals(null) is false, so every marker gets the
                // normal icon.
                if (retailer.equals(mClosestRetailer)) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected_telenor_retailer));
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_telenor_retailer));
                }
                getMap().addMarker(options);
            }
        }
    }

    private void moveCamera() {
        if (getMap() == null) {
            return;
        }
        // The closest retailer takes priority over framing the whole list.
        if (mClosestRetailer != null) {
            final LatLng closest = new LatLng(mClosestRetailer.getLatitude(), mClosestRetailer.getLongitude());
            getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(closest, CLOSEST_RETAILER_ZOOM));
        } else if (mRetailers != null && !mRetailers.isEmpty()) {
            final View view = getView();
            // A bounds update with padding needs a laid-out map, so while the view has zero width
            // or height the move waits for the map to finish loading.
            if (view != null && (view.getWidth() == 0 || view.getHeight() == 0)) {
                // Replaces any earlier callback, so only one deferred move runs, and it reads the
                // latest fields when it does.
                getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        moveCamera();
                    }
                });
                return;
            }
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (final TelenorRetailer retailer : mRetailers) {
                builder.include(new LatLng(retailer.getLatitude(), retailer.getLongitude()));
            }
            // Padding keeps the outermost markers clear of the map's edges.
            final int paddingInPixels = getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
            getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), paddingInPixels));
        }
    }

    /**
     * Reports the start of every touch on the map before the map handles it.
     */
    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(final Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            // Only ACTION_DOWN triggers the listener; every event still reaches the map through
            // super.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
                mListener.onTouch();
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
