/*
 * Shows one SIM card of a subscription and offers the actions that fit its barring state. onCreate
 * reads the subscription number and the SIM number from the launching intent, draws an empty
 * result and starts SimDetailLoader. The loader fetches the subscription and the card list, and
 * once the card is matched it queues the barring lookup and the PUK lookup. Results come back
 * through onSuccess or onError, and display then redraws the card details and chooses which
 * buttons to show. Each action button opens a child screen with request code 1, and an OK result
 * from that screen is passed up to this screen's caller and triggers a reload from the server.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobilesubscription.SimCard;
import no.talrimex.faktura.data.mobilsubscriptionbarringservice.BarringStatus;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.SubscriptionOperation;
import no.talrimex.faktura.operation.mobilesimservice.PukCodesOperation;
import no.talrimex.faktura.operation.mobilesubscription.SimcardsOperation;
import no.talrimex.faktura.operation.mobilesubscriptionbarringservice.BarringOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.view.simcard.SimCardView;
import no.talrimex.faktura.util.ErrorCodeContent;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.OperationSequenceLoader;

public class SimCardDetailActivity extends BaseActivity implements
        OperationSequenceLoader.OperationLoaderEventHandler<SimCardDetailActivity.Result> {

    /**
     * Intent keys shared by the static starter and onCreate. They are private, so
     * startSimDetailActivityForResult is the only code that fills them.
     */
    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.sims.extra.MSISDN";
    private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.sims.extra.SIM_MSISDN";

    /**
     * mMsisdn identifies the subscription used for the subscription and card list lookups.
     * mSimMsisdn picks the one card to show from that list and is also passed to each child
     * screen.
     */
    private String mMsisdn;
    private String mSimMsisdn;

    private SimCardView mSimCardView;
    private TextView mModelView;
    private TextView mSimCardTypeView;
    private TextView mMsisdnView;
    private TextView mBlockedView;
    private Button mOrderNewButton;
    private Button mUnblockButton;
    private Button mBlockButton;
    private Button mActivateButton;
    private Button mShowPukButton;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts this screen for a result. The caller gets RESULT_OK back once any child action on the
     * card has succeeded (see onActivityResult).
     */
    public static void startSimDetailActivityForResult(Activity activity, String msisdn,
            String simMsisdn, int requestCode) {
        Intent intent = new Intent(activity, SimCardDetailActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Created in onCreate right after initViews. The view listeners read this field only when they
     * fire, so it is already set before any refresh or click can use it.
     */
    private SimDetailLoader mSimDetailLoader;

    /**
     * Filled step by step by the loader's listeners. A field stays null when its lookup fails,
     * finds nothing or is skipped, and display checks for each of those before using it.
     */
    public class Result {
        public SubscriptionModel subscription;
        public SimCard simCard;
        public String puk;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_card_detail);

        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);

        initViews();

        setCustomTitle(getString(R.string.simcards_detail_title));
        mSimDetailLoader = new SimDetailLoader(this, this);
        mSimDetailLoader.start();
        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_simcard_details).build()
                .send();
        // The spinner stays visible until onSuccess or onError. Drawing an empty Result first
        // hides every action button and shows the formatted SIM number while the data loads.
        setProgress(true);
        display(new Result());
    }

    private void initViews() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh switches the loader to the server data source before
                        // restarting it, so the whole sequence runs again.
                        mSimDetailLoader.setDataSource(DataSource.SERVER);
                        mSimDetailLoader.start();
                    }
                });

        mSimCardView = (SimCardView) findViewById(R.id.icon_simcard);
        mModelView = (TextView) findViewById(R.id.model_view);
        mSimCardTypeView = (TextView) findViewById(R.id.sim_card_type_view);
        mMsisdnView = (TextView) findViewById(R.id.msisdn_view);
        mBlockedView = (TextView) findViewById(R.id.blocked_view);
        mOrderNewButton = (Button) findViewById(R.id.order_new_button);
        mOrderNewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // All child screens use request code 1, which onActivityResult handles as a single
                // case.
                OrderNewActivity.startOrderNewActivityForResult(SimCardDetailActivity.this,
                        mMsisdn, mSimMsisdn, 1);
            }
        });
        mActivateButton = (Button) findViewById(R.id.activate_button);
        mActivateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ActivateActivity.startActivateActivityForResult(SimCardDetailActivity.this, mMsisdn,
                        mSimMsisdn, 1);
            }
        });
        mUnblockButton = (Button) findViewById(R.id.unblock_button);
        mUnblockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UnblockSimCardActivity.startUnblockSimCardActivityForResult(
                        SimCardDetailActivity.this, mMsisdn, mSimMsisdn, 1);
            }
        });

        mBlockButton = (Button) findViewById(R.id.block_button);
        mBlockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BlockSimCardActivity.startBlockSimCardActivityForResult(
                        SimCardDetailActivity.this, mMsisdn, mSimMsisdn, 1);
            }
        });
        mShowPukButton = (Button) findViewById(R.id.show_puk_button);
        mShowPukButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reads the loader's latest result at click time. If no PUK is present the click
                // does nothing, although display only shows this button when a PUK exists.
                final String pukCode = mSimDetailLoader.getResult().puk;
                if (!TextUtils.isEmpty(pukCode)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            SimCardDetailActivity.this);

                    alertDialogBuilder.setTitle(R.string.puk_code_dialog_title).setMessage(pukCode)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.common_close),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.puk_code_dialog_copy),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Uses the older android.text ClipboardManager, hence
                                            // the suppressed deprecation warning. The PUK is
                                            // copied as plain text.
                                            @SuppressWarnings("deprecation")
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            clipboard.setText(pukCode);
                                            dialog.cancel();
                                        }
                                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Tints the spinner with the light text colour. SRC_IN keeps the drawable's shape and
        // replaces its colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
    }

    private void setProgress(boolean progress) {
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    /**
     * Progress steps are ignored; the screen only uses the indeterminate spinner.
     */
    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onSuccess(Result result) {
        // Both the pull-to-refresh indicator and the spinner are cleared, because a load may have
        // been started by either one.
        mSwipeRefreshLayout.setRefreshing(false);
        setProgress(false);
        display(result);
    }

    @Override
    public void onError(Operation command) {
        mSwipeRefreshLayout.setRefreshing(false);
        setProgress(false);
        // Showing the error is left to OperationExceptionHandler, and the screen keeps whatever it
        // drew before.
        new OperationExceptionHandler(this).handle(command, null);
    }

    /**
     * Runs lookups from a queue and gathers them into one Result. The first two steps are fixed,
     * and onOperationCompleted adds more once the card list is known.
     */
    private class SimDetailLoader extends OperationSequenceLoader<Result> {
        /**
         * Tags the card list step so onOperationCompleted can react to it. The subscription step
         * is added without an id.
         */
        private static final int OPERATION_ID_SIMCARDS = 4;

        public SimDetailLoader(Activity context,
                OperationLoaderEventHandler<Result> handler) {
            super(context, handler);
        }

        @Override
        protected void onInitOperationQueue(OperationQueue operationQueue) {
            operationQueue.append(new OperationWrapper(new SubscriptionOperation(mContext,
                    mMsisdn, new OperationSequenceListener() {
                        @Override
                        public void saveResult(Operation operation) {
                            // Kept both for display, which needs the brand, and for the isUser
                            // check that decides whether a PUK lookup is queued.
                            getResult().subscription = ((SubscriptionOperation) operation)
                                    .getSubscription();
                        }
                    })));

            operationQueue.append(new OperationWrapper(OPERATION_ID_SIMCARDS,
                    new SimcardsOperation(mContext,
                            mMsisdn, new OperationSequenceListener() {

                                @Override
                                public void saveResult(Operation operation) {
                                    List<SimCard> simCards = ((SimcardsOperation) operation)
                                            .getResult();
                                    // The first card whose msisdn equals mSimMsisdn wins. With no
                                    // match, simCard stays null and no follow-up steps are queued.
                                    for (SimCard simCard : simCards) {
                                        if (simCard.msisdn.equals(mSimMsisdn)) {
                                            getResult().simCard = simCard;
                                            break;
                                        }
                                    }
                                }
                            })));

        }

        @Override
        protected void onOperationCompleted(int operationId,
                OperationQueue operationQueue) {
            switch (operationId) {
                case OPERATION_ID_SIMCARDS: {
                    // Without a matching card the follow-up steps are skipped.
                    if (getResult().simCard == null) {
                        break;
                    }
                    // The barring lookup uses the matched card's own msisdn, which is why it can
                    // only be queued after the card list step has completed.
                    operationQueue.prepend(new OperationWrapper(new BarringOperation(mContext, getResult().simCard.msisdn,
                            new OperationSequenceListener() {
                                @Override
                                public void saveResult(Operation operation) {
                                    // A null result is stored as a new empty BarringStatus, so
                                    // display still finds a non-null status on the card.
                                    if (((BarringOperation) operation).getResult() != null) {
                                        getResult().simCard.barringStatus = ((BarringOperation) operation).getResult();
                                    } else {
                                        getResult().simCard.barringStatus = new BarringStatus();
                                    }
                                }

                                @Override
                                public void commandFailed(Operation command) {
                                    Exception ex = command.getOperationException();
                                    // -1 stands for an exception that carries no error code; it
                                    // falls to the default branch and fails the step as usual.
                                    int errorCode = -1;

                                    if (ex instanceof ErrorCodeContent) {
                                        errorCode = ((ErrorCodeContent) ex).getErrorCode();
                                    }

                                    // a missing barring status is not treated as a failure
                                    switch (errorCode) {
                                        case 404002:
                                            // For this one code the step is reported as completed
                                            // rather than failed, so the load is not ended through
                                            // onError.
                                            commandCompleted(command);
                                            break;
                                        default:
                                            super.commandFailed(command);
                                    }
                                }
                            })));

                    // The PUK lookup is queued only when SubscriptionManager's isUser check passes
                    // for the loaded subscription. Otherwise puk stays null and the PUK button
                    // stays hidden.
                    if (SubscriptionManager.getInstance().isUser(getResult().subscription)) {
                        operationQueue.prepend(new OperationWrapper(
                                new PukCodesOperation(mContext, getResult().simCard.msisdn, new OperationSequenceListener() {
                                    @Override
                                    public void saveResult(Operation operation) {
                                        if (((PukCodesOperation) operation).getResult() != null) {
                                            getResult().puk = ((PukCodesOperation) operation).getResult();
                                        } else {
                                            getResult().puk = null;
                                        }
                                    }

                                    @Override
                                    public void commandFailed(Operation command) {
                                        // A failed PUK lookup is reported as completed, so it
                                        // never fails the whole load.
                                        commandCompleted(command);
                                    }
                                })
                        ));
                    }
                }
                break;
                default:
                    break;
            }
        }

        @Override
        protected Result newResult() {
            return new Result();
        }
    }

    /**
     * Redraws from a possibly partial Result. Every button and the blocked label are hidden first
     * and then shown only when their data is present, so repeated calls never leave stale buttons
     * visible.
     */
    private void display(Result result) {
        mBlockedView.setVisibility(View.GONE);
        // Card details need both the card and the subscription, because the card view also takes
        // the subscription's brand.
        if (result.simCard != null && result.subscription != null) {
            mSimCardView.setSimCard(result.simCard, result.subscription.brand);
            mSimCardView.setName("");
            mSimCardView.setInfo("");
            mModelView.setText(SimCardUIHelper.getModel(this, result.simCard));
            mSimCardTypeView.setText(SimCardUIHelper.getType(this, result.simCard));
        }
        // The number comes from the intent, not from the result, so it shows even before loading
        // finishes.
        mMsisdnView.setText(ContactUtils.getFormattedPhoneNumber(mSimMsisdn));

        mOrderNewButton.setVisibility(View.GONE);
        mUnblockButton.setVisibility(View.GONE);
        mBlockButton.setVisibility(View.GONE);
        mActivateButton.setVisibility(View.GONE);
        mShowPukButton.setVisibility(View.GONE);

        // With no barring status no action button shows. A barred card offers only unblock plus
        // the blocked label. An unbarred card offers order new, activate and block.
        if (result.simCard != null && result.simCard.barringStatus != null) {
            if (result.simCard.barringStatus.barred) {
                mUnblockButton.setVisibility(View.VISIBLE);
                mBlockedView.setVisibility(View.VISIBLE);
            } else {
                mOrderNewButton.setVisibility(View.VISIBLE);
                mActivateButton.setVisibility(View.VISIBLE);
                mBlockButton.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(result.puk)) {
            mShowPukButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // On success, the OK result is passed on to this screen's own caller and the card
                // is reloaded from the server with the refresh indicator showing. Other result
                // codes change nothing.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    mSwipeRefreshLayout.setRefreshing(true);
                    mSimDetailLoader.setDataSource(DataSource.SERVER);
                    mSimDetailLoader.start();
                }
                break;
            default:
                break;
        }
    }
}
