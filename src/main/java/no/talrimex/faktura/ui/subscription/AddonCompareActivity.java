/*
 * Shows which products a pending change adds and which it removes, then hands the user on to order
 * confirmation. The changes are grouped as add-on services, campaigns, other products,
 * subscriptions and bindings, and removed bindings are listed separately as extra charges. One
 * launcher passes a ready validation together with a sales tip. The other passes an end user id
 * and the current and target subscription products, and onCreate then queues a validator operation
 * and renders its result when it arrives. When the validation holds no changes at all, the screen
 * goes straight to confirmation. A RESULT_OK from confirmation is passed back to the caller.
 */
package no.talrimex.faktura.ui.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.data.salestip.SalesTipProductChange;
import no.talrimex.faktura.data.salestip.SalesTipProductChange.PRODUCT_RESULT;
import no.talrimex.faktura.data.salestip.SalesTipProductValidation;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.subscription.SubscriptionAlternativesValidatorOperation;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.salestips.OrderConfirmActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

public class AddonCompareActivity extends BaseActivity {

	/**
	 * Intent extra keys. The sales-tip launcher sets EXTRA_VALIDATION and EXTRA_SALES_TIP, and the
	 * subscription launcher sets the other three.
	 */
	private static final String EXTRA_VALIDATION 					= "validation";
	private static final String EXTRA_SALES_TIP 					= "salesTip";
	private static final String EXTRA_SUBSCRIPTION_PRODUCT 			= "subscriptionProduct";
	private static final String EXTRA_CURRENT_SUBSCRIPTION 			= "currentSubscriptionName";
	private static final String EXTRA_END_USER_ID					= "endUserId";
	/**
	 * Stays null until it is read from the extras or delivered by the validator operation, and
	 * updateViews switches between the progress view and the content on it.
	 */
	protected SalesTipProductValidation		mValidation;
	private SalesTip 						mSalesTip;
	private SubscriptionProduct				mSubscriptionProduct;
	
	private ProgressBar						mProgressBar;
	private Button 							mContinueButton;
	private View							mContentContainer;
	
	// ------------- Extra Charges -----------
	private View							mExtraChargesSection;			
	private LinearLayout					mExtraChargesContainer;
	
	// ------------ Removed Sections ----------
	private View							mRemovedAddonServicesSection;
	private View							mRemovedCampaignsSection;
	private View							mRemovedOtherSection;
	private View							mRemovedSubscriptionSection;
	
	private LinearLayout					mRemovedServiceContainer;
	private LinearLayout					mRemovedCampaignsContainer;
	
	private LinearLayout					mRemovedOtherContainer;
	private LinearLayout					mRemovedSubscriptionContainer;
	
	// ------------ Included Sections ----------
	private View							mIncludedAddonServicesSection;
	private View							mIncludedCampaignsSection;							
	private View							mIncludedOtherSection;							
	private View							mIncludedSubscriptionSection;	
	private View							mIncludedBindingsSection;
	
	private LinearLayout					mIncludedServiceContainer;
	private LinearLayout					mIncludedCampaignsContainer;
	private LinearLayout					mIncludedOtherContainer;
	private LinearLayout					mIncludedSubscriptionContainer;
	private LinearLayout					mIncludedBindingsContainer;
	
	/**
	 * Subscription-change flow. No validation is passed, so onCreate fetches one using the target
	 * product's subscriptionProductId. The current subscription is read back only in
	 * onContinueButtonClicked.
	 */
	public static void startAddonCompareActivityForResult(Activity context, String endUserId, SubscriptionProduct currentSubscription, SubscriptionProduct product, int requestCode) {
		Intent intent = new Intent(context, AddonCompareActivity.class);
		intent.putExtra(EXTRA_END_USER_ID, endUserId);
		intent.putExtra(EXTRA_SUBSCRIPTION_PRODUCT, product);
		intent.putExtra(EXTRA_CURRENT_SUBSCRIPTION, currentSubscription);
		context.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Sales-tip flow. The validation is already known, so onCreate renders at once and queues no
	 * operation.
	 */
	public static void startAddonCompareActivityForResult(Activity context, SalesTipProductValidation validation, SalesTip salesTip, int requestCode) {
		Intent intent = new Intent(context, AddonCompareActivity.class);
		intent.putExtra(EXTRA_VALIDATION, validation);
		intent.putExtra(EXTRA_SALES_TIP, salesTip);
		context.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Only the extras set by the launcher that was used come back non-null, and onCreate and
	 * onContinueButtonClicked tell the two flows apart by that. The end user id and the current
	 * subscription are read from the intent at the point of use instead.
	 */
	private void getExtras() {
		Bundle data = getIntent().getExtras();
		mValidation = (SalesTipProductValidation) data.getSerializable(EXTRA_VALIDATION);
		mSalesTip = (SalesTip) data.getSerializable(EXTRA_SALES_TIP);
		mSubscriptionProduct = (SubscriptionProduct) data.getSerializable(EXTRA_SUBSCRIPTION_PRODUCT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be looked up before updateViews touches them, and the extras must be read
		// before the null check below.
		setContentView(R.layout.activity_compare_addons);
		setupActionBar();
		initViews();
		getExtras();
		
		if (mValidation == null) {
			startSubscriptionAlternativesOperation();
		} else {
			//If operation didn't started, validation object already exists and we can render UI
			updateViews();
		}
	}
	
	private void startSubscriptionAlternativesOperation() {
		Bundle bundle = new Bundle();
		// The target product id is passed to the validator as the "changeId" parameter.
		bundle.putInt("changeId", mSubscriptionProduct.subscriptionProductId);

		SubscriptionAlternativesValidatorOperation operation = new SubscriptionAlternativesValidatorOperation(new Operation.OperationContext(this), getIntent().getStringExtra(EXTRA_END_USER_ID),
				new SimpleOperationListener() {

					@Override
					public void commandCompleted(Operation command) {
						mValidation = ((SubscriptionAlternativesValidatorOperation) command).getResult();
						
						// An empty validation has nothing to compare, so confirmation opens
						// directly; when it returns, onActivityResult closes this pass-through
						// screen.
						if (noChangesToDisplay(mValidation)) {
							onContinueButtonClicked();
						} else {
							updateViews();
						}
					}
			
					@Override
					public void commandFailed(Operation command) {
				        OperationExceptionHandler handler = new OperationExceptionHandler(AddonCompareActivity.this);
				        // With no validation there is nothing to render, so dismissing the error
				        // dialog finishes the activity.
				        handler.handle(command, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								finish();
							}
						});
					}
				}
			, bundle);

		// Runs asynchronously, and its result arrives through the listener above.
		OperationController.getInstance().queueCommand(operation);
	}

	private void initViews() {
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
		
		//Extra charges
		mExtraChargesSection = findViewById(R.id.extra_charges_section);
		
		//Sections
		mRemovedAddonServicesSection 		= findViewById(R.id.removed_addon_services_section);
		mIncludedAddonServicesSection 		= findViewById(R.id.included_addon_services_section);
		mIncludedCampaignsSection			= findViewById(R.id.included_campaign_section);
		mRemovedCampaignsSection			= findViewById(R.id.removed_campaign_section);
		mIncludedOtherSection 				= findViewById(R.id.included_other_section);
		mRemovedOtherSection 				= findViewById(R.id.removed_other_section);
		mIncludedSubscriptionSection		= findViewById(R.id.included_subscription_section);
		mRemovedSubscriptionSection 		= findViewById(R.id.removed_subscription_section);
		mIncludedBindingsSection 			= findViewById(R.id.included_bindings_section);

		mExtraChargesContainer 				= (LinearLayout) findViewById(R.id.extra_charges_container);
		mRemovedServiceContainer 			= (LinearLayout) findViewById(R.id.removed_container);
		mIncludedServiceContainer 			= (LinearLayout) findViewById(R.id.included_container);
		mIncludedCampaignsContainer 		= (LinearLayout) findViewById(R.id.included_campaign_container);
		mRemovedCampaignsContainer 			= (LinearLayout) findViewById(R.id.removed_campaign_container);
		mIncludedOtherContainer 			= (LinearLayout) findViewById(R.id.included_other_container);
		mRemovedOtherContainer 				= (LinearLayout) findViewById(R.id.removed_other_container);
		mIncludedSubscriptionContainer 		= (LinearLayout) findViewById(R.id.included_subscription_container);
		mRemovedSubscriptionContainer 		= (LinearLayout) findViewById(R.id.removed_subscription_container);
		mIncludedBindingsContainer 			= (LinearLayout) findViewById(R.id.included_bindings_container);	
		
		mContinueButton 					= (Button) findViewById(R.id.button_close_retry);
		mContentContainer					= findViewById(R.id.content_container);
	}

	/**
	 * A null validation shows only the progress bar. Otherwise the content and the continue button
	 * are shown. Each container is emptied before it is refilled, so repeated calls do not
	 * duplicate rows.
	 */
	protected void updateViews() {
		if (mValidation == null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mContinueButton.setVisibility(View.GONE);
			mContentContainer.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.GONE);
			mContinueButton.setVisibility(View.VISIBLE);
			mContentContainer.setVisibility(View.VISIBLE);
			mContinueButton.setText(getString(R.string.common_continue));
			mContinueButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onContinueButtonClicked();
				}
			});
			
			mRemovedServiceContainer.removeAllViews();
			// The extra-charges container is not handled by buildSection, so it has to be cleared
			// here.
			mExtraChargesContainer.removeAllViews();
			
			//Fetch extra charges inside bindings
			for(SalesTipProductChange change : mValidation.bindingChanges) {
				// A REMOVED binding appears as an extra charge with its end date and termination
				// cost, and an ADDED binding goes to the bindings section below. For example, one
				// removed and one added binding give one extra-charge row and one included-binding
				// row.
				if (PRODUCT_RESULT.REMOVED.equals(change.result)) {
					mExtraChargesContainer.addView(inflateExtraCharge(change));
				}
			}
			
			// The whole section is hidden when no removed binding was found.
			mExtraChargesSection.setVisibility(mExtraChargesContainer.getChildCount() != 0 ? View.VISIBLE : View.GONE);
			
			//Fill sections
			buildSection(mIncludedAddonServicesSection, mIncludedServiceContainer, PRODUCT_RESULT.ADDED, mValidation.addOnChanges);
			buildSection(mRemovedAddonServicesSection, mRemovedServiceContainer, PRODUCT_RESULT.REMOVED, mValidation.addOnChanges);
			
			buildSection(mIncludedCampaignsSection, mIncludedCampaignsContainer, PRODUCT_RESULT.ADDED, mValidation.campaignChanges);
			buildSection(mRemovedCampaignsSection, mRemovedCampaignsContainer, PRODUCT_RESULT.REMOVED, mValidation.campaignChanges);
			
			buildSection(mIncludedOtherSection, mIncludedOtherContainer, PRODUCT_RESULT.ADDED, mValidation.otherChanges);
			buildSection(mRemovedOtherSection, mRemovedOtherContainer, PRODUCT_RESULT.REMOVED, mValidation.otherChanges);
			
			buildSection(mIncludedSubscriptionSection, mIncludedSubscriptionContainer, PRODUCT_RESULT.ADDED, mValidation.subscriptionChanges);
			buildSection(mRemovedSubscriptionSection, mRemovedSubscriptionContainer, PRODUCT_RESULT.REMOVED, mValidation.subscriptionChanges);
			
			buildSection(mIncludedBindingsSection, mIncludedBindingsContainer, PRODUCT_RESULT.ADDED, mValidation.bindingChanges);
		}
	}
	
	/**
	 * Clears the container, adds one name-only row for each change whose result equals the filter,
	 * and hides the section when no row was added. Because the comparison is filter.equals, a
	 * change with a null result never matches.
	 */
	private void buildSection(View section, LinearLayout container, PRODUCT_RESULT filter, List<SalesTipProductChange> changes) {
		container.removeAllViews();
		for(SalesTipProductChange change : changes) {
			if (filter.equals(change.result)) {
				View view = inflateChange(change);
				container.addView(view);
			}
		}
		section.setVisibility(container.getChildCount() == 0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * When both are set, the sales-tip flow wins. The subscription flow forwards the end user id
	 * and the current subscription straight from the intent. Request code 1 is the code
	 * onActivityResult checks.
	 */
	protected void onContinueButtonClicked() {
		if (mSalesTip != null ) {
			OrderConfirmActivity.startOrderConfirmActivityForResult(this, mValidation, mSalesTip, 1);	
		} else if (mSubscriptionProduct != null) {
			OrderConfirmActivity.startOrderConfirmActivityForResult(this, 
					getIntent().getStringExtra(EXTRA_END_USER_ID),
					(SubscriptionProduct) getIntent().getSerializableExtra(EXTRA_CURRENT_SUBSCRIPTION), 
					mSubscriptionProduct, mValidation, 1);	
		} else {
			// Thrown when neither flow's extras are present.
			throw new IllegalStateException();
		}
	}

	private View inflateChange(SalesTipProductChange change) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_item_compare_addons, null);
		TextView title = (TextView) view.findViewById(R.id.service_name);
		title.setText(change.productName);
		return view;
	}
	
	/**
	 * Builds a row holding the product name, a description formatted with the change's end date,
	 * and the termination cost formatted by UiHelper.
	 */
	private View inflateExtraCharge(SalesTipProductChange change) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_item_extra_charges, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(change.productName);
		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(getString(R.string.change_subscription_addon_services_extra_charge_description, change.endDate));
		TextView price = (TextView) view.findViewById(R.id.price);
		price.setText(UiHelper.NumberFormat.formatPrice(change.terminationCost));
		return view;
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		ActionBarStyler.setCustomTitle(actionBar, getString(R.string.change_subscription_addon_services_screen_title));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Pass a confirmed order result back to the parent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed order closes this screen with RESULT_OK. Otherwise the screen stays open so
		// the changes can be reviewed again, unless there were none to show.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if (noChangesToDisplay(mValidation)) {
				finish();
			}
		} else if (noChangesToDisplay(mValidation)) {
			finish();
		}
	}
	
	/**
	 * True only when all five change lists are empty. The validation and its lists are
	 * dereferenced without a null check.
	 */
	public static boolean noChangesToDisplay(SalesTipProductValidation validation) {
		return validation.addOnChanges.size() == 0
				&& validation.bindingChanges.size() == 0
				&& validation.campaignChanges.size() == 0
				&& validation.otherChanges.size() == 0
				&& validation.subscriptionChanges.size() == 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tracking state that is sent depends on whether this is the subscription flow or the
		// sales-tip flow.
		if(mSalesTip == null){
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_change_subscription_addon_changes).build().send();	
		} else {
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_tip_addon_changes).build().send();	
		}
	}
}
