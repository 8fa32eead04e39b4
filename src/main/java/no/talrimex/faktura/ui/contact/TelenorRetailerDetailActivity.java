/*
 * Shows the details of one retailer, picked by the long id in the starting intent, next to a map
 * of all retailers. onCreate requests the full retailer list. When it arrives the map fragment
 * draws the markers and only then is the chosen retailer requested by id, whose result fills the
 * text views, enables the buttons and zooms the map. Tapping a marker comes back through
 * onRetailerMarkerSelected and replaces the selection. While the screen is visible, a Google API
 * client streams location updates that re-zoom the map to include the user; onStop removes the
 * updates and onDestroy disconnects the client.
 */
package no.talrimex.faktura.ui.contact;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

public class TelenorRetailerDetailActivity extends BaseActivity implements MapEventListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Key of a long extra holding the retailer id; when the extra is absent, -1 is used.
     */
    public static final String EXTRA_KEY_RETAILER_ID = "RETAILER_ID";

    private TextView mRetailerName;
    private TextView mOpenTimes;
    private TextView mOpenTimesTitle;
    private TextView mAddress;
    private TextView mAddressTitle;
    private TextView mCounty;
    private TextView mPostcodeCity;
    private Button mCallRetailer;
    private Button mEmailRetailer;
    private long mRetailerId;
    private ArrayList<TelenorRetailer> mRetailers;
    private ServerCallBackListener<ArrayList<TelenorRetailer>> mAllTelenorRetailerListener;
    private ServerCallBackListener<TelenorRetailer> mSelectedTelenorRetailerListener;
    /**
     * Stays null until the by-id request completes or a marker is tapped; the call and email
     * handlers and the map zoom all read it.
     */
    private TelenorRetailer mSelectedRetailer;
    private LinearLayout mDataContainer;
    private TelenorRetailerDetailMapFragment mMapFragment;
    private RelativeLayout mMainContainer;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Ensures the Play services error dialog appears at most once per activity instance, although
     * availability is rechecked on every onResume.
     */
    private boolean mAlreadyShownPlayServiceDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built first so that onResume can query and connect a non-null client.
        buildGoogleApiClient();
        getRetailerIdFromExtras();
        initActionBar(getString(R.string.store_detail_screen_title));
        setContentView(R.layout.activity_telenor_retailer_detail);
        initViews();
        // The fragment must exist before any server callback runs, because the list callback calls
        // mMapFragment.showRetailers.
        addMap();
        setViewListeners();
        // The selected-retailer listener is created before the list request starts, because the
        // list callback passes it straight on to getRetailerById.
        createSelectedTelenorRetailerListener();
        createAllTelenorRetailerListener();
        TelenorRetailerManager.getInstance().getRetailers(new Operation.OperationContext(this, null), mAllTelenorRetailerListener);
    }

    private void initActionBar(final String title) {
        final ActionBar actionBar = getSupportActionBar();
        ActionBarStyler.setCustomTitle(actionBar, title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void getRetailerIdFromExtras() {
        mRetailerId = getIntent().getLongExtra(EXTRA_KEY_RETAILER_ID, -1);
    }

    private void initViews() {
        mMainContainer = (RelativeLayout) findViewById(R.id.retailer_detail_main_container);
        mRetailerName = (TextView) findViewById(R.id.retailer_detail_retailer_name);
        mAddressTitle = (TextView) findViewById(R.id.retailer_detail_address_title);
        mOpenTimesTitle = (TextView) findViewById(R.id.retailer_detail_open_times_title);
        mOpenTimes = (TextView) findViewById(R.id.retailer_detail_open_times);
        mCounty = (TextView) findViewById(R.id.retailer_detail_address_county);
        mPostcodeCity = (TextView) findViewById(R.id.retailer_detail_postcode_city);
        mAddress = (TextView) findViewById(R.id.retailer_detail_address_address);
        mCallRetailer = (Button) findViewById(R.id.retailer_detail_call);
        mEmailRetailer = (Button) findViewById(R.id.retailer_detail_email);
        mDataContainer = (LinearLayout) findViewById(R.id.retailer_detail_data_container);
    }

    private void addMap() {
        mMapFragment = new TelenorRetailerDetailMapFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.retailer_detail_map_container, mMapFragment);
        transaction.commit();
    }

    private void setViewListeners() {
        setCallRetailerListener();
        setEmailRetailerListener();
    }

    private void setCallRetailerListener() {
        mCallRetailer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                CallHelper.callNumber(TelenorRetailerDetailActivity.this, mSelectedRetailer.getPhoneNumber());
            }
        });
    }

    private void setEmailRetailerListener() {
        mEmailRetailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startEmailApp();
            }
        });
    }

    private void startEmailApp() {
        final Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        // EXTRA_EMAIL takes an array of recipients; only the recipient is prefilled, with a plain
        // text type.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{mSelectedRetailer.getEmailAddress()});
        // The chooser lets the user pick which app sends the mail instead of going to a default
        // app.
        startActivity(Intent.createChooser(email, getString(R.string.store_detail_send_email)));
    }

    private void createAllTelenorRetailerListener() {
        mAllTelenorRetailerListener = new ServerCallBackListener<ArrayList<TelenorRetailer>>() {

            @Override
            public void commandStarted() {

            }

            @Override
            public void commandCompleted(final ArrayList<TelenorRetailer> retailers) {
                mRetailers = retailers;
                mMapFragment.showRetailers(mRetailers);
                // The selected retailer is fetched only after the list arrives, so its markers are
                // already drawn when the selection zooms the map. With the -1 fallback id, the
                // same call is made with -1.
                TelenorRetailerManager.getInstance().getRetailerById(new Operation.OperationContext(TelenorRetailerDetailActivity.this, null), mRetailerId,
                        mSelectedTelenorRetailerListener);
            }

            @Override
            public void commandFailed(final String s, final Exception e) {
                // On failure the by-id request is never issued, so the detail fields stay
                // unfilled.
                new OperationExceptionHandler(TelenorRetailerDetailActivity.this).handle(e, null);
            }
        };
    }

    private void createSelectedTelenorRetailerListener() {
        mSelectedTelenorRetailerListener = new ServerCallBackListener<TelenorRetailer>() {
            @Override
            public void commandStarted() {
                // INVISIBLE keeps the container's layout space while its contents are hidden until
                // completion or failure.
                showProgress();
            }

            @Override
            public void commandCompleted(final TelenorRetailer telenorRetailer) {
                mSelectedRetailer = telenorRetailer;
                // Only this path removes the current subscription from the tracking state; the
                // marker and onResume paths send it without that step.
                OmnitureManager.getStateBuilder().setName(R.string.tracking_state_store_details).addRetailer(mSelectedRetailer).removeCurrentSubscription()
                        .build().send();
                displaySelectedRetailerData();
                showContent();
                // A null location makes the map zoom to the retailer alone at a fixed level.
                mMapFragment.showSelectedRetailer(telenorRetailer, null);
            }

            @Override
            public void commandFailed(final String s, final Exception e) {
                // Content is shown again on failure too, so the data container does not stay
                // invisible.
                showContent();
                new OperationExceptionHandler(TelenorRetailerDetailActivity.this).handle(e, null);
            }
        };
    }

    /**
     * Empty values hide their rows, which are shown again when a later selection has them.
     * Postcode and city are shown together only when both are present, for example "0150 Oslo".
     */
    private void displaySelectedRetailerData() {
        if (TextUtils.isEmpty(mSelectedRetailer.getPostCode()) || TextUtils.isEmpty(mSelectedRetailer.getCity())) {
            mPostcodeCity.setVisibility(View.GONE);
        } else {
            mPostcodeCity.setVisibility(View.VISIBLE);
            mPostcodeCity.setText(mSelectedRetailer.getPostCode() + " " + mSelectedRetailer.getCity());
        }

        if (TextUtils.isEmpty(mSelectedRetailer.getAddress())) {
            mAddress.setVisibility(View.GONE);
        } else {
            mAddress.setVisibility(View.VISIBLE);
            mAddress.setText(mSelectedRetailer.getAddress());
        }

        if (TextUtils.isEmpty(mSelectedRetailer.getCounty())) {
            mCounty.setVisibility(View.GONE);
        } else {
            mCounty.setVisibility(View.VISIBLE);
            mCounty.setText(mSelectedRetailer.getCounty());
        }

        // Name and opening hours are set even when empty, so their rows always stay visible.
        mRetailerName.setText(mSelectedRetailer.getName());
        mOpenTimes.setText(mSelectedRetailer.getOpeningHours());

        // Each contact button is enabled only when its value is present, for example a retailer
        // with a phone number but no email gets an active call button and a disabled email button.
        if (TextUtils.isEmpty(mSelectedRetailer.getPhoneNumber())) {
            mCallRetailer.setEnabled(false);
        } else {
            mCallRetailer.setEnabled(true);
        }

        if (TextUtils.isEmpty(mSelectedRetailer.getEmailAddress())) {
            mEmailRetailer.setEnabled(false);
        } else {
            mEmailRetailer.setEnabled(true);
        }
    }

    private void showProgress() {
        mDataContainer.setVisibility(View.INVISIBLE);
    }

    private void showContent() {
        mDataContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_retailer_detail, menu);
        final MenuItem item = menu.findItem(R.id.retailer_detail_google_maps);
        final String title = getString(R.string.store_detail_open_in_maps_button);
        item.setTitle(title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home and maps cases report the item as handled; other ids fall through to the base
        // class result.
        boolean wasActionHandled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.retailer_detail_google_maps:
                showTelenorRetailerInNavigation();
                break;

            default:
                wasActionHandled = super.onOptionsItemSelected(item);

        }

        return wasActionHandled;
    }

    private void showTelenorRetailerInNavigation() {
        // The menu can be used before the by-id request has completed, so nothing happens until a
        // retailer is selected.
        if (mSelectedRetailer == null) {
            return;
        }
        try {
            final String geo = "geo:";
            // With latitude 59.91, longitude 10.75 and name Store, the resulting uri is
            // geo:59.91,10.75?q=59.91,10.75(Store), a point plus a labelled query for the maps
            // app.
            final String awsmGeoPoint = geo + mSelectedRetailer.getLatitude() + "," + mSelectedRetailer.getLongitude();
            final String latLng = mSelectedRetailer.getLatitude() + "," + mSelectedRetailer.getLongitude();
            final String queryParameters = latLng + "(" + mSelectedRetailer.getName() + ")";
            final String uri = awsmGeoPoint + "?q=" + queryParameters;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        } catch (final ActivityNotFoundException exception) {
            AppUtil.showAlertDialog(this, getResources().getString(R.string.common_unknown_error), null);
        }
    }

    @Override
    protected void onStop() {
        // Updates are removed only on a connected client; the client itself stays connected, which
        // onResume relies on.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null) {
            // Callbacks are unregistered before disconnecting so the destroyed activity gets no
            // further connection events.
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onRetailerMarkerSelected(final TelenorRetailer retailer) {
        // Overwrites the id extra in this activity's own intent with the tapped retailer's id.
        getIntent().putExtra(EXTRA_KEY_RETAILER_ID, retailer.getTelenorStoreId());
        mSelectedRetailer = retailer;
        // The fragment has already set its own selection and redrawn the markers before calling
        // this.
        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_store_details).addRetailer(mSelectedRetailer).build().send();
        displaySelectedRetailerData();
    }

    @Override
    public void onConnected(final Bundle bundle) {
        // Fires after connect() in onResume; updates start only if location permissions are
        // granted.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(final int i) {

    }

    private void startLocationUpdates() {
        final LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A 20000 ms (20 s) interval with a 50 m smallest displacement means a fix is delivered
        // only after the device has moved at least 50 m.
        request.setInterval(20000L);
        request.setSmallestDisplacement(50.0F);

        final boolean canSeeUsersLocation = GoogleMapsUtils.isPermissionsGranted(this);
        // Without permission the request is skipped silently, and the map shows only the retailer.
        if (canSeeUsersLocation) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    private boolean isGooglePlayServicesAvailable() {
        boolean isInstalled = true;
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (!mAlreadyShownPlayServiceDialog) {
                // Request code 10 identifies the resolution result returned to this activity.
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
                dialog.setCancelable(true);
                dialog.show();
                mAlreadyShownPlayServiceDialog = true;
            }
            isInstalled = false;
        }
        return isInstalled;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Updates can still arrive while the activity is finishing; they are ignored then.
        if (this != null && !isFinishing()) {
            if (mSelectedRetailer != null && mMapFragment != null) {
                // Passing a location lets the fragment fit both the user and the retailer on the
                // first fix.
                mMapFragment.showSelectedRetailer(mSelectedRetailer, location);
            }
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onStop removed updates, the client can still be connected, so updates are
        // restarted here directly; a fresh connect instead starts them through onConnected.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
        // The client connects only when Play services are present, the application flag check is
        // false and location use is allowed; otherwise no location updates are ever requested.
        if (isGooglePlayServicesAvailable() && !TelenorApplication.isDjuice() && LocationManager.getInstance().isLocationUsageAllowed()) {
            mGoogleApiClient.connect();
        }
        // On the first resume the by-id request has not completed, so the first tracking state
        // comes from its completion callback instead.
        if (mSelectedRetailer != null) {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_store_details).addRetailer(mSelectedRetailer).build().send();
        }
    }
}
