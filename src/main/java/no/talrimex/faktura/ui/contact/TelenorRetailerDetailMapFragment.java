/*
 * Google Map fragment that draws a marker for every retailer, giving the selected retailer a
 * distinct icon, and reports marker taps to the host activity through MapEventListener. Each
 * redraw clears the map and rebuilds the lookup from marker to retailer, so marker taps resolve
 * only against the latest markers. The camera zooms to the selected retailer, or to bounds holding
 * both the retailer and the user, until the user taps the map or the first location-based zoom has
 * happened.
 */
package no.talrimex.faktura.ui.contact;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.data.TelenorRetailer;

public class TelenorRetailerDetailMapFragment extends SupportMapFragment {
    private ArrayList<TelenorRetailer> mRetailers;
    private HashMap<TelenorRetailer, Marker> mRetailersMarkers;
    private HashMap<Marker, TelenorRetailer> mMarkersRetailers;
    private TelenorRetailer mSelectedRetailer;
    /**
     * Once true, zoomToRetailer stops moving the camera and only redraws markers.
     */
    private boolean mAlreadyZoomedToClosestShopOrUserTouchedMap;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked early because the marker click handler casts the activity to MapEventListener.
        if (!(getActivity() instanceof MapEventListener)) {
            throw new IllegalStateException("Host activity must implement " + MapEventListener.class.toString());
        }
        // getMap can return null when the map is unavailable, and then no listeners or settings
        // are applied.
        if (getMap() != null) {
            prepareMap();
            setMapClickListener();
            setMarkerSelectionListener();
        }

        // Covers data that arrived before the activity was created: a set selection is zoomed to,
        // otherwise any stored list is drawn.
        if (mSelectedRetailer == null) {
            displayRetailers();
        } else {
            zoomToRetailer(mSelectedRetailer, null);
        }
    }

    private void prepareMap() {
        getMap().getUiSettings().setCompassEnabled(false);
        getMap().getUiSettings().setZoomControlsEnabled(false);

        final boolean canSeeUsersLocation = GoogleMapsUtils.isPermissionsGranted(getActivity())
                && LocationManager.getInstance().isLocationUsageAllowed();
        if (canSeeUsersLocation) {
            getMap().setMyLocationEnabled(true);
        } else {
            getMap().setMyLocationEnabled(false);
        }
    }

    private void setMapClickListener() {
        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                mAlreadyZoomedToClosestShopOrUserTouchedMap = true;
            }
        });
    }

    private void setMarkerSelectionListener() {
        getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Looks up the tapped marker in the map built by the latest displayRetailers call.
                mSelectedRetailer = mMarkersRetailers.get(marker);
                ((MapEventListener) getActivity()).onRetailerMarkerSelected(mSelectedRetailer);
                moveCameraToSelectedRetailer();
                // Returning true consumes the tap, so the default marker behaviour is replaced by
                // the camera move below.
                return true;
            }
        });
    }

    private void moveCameraToSelectedRetailer() {
        final LatLng retailerLocation = new LatLng(mSelectedRetailer.getLatitude(), mSelectedRetailer.getLongitude());
        // The current zoom level is kept and only the centre moves to the retailer.
        final float currentZoom = getMap().getCameraPosition().zoom;
        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(retailerLocation, currentZoom));
        // Redrawing gives the newly selected retailer the selected icon.
        displayRetailers();
    }

    public void showRetailers(final ArrayList<TelenorRetailer> retailers) {
        mRetailers = retailers;
        displayRetailers();
    }

    private void displayRetailers() {
        if (mRetailers != null && getMap() != null) {
            // clear removes every marker, so both lookup maps are replaced with new instances.
            getMap().clear();
            mMarkersRetailers = new HashMap<Marker, TelenorRetailer>();
            mRetailersMarkers = new HashMap<TelenorRetailer, Marker>();
            for (final TelenorRetailer retailer : mRetailers) {
                final MarkerOptions options = createMarkerOptionsBasedOn(retailer);
                final Marker marker = getMap().addMarker(options);
                mMarkersRetailers.put(marker, retailer);
                mRetailersMarkers.put(retailer, marker);
            }
        }
    }

    private MarkerOptions createMarkerOptionsBasedOn(final TelenorRetailer retailer) {
        final MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(retailer.getLatitude(), retailer.getLongitude()));
        options.title(retailer.getName());

        // The selected icon depends on equals between the stored selection and each listed
        // retailer.
        if (mSelectedRetailer != null && mSelectedRetailer.equals(retailer)) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_selected_telenor_retailer));
        } else {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_telenor_retailer));
        }
        return options;
    }

    public void showSelectedRetailer(final TelenorRetailer retailer, final Location currentLocation) {
        mSelectedRetailer = retailer;
        zoomToRetailer(retailer, currentLocation);
    }


    private void zoomToRetailer(final TelenorRetailer retailer, final Location currentLocation) {
        if (retailer != null && getMap() != null) {
            // Stops any running camera animation before markers are redrawn and a new animation
            // may start.
            getMap().stopAnimation();
            displayRetailers();
            if (!mAlreadyZoomedToClosestShopOrUserTouchedMap) {
                getMap().animateCamera(getCameraUpdateBasedOn(retailer, currentLocation));
            }

            // Activity calls first pass a null location, zoom to 14 on the retailer and leave the
            // flag false; the first call with a location fits both points and sets the flag, so
            // later fixes move nothing.
            if (currentLocation != null) {
                mAlreadyZoomedToClosestShopOrUserTouchedMap = true;
            }
        }
    }

    private CameraUpdate getCameraUpdateBasedOn(final TelenorRetailer retailer, final Location currentLocation) {
        final LatLng retailerLocation = new LatLng(retailer.getLatitude(), retailer.getLongitude());
        CameraUpdate update;
        // Location use is checked again, so a disallowed location falls back to the retailer-only
        // zoom.
        if (currentLocation != null && LocationManager.getInstance().isLocationUsageAllowed()) {
            final LatLng userLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(retailerLocation);
            builder.include(userLocation);
            final LatLngBounds bounds = builder.build();
            // Padding comes from a dimension resource and is rounded to whole pixels for the
            // bounds update.
            final float paddingInPixels = getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
            update = CameraUpdateFactory.newLatLngBounds(bounds, Math.round(paddingInPixels));
        } else {
            update = CameraUpdateFactory.newLatLngZoom(retailerLocation, 14);
        }
        return update;
    }
}
