/*
 * Shows a contact screen with a map of retailers, the nearest retailer, call buttons and links to
 * a web shop, Facebook and Twitter. onCreateView looks up the views, adds the map child fragment
 * and builds two ServerCallBackListener callbacks. onResume then refreshes the location notices,
 * fetches all retailers for the map and connects the GoogleApiClient. Once connected, fused
 * location updates reach onLocationChanged, which asks TelenorRetailerManager for the closest
 * retailer, and the callback fills the closest-retailer section and marks that retailer on the
 * map. Location updates are removed in onStop and the client is disconnected in onDestroy.
 */
package no.talrimex.faktura.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.ServerCallBackListener;
import no.talrimex.faktura.bl.TelenorRetailerManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.TelenorRetailer;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.LandingAbstractFragment;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.DistanceFormatter;
import no.talrimex.faktura.util.TelenorUtil;

/**
 * The fragment itself is the connection callback, the connection-failure listener and the location
 * listener registered with mGoogleApiClient, so all three kinds of event arrive at methods of this
 * class.
 */
public class ContactTelenorFragment extends LandingAbstractFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built once in onCreate and shared by onResume, onStop, onDestroy and startLocationUpdates;
     * it stays in place while the fragment's views are recreated.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Stays null when isDjuice() is true or Play Services are unavailable, so every callback that
     * uses it checks for null first.
     */
    private ContactUsMapFragment mMapFragment;
    private View mRootView;
    /**
     * Created in onCreateView and handed to the manager on each location update; onLocationChanged
     * skips the lookup while this is still null.
     */
    private ServerCallBackListener<TelenorRetailer> mClosestTelenorRetailerListener;
    private ServerCallBackListener<ArrayList<TelenorRetailer>> mAllTelenorRetailerListener;
    /**
     * Latest list from the all-retailers callback; it is only forwarded to the map.
     */
    private ArrayList<TelenorRetailer> mRetailers;
    /**
     * Null until a closest-retailer lookup succeeds; it decides where a map tap goes and whether
     * the detail screen can open.
     */
    private TelenorRetailer mClosestRetailer;

    private TextView mClosestRetailerTitle;
    private TextView mClosestRetailerName;
    private TextView mClosestRetailerDistance;
    private TextView mClosestRetailerOpenTimesTitle;
    private TextView mClosestRetailerOpenTimes;
    private TextView mUserLocationNotice;
    private LinearLayout mCallFixedPhoneContainer;
    private ScrollView mScrollContainer;
    private LinearLayout mClosestRetailerContainer;
    private FrameLayout mMapContainer;
    private ProgressBar mClosestRetailerProgress;
    private LinearLayout mClosestRetailerLayout;

    private TextView mViewAllRetailer;
    private LinearLayout mTelenorWebShop;
    private LinearLayout mTelenorFacebook;
    private LinearLayout mTelenorTwitter;
    private Button mCallMobile;
    private Button mCallFixedPhone;

    /**
     * Limits the Play Services error dialog to one showing per fragment instance, although the
     * availability check runs in both onCreateView and onResume.
     */
    private boolean mAlreadyShownPlayServiceDialog;

    @Override
    public void onAttach(Activity activity) {
        // onCreateView casts getActivity() to BaseActivity to reach the action bar, so a wrong
        // host fails here at attach time with a clear message instead of a ClassCastException
        // later.
        if (!(activity instanceof BaseActivity)) {
            throw new IllegalStateException("Host Activity must be a subclass of " +
                    BaseActivity.class.toString());
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so getActivity() is non-null for the client builder.
        buildGoogleApiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_contact_telenor, null);

        ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), getString(R.string.menu_contact).toUpperCase());

        // findViews must come first, because addMap and setViewListeners read the view fields;
        // both server listeners exist before onResume, which passes them to the manager.
        findViews();
        addMap();
        setViewListeners();
        createClosestTelenorRetailerListener();
        createAllTelenorRetailersListener();
        return mRootView;
    }

    private void findViews() {
        mClosestRetailerTitle = (TextView) mRootView.findViewById(R.id.contact_us_closest_retailer_title);
        mClosestRetailerName = (TextView) mRootView.findViewById(R.id.contact_us_closest_retailer_name);
        mClosestRetailerDistance = (TextView) mRootView.findViewById(R.id.contact_us_closest_retailer_distance);
        mClosestRetailerOpenTimesTitle = (TextView) mRootView.findViewById(R.id.contact_us_closest_retailer_open_times_title);
        mClosestRetailerOpenTimes = (TextView) mRootView.findViewById(R.id.contact_us_closest_retailer_open_times);
        mUserLocationNotice = (TextView) mRootView.findViewById(R.id.contact_us_user_location_notice);
        mCallFixedPhoneContainer = (LinearLayout) mRootView.findViewById(R.id.contact_us_fixed_phone_container);
        mScrollContainer = (ScrollView) mRootView.findViewById(R.id.contact_us_scroll_container);
        mClosestRetailerContainer = (LinearLayout) mRootView.findViewById(R.id.contact_us_retailer_container);
        mMapContainer =  (FrameLayout) mRootView.findViewById(R.id.contact_us_map_container);
        mClosestRetailerProgress = (ProgressBar) mRootView.findViewById(R.id.contact_us_closest_retailer_progress);
        // SRC_IN keeps the spinner drawable's shape and replaces its colour with text_light.
        mClosestRetailerProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(
                R.color.text_light), PorterDuff.Mode.SRC_IN);
        mClosestRetailerLayout = (LinearLayout) mRootView.findViewById(R.id.contact_us_closest_retailer);
        mViewAllRetailer = (TextView) mRootView.findViewById(R.id.contact_us_view_all_retailers);
        mTelenorWebShop = (LinearLayout) mRootView.findViewById(R.id.contact_us_telenor_webshop);
        mTelenorFacebook = (LinearLayout) mRootView.findViewById(R.id.contact_us_facebook);
        mTelenorTwitter = (LinearLayout) mRootView.findViewById(R.id.contact_us_twitter);
        mCallMobile = (Button) mRootView.findViewById(R.id.contact_us_mobile);
        mCallFixedPhone = (Button) mRootView.findViewById(R.id.contact_us_fixed_phone);
    }

    /**
     * Called from every onResume, so the fixed-phone row and location notices follow the current
     * settings.
     */
    private void setViewStartingValues() {
        if (TelenorApplication.isDjuice()) {
            mCallFixedPhoneContainer.setVisibility(View.GONE);
        }

        setClosestRetailerStartingValuesBasedOnLocationSettings();
    }

    private void setClosestRetailerStartingValuesBasedOnLocationSettings() {
        // Three cases: usage allowed and services on gives the location-on header with no notice;
        // usage not allowed but services on shows the service-disabled notice; services off shows
        // the disabled-in-settings notice whatever the usage flag is.
        if (LocationManager.getInstance().isLocationUsageAllowed() && TelenorUtil.isLocationServicesEnabled(getActivity())) {
            mClosestRetailerTitle.setText(R.string.contact_us_stores_section_header_location_on);
            mUserLocationNotice.setVisibility(View.GONE);
        } else {
            mClosestRetailerTitle.setText(R.string.contact_us_stores_section_header_location_off);
            if (TelenorUtil.isLocationServicesEnabled(getActivity())) {
                mUserLocationNotice.setText(R.string.contact_us_location_service_disabled_notification);
            } else {
                mUserLocationNotice.setText(R.string.contact_us_user_location_disabled_in_settings_notice);
            }
            mUserLocationNotice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The map and closest-retailer section exist only when isDjuice() is false and Play Services
     * are available; otherwise both are hidden.
     */
    private void addMap() {
        if (!TelenorApplication.isDjuice() && isGooglePlayServicesAvailable()) {
            mMapFragment = new ContactUsMapFragment();
            mMapFragment.setListener(new ContactUsMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    // Once the map is touched, the ScrollView stops intercepting the gesture, so a
                    // drag pans the map instead of scrolling the page.
                    mScrollContainer.requestDisallowInterceptTouchEvent(true);
                }
            });

            mMapFragment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A map tap opens the closest retailer's detail screen once one is known, and
                    // the full retailer list before that.
                    if (mClosestRetailer != null) {
                        startClosestRetailerDetailActivity();
                    } else {
                        Intent allRetailersIntent = new Intent(getActivity(), RetailerListActivity.class);
                        startActivity(allRetailersIntent);
                    }
                }
            });

            // The child fragment manager ties the map's lifecycle to this fragment, and replace
            // swaps out any map already in the container when the view is recreated.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.contact_us_map, mMapFragment);
            transaction.commit();

            // Without app-level location permission no updates are requested, so the
            // closest-retailer section is hidden rather than left empty.
            if (!LocationManager.getInstance().isLocationUsageAllowed()) {
                hideClosestRetailer();
            }
        } else {
            hideMapAndClosestRetailer();
        }
    }

    /**
     * Used when no map can be shown and when the location client fails to connect.
     */
    private void hideMapAndClosestRetailer() {
        mClosestRetailerTitle.setVisibility(View.GONE);
        mClosestRetailerLayout.setVisibility(View.GONE);
        mMapContainer.setVisibility(View.GONE);
        mClosestRetailerContainer.setVisibility(View.GONE);
        mClosestRetailerContainer.setVisibility(View.GONE);
    }

    private void setViewListeners() {
        setClosestRetailerListener();
        setViewAllRetailerListener();
        setTelenorWebshopListener();
        setTelenorFacebookListener();
        setTelenorTwitterListener();
        setCallMobileListener();
        setCallFixedPhoneListener();
    }

    private void setClosestRetailerListener() {
        mClosestRetailerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startClosestRetailerDetailActivity();
            }
        });
    }

    /**
     * Does nothing until the first closest lookup succeeds; the store id is passed under the
     * RETAILER_ID extra.
     */
    private void startClosestRetailerDetailActivity() {
        if (mClosestRetailer != null) {
            Intent detailIntent = new Intent(getActivity(), TelenorRetailerDetailActivity.class);
            detailIntent.putExtra("RETAILER_ID", mClosestRetailer.getTelenorStoreId());
            startActivity(detailIntent);
        }
    }


    private void setViewAllRetailerListener() {
        mViewAllRetailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent allRetailersIntent = new Intent(getActivity(), RetailerListActivity.class);
                startActivity(allRetailersIntent);
            }
        });
    }

    private void setTelenorWebshopListener() {
        mTelenorWebShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTelenorPage();
            }
        });
    }

    /**
     * isDjuice() picks which shop address opens; if no app can open it, a generic error alert is
     * shown.
     */
    private void openTelenorPage() {
        String url;
        if (TelenorApplication.isDjuice()) {
            url = "https://webshop-a.example/";
        } else {
            url = "https://webshop-b.example/";
        }

        try {
            startAcitivityForUri(url);
        } catch (ActivityNotFoundException e) {
            AppUtil.showAlertDialog(getActivity(), getResources().getString(R.string.common_unknown_error), null);
        }
    }

    private void setTelenorFacebookListener() {
        mTelenorFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebookPage();
            }
        });
    }

    private void openFacebookPage() {
        try {
            String uri;
            if (TelenorApplication.isDjuice()) {
                uri = "fb://page/309907468671";
            } else {
                uri = "fb://page/94043399802";
            }
            startAcitivityForUri(uri);
        } catch (ActivityNotFoundException e) {
            try {
                String uri = "https://" + getString(R.string.contact_us_facebook);
                startAcitivityForUri(uri);
            } catch (ActivityNotFoundException e2) {
                AppUtil.showAlertDialog(getActivity(), getResources().getString(R.string.common_unknown_error), null);
            }
        }

    }

    /**
     * startActivity throws ActivityNotFoundException when nothing can handle the URI; each caller
     * catches it and falls back or alerts.
     */
    private void startAcitivityForUri(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    private void setTelenorTwitterListener() {
        mTelenorTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTwitterPage();
            }
        });
    }

    /**
     * getPackageInfo throws when the Twitter app is not installed, and the broad catch also covers
     * a failing startActivity. Either way the web profile is opened instead; the explicit class
     * name targets the app's profile screen with a numeric user_id extra.
     */
    private void openTwitterPage() {
        try {
            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
            if (TelenorApplication.isDjuice()) {
                intent.putExtra("user_id", 81797086L);
            } else {
                intent.putExtra("user_id", 76588499L);
            }
            startActivity(intent);
        } catch (Exception e) {
            // Twitter app unavailable: open the web page instead.
            String uri;
            if (TelenorApplication.isDjuice()) {
                uri = "https://twitter.com/example_brand_a";
            } else {
                uri = "https://twitter.com/example_brand_b";
            }

            // The web fallback can still fail when no browser is present.
            try {
                startAcitivityForUri(uri);
            } catch (ActivityNotFoundException e1) {
                AppUtil.showAlertDialog(getActivity(), getResources().getString(R.string.common_unknown_error), null);
            }
        }

    }

    private void setCallMobileListener() {
        mCallMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callMobileBasedOnAppVersionAndUserLocation();
            }
        });
    }

    /**
     * isUserAbroad chooses between the abroad and inland number resources; the fixed-phone method
     * below follows the same rule.
     */
    private void callMobileBasedOnAppVersionAndUserLocation() {
        if (LocationManager.getInstance().isUserAbroad()) {
            CallHelper.callNumber(getActivity(), getString(R.string.contact_us_mobil_abroad_phone_number));
        } else {
            CallHelper.callNumber(getActivity(), getString(R.string.contact_us_mobil_inland_phone_number));
        }
    }

    private void callFixedPhoneBasedOnAppVersionAndUserLocation() {
        if (LocationManager.getInstance().isUserAbroad()) {
            CallHelper.callNumber(getActivity(), getString(R.string.contact_us_fixed_abroad_phone_number));
        } else {
            CallHelper.callNumber(getActivity(), getString(R.string.contact_us_fixed_inland_phone_number));
        }
    }

    private void setCallFixedPhoneListener() {
        mCallFixedPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callFixedPhoneBasedOnAppVersionAndUserLocation();
            }
        });
    }

    /**
     * The manager calls these for each getClosestRetailer request issued from onLocationChanged,
     * so each location update can refresh the section.
     */
    private void createClosestTelenorRetailerListener() {
        mClosestTelenorRetailerListener = new ServerCallBackListener<TelenorRetailer>() {
            @Override
            public void commandStarted() {
                // The spinner shows and the retailer text hides until a result or failure arrives.
                showClosestRetailerProgress();
            }

            @Override
            public void commandCompleted(TelenorRetailer telenorRetailer) {
                // Stored before display so map taps and the detail screen use the newest result; a
                // null result hides the section through displayClosestRetailerData.
                mClosestRetailer = telenorRetailer;
                displayClosestRetailerData();
                if (mMapFragment != null) {
                    mMapFragment.showClosestRetailer(mClosestRetailer);
                }
            }

            @Override
            public void commandFailed(String errorMessage, Exception exception) {
                hideClosestRetailer();
                // An error message containing "logged_out" shows the timed-out popup. Otherwise
                // handleIfGenericError decides first, and the unknown-error alert appears only
                // when it returns false.
                if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("logged_out")){
                    AppUtil.showAlertDialog(getActivity(), getResources().getString(R.string.network_error_timed_out_popup_message), null);
                } else if (!handleIfGenericError(exception)) {
                    AppUtil.showAlertDialog(getActivity(), getString(R.string.common_unknown_error), null);
                }

            }
        };
    }

    /**
     * INVISIBLE rather than GONE keeps the text views' space reserved while the spinner shows.
     */
    private void showClosestRetailerProgress() {
        mClosestRetailerProgress.setVisibility(View.VISIBLE);
        mClosestRetailerOpenTimesTitle.setVisibility(View.INVISIBLE);
        mClosestRetailerOpenTimes.setVisibility(View.INVISIBLE);
        mClosestRetailerDistance.setVisibility(View.INVISIBLE);
        mClosestRetailerName.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes showClosestRetailerProgress: text views visible again and spinner removed. The
     * distance is formatted from the retailer's metres.
     */
    private void displayClosestRetailerData() {
        if (mClosestRetailer != null) {
            mClosestRetailerName.setText(mClosestRetailer.getName());
            mClosestRetailerDistance.setText(DistanceFormatter.getFormattedDistance(mClosestRetailer.getDistanceInMetres()));
            mClosestRetailerOpenTimes.setText(mClosestRetailer.getOpeningHours());
            mClosestRetailerLayout.setVisibility(View.VISIBLE);

            mClosestRetailerOpenTimesTitle.setVisibility(View.VISIBLE);
            mClosestRetailerOpenTimes.setVisibility(View.VISIBLE);
            mClosestRetailerDistance.setVisibility(View.VISIBLE);
            mClosestRetailerName.setVisibility(View.VISIBLE);
            mClosestRetailerProgress.setVisibility(View.GONE);
        } else {
            hideClosestRetailer();
        }
    }

    /**
     * Hides only the retailer row and spinner, leaving the title and map visible, unlike
     * hideMapAndClosestRetailer.
     */
    private void hideClosestRetailer() {
        mClosestRetailerLayout.setVisibility(View.GONE);
        mClosestRetailerProgress.setVisibility(View.GONE);
    }

    /**
     * No progress is shown while the list loads, and unlike the closest-retailer callback a
     * failure hides nothing; it only shows an alert.
     */
    private void createAllTelenorRetailersListener() {
        mAllTelenorRetailerListener = new ServerCallBackListener<ArrayList<TelenorRetailer>>() {
            @Override
            public void commandStarted() {
            }

            @Override
            public void commandCompleted(ArrayList<TelenorRetailer> telenorRetailers) {
                // Kept even when there is no map to show it on.
                mRetailers = telenorRetailers;
                if (mMapFragment != null) {
                    mMapFragment.showRetailers(mRetailers);
                }
            }

            @Override
            public void commandFailed(String errorMessage, Exception exception) {
                if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("logged_out")){
                    AppUtil.showAlertDialog(getActivity(),
                            getResources().getString(R.string.network_error_timed_out_popup_message), null);
                } else {
                    if (!handleIfGenericError(exception)) {
                        AppUtil.showAlertDialog(getActivity(), getString(R.string.common_unknown_error), null);
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-run on every resume so changes made in system settings show when the user returns.
        setViewStartingValues();
        OmnitureManager.getStateBuilder()
                .setName(R.string.tracking_state_expert_support)
                .removeCurrentSubscription()
                .build()
                .send();

        // After onStop removed the updates, a client still connected gets its updates restarted
        // here directly.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        // The client connects only when Play Services are present, isDjuice() is false and
        // location usage is allowed; onConnected then starts updates.
        if (isGooglePlayServicesAvailable() && !TelenorApplication.isDjuice() && LocationManager.getInstance()
                .isLocationUsageAllowed()) {
            mGoogleApiClient.connect();
        }

        // The retailer list is fetched on every resume when isDjuice() is false, even if Play
        // Services are missing and no map exists.
        if (!TelenorApplication.isDjuice()) {
            TelenorRetailerManager.getInstance().getRetailers(new Operation.OperationContext(getActivity(), this),
                    mAllTelenorRetailerListener);
        }
    }

    /**
     * Returns false on every call while Play Services are unavailable, but shows the error dialog
     * only the first time; 10 is the request code passed to getErrorDialog.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean available = true;
        // Show the Google Play Services error just once.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!mAlreadyShownPlayServiceDialog) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 10);
                errorDialog.setCancelable(true);

                errorDialog.show();
                mAlreadyShownPlayServiceDialog = true;
            }
            available = false;
        }
        return available;
    }

    @Override
    public void onStop() {
        // Updates are removed only from a connected client, and before super.onStop.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistering this fragment as callback and failure listener before disconnecting keeps
        // the client from calling back into a destroyed fragment.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // First connection path: location updates start as soon as the client connects.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * 1000 * 20 gives a 20000 ms update interval, and updates are not delivered until the device
     * has moved at least 50 metres. Without location permission, the section is hidden instead of
     * requesting updates.
     */
    private void startLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000 * 20); // 20 seconds
        locationRequest.setSmallestDisplacement(50); // 50 metres
        if (GoogleMapsUtils.isPermissionsGranted(getActivity())) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } else {
            hideClosestRetailer();
        }
    }

    /**
     * Registers this fragment for both connection callbacks and the location API; onDestroy
     * unregisters the same callbacks.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each accepted update starts a new closest-retailer lookup, but only while the fragment
        // is visible and its listener exists.
        if (this != null && isVisible() && mClosestTelenorRetailerListener != null) {
            // The location is handed to the manager before getClosestRetailer is called; that call
            // itself passes no location.
            TelenorRetailerManager.getInstance().setCurrentLocation(location);
            TelenorRetailerManager.getInstance()
                    .getClosestRetailer(new Operation.OperationContext(getActivity(), this), mClosestTelenorRetailerListener);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any connection failure hides the map and the closest-retailer section together.
        hideMapAndClosestRetailer();
    }
}
