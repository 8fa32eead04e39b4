/*
 * Configures one app widget, identified by the id in the launching intent. When there is no valid
 * access token, DispatcherActivity is started for a result first. The activity then loads the
 * mobile subscriptions and lets the user pick one, or picks it directly when there is exactly one.
 * The choice is stored in the widget's WidgetConfig with the PRIVATE payer type, the result
 * RESULT_OK with the widget id is set, and WidgetService.startWidgetUpdate is called for that id.
 */
package no.talrimex.faktura.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.subscription.SubscriptionUtils;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.widget.WidgetConfig;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.logging.Log;

public class WidgetConfigActivity extends BaseActivity {
    /**
     * Request code that onActivityResult checks to recognise the return from the login activity.
     */
    public static final int LOGIN_REQUEST = 10;
    /**
     * Holds INVALID_APPWIDGET_ID when the launching intent carries no widget id.
     */
    private int mAppWidgetId;

    private ProgressBar mProgressBar;
    private ListView mSubscriptionList;
    private View mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before the login launch and before loadContent, because both use
        // mAppWidgetId.
        getDataFromExtra();
        setContentView(R.layout.activity_widget_config);

        prepareActionBar(true);
        findViews();
        setupStyle();

        // Without a valid token, subscriptions load only after the login activity returns
        // RESULT_OK in onActivityResult.
        if (!UserManager.getInstance().hasValidAccessToken()) {
            Intent loginActivity = new Intent(this, DispatcherActivity.class);
            loginActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            Log.d("WidgetActivity.startActivityResult, requestCode = " + LOGIN_REQUEST);
            startActivityForResult(loginActivity, LOGIN_REQUEST);
        } else {
            loadContent();
        }

        OmnitureManager.getStateBuilder()
                .setName(R.string.tracking_state_widget_config)
                .removeCurrentSubscription()
                .build()
                .send();
    }

    private void getDataFromExtra() {
        mAppWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    protected void prepareActionBar(boolean displayHomeAsUpEnabled) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(displayHomeAsUpEnabled);
        actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);

        ActionBarStyler.setCustomTitle(actionBar, getString(R.string.widget_config_title).toUpperCase());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The Up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void findViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSubscriptionList = (ListView) findViewById(R.id.subscription_list);
        mContent = findViewById(R.id.content);
    }

    private void setupStyle() {
        // SRC_IN tints the spinner with text_light while keeping the shape of its drawable.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
    }

    public void loadContent() {
        // The content stays hidden behind the spinner until the queued operation calls back.
        showProgress(true);

        MobileSubscriptionOperation mobileSubscriptionOperation = new MobileSubscriptionOperation(new Operation.OperationContext(this), new SimpleOperationListener() {
            @Override
            public void commandCompleted(Operation command) {
                final ArrayList<SubscriptionModel> subscriptionModels = ((MobileSubscriptionOperation) command).getSubscriptions();

                // With a single subscription the list is never shown and the spinner stays
                // visible, because selecting the subscription finishes the activity.
                if (subscriptionModels.size() == 1) {
                    // only 1 subscription, select it without asking the user
                    onWidgetSubscriptionSelected(mAppWidgetId, subscriptionModels.get(0));
                } else {
                    showProgress(false);

                    // Sorting happens before the adapter is built on this same list, so the
                    // clicked position indexes the sorted order.
                    SubscriptionUtils.sortSubscriptionContactsByType(subscriptionModels);

                    SubscriptionAdapter adapter = new SubscriptionAdapter(WidgetConfigActivity.this, subscriptionModels);

                    mSubscriptionList.setAdapter(adapter);
                    mSubscriptionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            onWidgetSubscriptionSelected(mAppWidgetId, subscriptionModels.get(position));
                        }
                    });

                    // Zero subscriptions also reach this branch, and then the list shows
                    // empty_view.
                    mSubscriptionList.setEmptyView(findViewById(R.id.empty_view));
                }
            }

            @Override
            public void commandFailed(Operation command) {
                // On failure the spinner stays visible, and the error goes to
                // OperationExceptionHandler.
                new OperationExceptionHandler(WidgetConfigActivity.this).handle(command, null);
            }
        });
        OperationController.getInstance().queueCommand(mobileSubscriptionOperation);
    }

    /**
     * The result is set before finish so that the host receives RESULT_OK with the widget id. An
     * existing config is reused so that its other fields are kept, while the subscription and the
     * payer type are always overwritten.
     */
    private void onWidgetSubscriptionSelected(int id, SubscriptionModel subscription) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        setResult(RESULT_OK, resultValue);

        WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(id);

        if (widgetConfig == null) {
            widgetConfig = new WidgetConfig();
        }

        widgetConfig.subscription = subscription;
        // Each new selection resets the payer type to PRIVATE, whatever was stored before.
        widgetConfig.subscriptionType = UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE;
        PreferencesConnector.getInstance().setWidgetConfig(id, widgetConfig);

        Log.d("WidgetActivity.onActivityResult finish");
        finish();

        // finish() does not end this method, so the update call still runs with the activity as
        // its context.
        WidgetService.startWidgetUpdate(WidgetConfigActivity.this, id, true);
    }

    protected void showProgress(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        mContent.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * A cancelled login or any other request code finishes without calling setResult, so the host
     * gets the default RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            // The widget update is started before the subscription list loads, using the widget id
            // read in onCreate.
            WidgetService.startWidgetUpdate(this, mAppWidgetId);
            loadContent();
        } else {
            finish();
        }
    }
}
