/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the old Google Play services maps library
 * (the SupportMapFragment.getMap() API, which no served play-services-maps version has). No map is
 * drawn and nothing goes to the network: the map keeps its markers, camera, settings and
 * listeners, and shows the markers in the fragment's view as a plain list of titles, each with its
 * marker icon. Tapping a title is a tap on that marker (the marker click listener is called; if it
 * returns false or is not set, the camera moves to the marker); tapping elsewhere in the view is a
 * tap on the map at the camera target. While the my-location layer is on, the view shows a
 * "My location" label at its top end, where a real map has its my-location button. The map counts
 * as loaded once its view has been laid out with a size.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final float DEFAULT_ZOOM = 2f;

    private final FrameLayout mView;
    private final LinearLayout mMarkerList;
    private final TextView mMyLocation;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0d, 0d), DEFAULT_ZOOM);
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;

    GoogleMap(FrameLayout view) {
        mView = view;
        final ScrollView scrollView = new ScrollView(view.getContext());
        scrollView.setFillViewport(true);
        mMarkerList = new LinearLayout(view.getContext());
        mMarkerList.setOrientation(LinearLayout.VERTICAL);
        mMarkerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMapClickListener != null) {
                    mOnMapClickListener.onMapClick(mCameraPosition.target);
                }
            }
        });
        scrollView.addView(mMarkerList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMyLocation = new TextView(view.getContext());
        mMyLocation.setText("My location");
        mMyLocation.setVisibility(View.GONE);
        view.addView(mMyLocation, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                callMapLoadedCallback();
            }
        });
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Only shows or hides the label. The real map also tracks the device location and throws
     * SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocation.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * The callback is called once, when the view has a size: at once if it has one already.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        callMapLoadedCallback();
    }

    private void callMapLoadedCallback() {
        final OnMapLoadedCallback callback = mOnMapLoadedCallback;
        if (callback != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
            mOnMapLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Moves the camera at once; there is nothing to animate.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    /**
     * Camera moves finish immediately, so no animation is ever running.
     */
    public void stopAnimation() {
    }

    public void clear() {
        mMarkers.clear();
        mMarkerList.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        mMarkers.add(marker);
        mMarkerList.addView(createMarkerView(marker));
        return marker;
    }

    private View createMarkerView(final Marker marker) {
        final TextView title = new TextView(mView.getContext());
        final int padding = Math.round(8 * mView.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        title.setCompoundDrawablePadding(padding);
        title.setText(marker.getTitle() != null ? marker.getTitle() : marker.getPosition().toString());
        if (marker.getIcon() != null && marker.getIcon().getResourceId() != 0) {
            title.setCompoundDrawablesWithIntrinsicBounds(marker.getIcon().getResourceId(), 0, 0, 0);
        }
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerTapped(marker);
            }
        });
        return title;
    }

    private void onMarkerTapped(Marker marker) {
        // The marker may have been removed by a clear() since its row was drawn.
        if (!mMarkers.contains(marker)) {
            return;
        }
        final boolean consumed = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
        // Only the camera target moves, keeping the zoom, whereas the real default also opens the
        // marker's info window.
        if (!consumed) {
            mCameraPosition = new CameraPosition(marker.getPosition(), mCameraPosition.zoom);
        }
    }
}
