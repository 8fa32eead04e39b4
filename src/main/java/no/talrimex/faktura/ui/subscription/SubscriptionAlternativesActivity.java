/*
 * Shows the subscription products an end user can switch to, for the end user id passed in the
 * starting Intent. onCreate sets up the action bar and views, then queues a
 * SubscriptionAlternativesOperation. On completion the result list is sorted so subscribed
 * products come first and is bound to a SubscriptionProductAdapter. Its choose button opens
 * AddonCompareActivity, comparing the first list item with the chosen one. When that comparison
 * returns RESULT_OK under request code 1, this activity passes RESULT_OK back to its own caller
 * and finishes.
 */
package no.talrimex.faktura.ui.subscription;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.subscription.SubscriptionAlternativesOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;

public class SubscriptionAlternativesActivity extends BaseActivity {
    /**
     * Intent key for the end user id; the launcher writes it, and both the operation setup and the
     * choose handler read it back from getIntent().
     */
    private static final String EXTRA_END_USER_ID = "endUserId";
    private ListView mListView;
    private ProgressBar mProgressBar;

    /**
     * The caller gets its answer in onActivityResult under requestCode, and receives RESULT_OK
     * only after a comparison started from this screen succeeds.
     */
    public static void startSubscriptionAlternativesActivityForResult(Activity startingActivity,
                                                                            String endUserId, int requestCode) {

        Intent starter = new Intent(startingActivity, SubscriptionAlternativesActivity.class);
        starter.putExtra(EXTRA_END_USER_ID, endUserId);
        startingActivity.startActivityForResult(starter, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_alternatives);
        setActionBar(getString(R.string.choose_subscription_screen_title));
        findViews();

        // Runs on every onCreate, so a recreated activity queues a fresh load instead of reusing
        // an earlier result.
        startSubscriptionAlternativesOperation();
    }

    protected void setActionBar(String title) {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowCustomEnabled(true);

        ActionBarStyler.setCustomTitle(bar, title);
    }

    private void findViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
        mListView = (ListView) findViewById(R.id.list_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The listener callbacks use mProgressBar and mListView, so findViews must have run before
     * this, as onCreate ensures.
     */
    private void startSubscriptionAlternativesOperation() {
        SubscriptionAlternativesOperation operation = new SubscriptionAlternativesOperation(
                new Operation.OperationContext(this),
                getIntent().getStringExtra(EXTRA_END_USER_ID),
                new SimpleOperationListener() {

                    @Override
                    public void commandCompleted(Operation command) {
                        mProgressBar.setVisibility(View.GONE);
                        final List<SubscriptionProduct> result = ((SubscriptionAlternativesOperation) command).getResult();
                        // subscribed products first
                        Collections.sort(result, new Comparator<SubscriptionProduct>() {

                            @Override
                            public int compare(SubscriptionProduct subscriptionProduct, SubscriptionProduct subscriptionProduct2) {
                                // Equal flags compare as 0, and Collections.sort is stable, so
                                // ties keep the server's order: [A(no), B(yes), C(no)] becomes [B,
                                // A, C].
                                if (subscriptionProduct.isSubscribed == subscriptionProduct2.isSubscribed) {
                                    return 0;
                                }
                                return subscriptionProduct.isSubscribed ? -1 : 1;
                            }
                        });

                        final SubscriptionProductAdapter adapter = new SubscriptionProductAdapter(SubscriptionAlternativesActivity.this, result);

                        adapter.setOnChooseButtonClickListener(new SubscriptionProductAdapter.OnChooseButtonClickListener() {
                            @Override
                            public void onChooseButtonClick(SubscriptionProduct product) {

                                // After the sort, position 0 holds a subscribed product if the
                                // list has one; if none is subscribed, it is just the first
                                // product. It is passed as the current product to compare against.
                                SubscriptionProduct currentProduct = adapter.getItem(0);
                                // Request code 1 here is the one onActivityResult checks.
                                AddonCompareActivity.startAddonCompareActivityForResult(
                                        SubscriptionAlternativesActivity.this,
                                        getIntent().getStringExtra(EXTRA_END_USER_ID),
                                        currentProduct, product, 1
                                );
                            }
                        });

                        mListView.setAdapter(adapter);
                    }

                    // On failure the progress bar is hidden and a short message is shown.
                    @Override
                    public void commandFailed(Operation command) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(SubscriptionAlternativesActivity.this,
                                "Could not load subscription alternatives.", Toast.LENGTH_LONG).show();
                    }
                }
        );

        OperationController.getInstance().queueCommand(operation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful comparison closes this screen; a cancelled one leaves the list in
        // place for another choice.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        OmnitureManager.getStateBuilder()
                .setName(R.string.tracking_state_change_subscription_select_subscription)
                .build()
                .send();
    }
}
