/*
 * Runs the main screen: a navigation drawer holding SlidingMenuFragment beside a content container
 * that shows one fragment at a time. onCreate builds the toolbar, drawer toggle and sliding menu,
 * then picks the first content fragment from the intent extras. Menu picks and callbacks from the
 * subscription fragments swap the content through showFragment, and they lock or unlock the drawer
 * based on the stored subscription count and on whether the subscription list has loaded. A badge
 * view is shown or hidden from the new sales tip and unpaid invoice counts. It is recomputed on
 * fragment swaps, on drawer open and close, and on count broadcasts received while the activity is
 * resumed.
 */
package no.talrimex.faktura.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.adform.adformtrackingsdk.AdformTrackingSdk;

import java.util.ArrayList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.bl.billing.InvoiceManager;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.config.GetConfigValueOperation;
import no.talrimex.faktura.ui.billing.InvoiceListFragment;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.contact.ContactTelenorFragment;
import no.talrimex.faktura.ui.coverage.CoverageFragment;
import no.talrimex.faktura.ui.salestips.AllTipsFragment;
import no.talrimex.faktura.ui.settings.ProfileFragment;
import no.talrimex.faktura.ui.subscription.SubscriptionFragment;
import no.talrimex.faktura.ui.subscription.SubscriptionSelectionFragment;
import no.talrimex.faktura.ui.welcome.WelcomeActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.logging.Log;

/**
 * Serves as the callback target for the sliding menu and both subscription fragments, which call
 * back here to switch content and change the drawer's lock state.
 */
public class MainActivity extends BaseActivity implements SlidingMenuFragment.SlidingMenuEventInterface,
        SubscriptionSelectionFragment.SubscriptionSelectionInterface, SubscriptionFragment.SubscriptionInterface {

    public static final String ACTION_REFRESH_CONTENT = "no.talrimex.faktura.ui.main.action.ACTION_REFRESH_CONTENT";

    /**
     * Read by loadInitialFragment, where only the value "Settings" has an effect.
     */
    public static final String EXTRA_INITIAL_FRAGMENT = "no.talrimex.faktura.ui.main.extra.INITIAL_FRAGMENT";

    /**
     * Key of a serialized SubscriptionModel; when present and non-null, that subscription becomes
     * current and its view opens directly.
     */
    public static final String EXTRA_SELECTED_SUBSCRIPTION = "no.talrimex.faktura.ui.main.extra.SELECTED_SUBSCRIPTION ";

    /**
     * Only written to the log in loadInitialFragment.
     */
    public static final String EXTRA_APPWIDGET_ID = "no.talrimex.faktura.ui.main.extra.EXTRA_APPWIDGET_ID";

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private SlidingMenuFragment mSlidingMenuFragment;

    /**
     * Badge view whose visibility is set only in updateBadge.
     */
    private View mNewSalesTipCount;

    /**
     * Stays false until onSubscriptionListLoaded runs; until then, attaching the selection
     * fragment does not unlock the drawer.
     */
    private boolean mIsSubscriptionListLoaded;

    /**
     * Registered in onResume for the sales tip and unpaid invoice count actions and unregistered
     * in onPause; each broadcast only recomputes the badge.
     */
    private final BroadcastReceiver mNewSalesTipCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateBadge();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tracking is started only when TelenorApplication.isDjuice() returns false.
        if (!TelenorApplication.isDjuice()) {
            startAdformTracking();
        }

        // Reset on each creation, so the drawer waits for a fresh list load before the selection
        // fragment may unlock it.
        mIsSubscriptionListLoaded = false;

        // Must run first: prepareActionBar calls updateBadge, which reads mDrawerLayout and
        // mNewSalesTipCount; with no content fragment yet, the badge is hidden.
        initViews();
        prepareActionBar(true);
        setActionBartTitle("");

        setViewListeners();

        // Loaded before any content fragment, so attach callbacks such as
        // onSubscriptionFragmentAttached find mSlidingMenuFragment already set.
        loadSlidingMenu();

        // Static lists shared through SubscriptionSelectionFragment are emptied on each creation
        // of this activity.
        SubscriptionSelectionFragment.mSubscriptions = new ArrayList<>();
        SubscriptionSelectionFragment.mContacts = new ArrayList<>();

        // On a restore, the fragment manager brings back the previous content fragment, so none is
        // added here.
        if (savedInstanceState == null) {
            loadInitialFragment();
        }

        // The drawer starts locked closed; onSubscriptionListLoaded or an attach callback unlocks
        // it.
        hideDrawer();
    }

    /**
     * Shows the first fragment, chosen from the intent extras; the
     * subscription selection is the default.
     */
    private void loadInitialFragment() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Settings wins when both this extra and a selected subscription are present.
            if (extras.containsKey(EXTRA_INITIAL_FRAGMENT)
                    && "Settings".equals(extras.getString(EXTRA_INITIAL_FRAGMENT))) {
                showFragment(new ProfileFragment());
            } else if (extras.containsKey(EXTRA_SELECTED_SUBSCRIPTION)) {
                final SubscriptionModel subscription = (SubscriptionModel) extras
                        .getSerializable(EXTRA_SELECTED_SUBSCRIPTION);
                Log.d("PendingIntent widgetId " + extras.getInt(EXTRA_APPWIDGET_ID) + " "
                        + (subscription != null ? subscription.msisdn : null) + " at main");
                // If the extra is present but holds null, no content fragment is shown at all.
                if (subscription != null) {
                    SubscriptionManager.getInstance().setCurrentSubscription(subscription);
                    showFragment(new SubscriptionFragment());
                }
            } else {
                showFragment(new SubscriptionSelectionFragment());
            }
        } else {
            showFragment(new SubscriptionSelectionFragment());
        }
    }

    protected void prepareActionBar(final boolean enableHomeAsUp) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(enableHomeAsUp);
        actionBar.setDisplayHomeAsUpEnabled(enableHomeAsUp);
        // Recomputes the badge after each action bar setup, including each call from hideDrawer.
        updateBadge();
    }

    protected void setActionBartTitle(final String title) {
        // The title passes through ActionBarStyler before being set; onCreate starts it empty.
        final SpannableString titleSpan = ActionBarStyler.getActionbarStyledTitle(this, title);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(titleSpan);
    }

    private void initViews() {
        // init slide menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.sliding_menu_scrim_color));
        mNewSalesTipCount = findViewById(R.id.new_sales_tip_count);
    }

    private void startAdformTracking() {
        // Fetches the config value "AdformTrackingId" through the shared operation queue; on
        // success the result is parsed as an int and handed to the tracking SDK, and a failure is
        // ignored.
        final GetConfigValueOperation getAdformIdOperation = new GetConfigValueOperation("AdformTrackingId",
                new Operation.OperationContext(this), new SimpleOperationListener() {
                    @Override
                    public void commandCompleted(final Operation command) {
                        final String adformTrackingId = ((GetConfigValueOperation) command).getResult();
                        // A null or empty value leaves tracking off.
                        if (adformTrackingId != null && adformTrackingId.length() > 0) {
                            AdformTrackingSdk.startTracking(MainActivity.this, Integer.parseInt(adformTrackingId));
                        }
                    }

                    @Override
                    public void commandFailed(final Operation command) {

                    }
                });
        // Kept when the first screen cancels the operations it finds queued.
        getAdformIdOperation.isNonCancelable = true;
        OperationController.getInstance().queueCommand(getAdformIdOperation);
    }

    private void setViewListeners() {
        setDrawerListener();
    }

    private void setDrawerListener() {
        // The same app_name string serves as both the open and close descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            /**
             * Method is called when the drawer toggle is opened
             *
             * @param drawerView
             *            the drawer view
             */
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);

                // Refresh subscription info on the Top
                mSlidingMenuFragment.refreshSubscription();
                updateBadge();
            }

            /**
             * Method is called when the drawer toggle is closed
             *
             * @param drawerView
             *            the drawer view
             */
            @Override
            public void onDrawerClosed(final View drawerView) {
                // Unpaid invoices and tips are reloaded when the drawer closes, ahead of the badge
                // update below.
                if (mSlidingMenuFragment != null) {
                    mSlidingMenuFragment.refreshUnpaidInvoices();
                    mSlidingMenuFragment.refreshSalesTips();
                }
                super.onDrawerClosed(drawerView);
                // The badge stays hidden while the drawer is open; once it is closed, this call
                // may show it again.
                updateBadge();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void loadSlidingMenu() {
        Log.d("ALMA Create sliding menu");
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        mSlidingMenuFragment = new SlidingMenuFragment();
        ft.replace(R.id.main_sliding_menu_container, mSlidingMenuFragment);
        ft.commit();
        // Runs the commit at once rather than later, so the menu fragment is attached before the
        // first content fragment calls into it.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        // On the subscription view of a user with several subscriptions, or on
        // any other menu screen, Back returns to the usage menu item instead
        // of leaving the application.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // Since && binds tighter than ||, the count applies only to SubscriptionFragment. With 3
        // subscriptions on SubscriptionFragment, Back selects USAGE; with 1 subscription there, or
        // on the selection screen, Back falls through to super.
        if (PreferencesConnector.getInstance().getSubscriptionCount() > 1 && fragment instanceof SubscriptionFragment
                ||
                fragment instanceof ProfileFragment ||
                fragment instanceof InvoiceListFragment ||
                fragment instanceof ContactTelenorFragment ||
                fragment instanceof AllTipsFragment ||
                fragment instanceof CoverageFragment) {
            mSlidingMenuFragment.selectMenuItem(SlidingMenuFragment.MENU_ITEM.USAGE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMenuSelected(final SlidingMenuFragment.MENU_ITEM menuItem) {
        // The drawer is closed first, so the replaced content is not hidden under it.
        mDrawerLayout.closeDrawers();
        switch (menuItem) {
            case USAGE:
                // A count of 0 also leads to the selection screen.
                if (PreferencesConnector.getInstance().getSubscriptionCount() != 1) {
                    showFragment(new SubscriptionSelectionFragment());
                } else {
                    // With single subscription show a single subscription directly
                    showFragment(new SubscriptionFragment());
                }
                break;
            case BILLING_OVERVIEW:
                showFragment(new InvoiceListFragment());
                break;
            case CONTACT_US:
                showFragment(new ContactTelenorFragment());
                break;
            case SETTINGS:
                showFragment(new ProfileFragment());
                break;
            case ALL_TIPS:
                showFragment(new AllTipsFragment());
                break;
            case SEE_COVERAGE:
                showFragment(new CoverageFragment());
                break;
        }
    }

    private void showFragment(final Fragment newFragment) {
        // Nothing is replaced once the activity is finishing.
        if (!isFinishing()) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_fragment_container, newFragment);
            // Allows the swap after the state has been saved, for example from an async callback;
            // in that case the change may be missing after a restore.
            ft.commitAllowingStateLoss();

            // Runs the replace at once, so updateBadge below sees the new fragment in the
            // container.
            getSupportFragmentManager().executePendingTransactions();

            updateBadge();
        }
    }

    // ------------------- SubscriptionSelectionFragment delegate methods -----------------------------

    @Override
    public void onSubscriptionSelected(final SubscriptionContact subscription) {
        showFragment(new SubscriptionFragment());
    }

    // Called when the subscription list has been loaded; the drawer stays
    // locked while the user has no subscriptions.
    @Override
    public void onSubscriptionListLoaded() {
        // With no subscriptions, the drawer stays locked and the user cannot leave the selection
        // screen through the menu.
        if (PreferencesConnector.getInstance().getSubscriptionCount() == 0) {
            hideDrawer();
        } else {
            showDrawer();
        }
        // Set after the lock change, so a later attach of the selection fragment unlocks the
        // drawer straight away.
        mIsSubscriptionListLoaded = true;
    }

    // ---------------------- Delegate methods from SubscriptionFragment -----------------------------------

    // Called to return from a subscription to the subscription selection
    @Override
    public void onHomeFromSubscription() {
        showFragment(new SubscriptionSelectionFragment());
    }

    // Called when SubscriptionFragment is attached
    @Override
    public void onSubscriptionFragmentAttached() {
        // The drawer is unlocked here only for a single subscription; with several, it stays
        // locked and the home button acts as Back.
        mSlidingMenuFragment.setMainButtonText(getString(R.string.menu_usage));
        if (PreferencesConnector.getInstance().getSubscriptionCount() != 1) {
            hideDrawer();
        } else {
            showDrawer();
        }
    }

    // Called when SubscriptionSelectionFragment is attached
    @Override
    public void onSubscriptionSelectionFragmentAttached() {
        mSlidingMenuFragment.setMainButtonText(getString(R.string.menu_subscriptions));
        // Before the list has loaded, the drawer stays as it is; onSubscriptionListLoaded decides
        // later.
        if (mIsSubscriptionListLoaded) {
            showDrawer();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after restore, so its indicator matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update itself on rotation and other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button acts as Back when the drawer toggle does not handle it
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void hideDrawer() {
        // Locking only the START drawer closed stops both swipe and toggle opening.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // Shows the up arrow in place of the drawer indicator and recomputes the badge.
        prepareActionBar(true);
    }

    private void showDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        // Unlike hideDrawer, this leaves the badge as it is.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    private void updateBadge() {
        // Both counts come from manager singletons; only their sum matters below.
        final int newSalesTipCount = SalesTipManager.getInstance().getNewSalesTipCount();
        final int unpaidInvoiceCount = InvoiceManager.getInstance().getUnpaidInvoiceCount();

        // Hide the badge on the subscription view when the client has several subscriptions
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        final boolean subscriptionOfSeveral = fragment instanceof SubscriptionFragment &&
                PreferencesConnector.getInstance().getSubscriptionCount() > 1;

        // Shown only when the sum is above 0, a content fragment exists, it is not one of several
        // subscriptions, and the drawer is closed. For example, 2 tips and 0 invoices on
        // InvoiceListFragment with the drawer closed make it VISIBLE; the same with the drawer
        // open makes it GONE.
        mNewSalesTipCount.setVisibility((newSalesTipCount + unpaidInvoiceCount) == 0 || fragment == null
                || subscriptionOfSeveral || mDrawerLayout.isDrawerOpen(Gravity.START) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored here.
        try {
            unregisterReceiver(mNewSalesTipCountReceiver);
        } catch (final IllegalArgumentException iae) {
            // Receiver was not registered
        }
    }

    @Override
    protected void onResume() {
        // Show welcome dialogs if any needs to be shown
        final WelcomeManager welcomeManager = WelcomeManager.getInstance();
        // Checked before super.onResume, and it launches the welcome screen on top of this one
        // when any page is due.
        if (welcomeManager.needtoShowAnyWelcomePages()) {
            WelcomeActivity.startWelcomeActivity(this, true);
        }
        super.onResume();
        // Registered anew on each resume, matching the unregister in onPause.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.talrimex.faktura.bl.salestip.ACTION_NEW_SALES_TIP_COUNT_CHANGED");
        intentFilter.addAction("no.talrimex.faktura.bl.billing.ACTION_UNPAID_INVOICE_COUNT_CHANGED");
        registerReceiver(mNewSalesTipCountReceiver, intentFilter);
    }

    @Override
    protected void onEligibilityCheckFinished(final boolean success) {
        super.onEligibilityCheckFinished(success);

        // Check again for welcome pages once the eligibility check has finished
        final WelcomeManager welcomeManager = WelcomeManager.getInstance();
        // The welcome check is repeated once the eligibility check reports, whether it succeeded
        // or failed.
        if (welcomeManager.needtoShowAnyWelcomePages()) {
            WelcomeActivity.startWelcomeActivity(this, true);
        }
    }
}
