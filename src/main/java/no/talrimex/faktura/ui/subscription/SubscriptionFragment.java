/*
 * Shows a subscription's usage screen, with its billing period, amount, usage components and a
 * large data usage view, plus a sales tip carousel and a retention tip. Each load goes through
 * MainUsageDataManager into mOnUsageDataListener, which renders the result. A load from the cache
 * is followed by one load from the server. The fields mDataSource, mSubscriptionType,
 * mSubscription and isDataLoaded are shared by the lifecycle methods, the payer buttons, the
 * refresh listener and the load callbacks. The host activity must be a BaseActivity that
 * implements SubscriptionInterface, and initViews must run before any load because the callbacks
 * use the views it assigns.
 */
package no.talrimex.faktura.ui.subscription;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.bl.usage.DataUsageManager;
import no.talrimex.faktura.bl.usage.MainUsageDataManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.mobileproduct.OffersDataBoostersOperation;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.ui.ErrorHeaderProvider;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.common.NorSentioFragment;
import no.talrimex.faktura.ui.component.viewpagerindicator.CirclePageIndicator;
import no.talrimex.faktura.ui.products.DataProductGridActivity;
import no.talrimex.faktura.ui.roaming.RoamingActivity;
import no.talrimex.faktura.ui.salestips.SalesTipAdapter;
import no.talrimex.faktura.ui.salestips.SalesTipInflater;
import no.talrimex.faktura.ui.usage.DataUsageDetailsActivity;
import no.talrimex.faktura.ui.usage.UsageUiHelper;
import no.talrimex.faktura.ui.view.CircleImageView;
import no.talrimex.faktura.ui.view.salestip.RetentionTipView;
import no.talrimex.faktura.ui.view.usage.BigDataUsageView;
import no.talrimex.faktura.util.DateRangeFormatter;
import no.talrimex.faktura.widget.WidgetService;

public class SubscriptionFragment extends NorSentioFragment {
	/**
	 * Active products from the last successful load, with duplicates removed before use.
	 */
	private List<Product> mActiveProducts;
	private TextView mMonthlyFeeTextView;

	private LinearLayout mAllComponentsContainer;
	private BigDataUsageView mBigDataUsageView;

	private ViewGroup mErrorHeader;

	private TextView mTimePeriodTextView;

	public interface SubscriptionInterface {
		void onSubscriptionFragmentAttached();

		void onHomeFromSubscription();
	}

	private TextView mUsageTextView;

	private ProgressBar mProgressBar;
	private LinearLayout mComponentsContainer;
	/**
	 * Result of the last successful load. It is null until the first OnSuccess, which is why
	 * OnError checks it before reading hasSplitUsage.
	 */
	private SubscriptionModel mSubscription;

	private Unbilled mNationalUnbilled;

	private LinearLayout mDataUsageComponentsContainer;

	/**
	 * Source for the next load. It starts at CACHE and becomes SERVER after a cached success. The
	 * payer selectors reset it to CACHE, and pull-to-refresh picks it by connectivity.
	 */
	private DataSource mDataSource = DataSource.CACHE;
	/**
	 * Controls whether the first menu item is visible. It is set true on the first successful load
	 * and is never reset here.
	 */
	private boolean isDataLoaded = false;

	private RadioButton mSubscriptionPayerPrivateButton;
	private RadioButton mSubscriptionPayerBusinessButton;
	private LinearLayout mSubscriptionPayerPrivateLine;
	private LinearLayout mSubscriptionPayerBusinessLine;
	private RelativeLayout mSubscriptionTypeSwitcherLayout;
	/**
	 * Null until a payer button selects a type, and passed to the data manager unchanged.
	 */
	private UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE mSubscriptionType;
	private LinearLayout mTipsContainer;
	private LinearLayout mRetentionTipContainer;

	/**
	 * Becomes true once a NORMAL-type load succeeds for a split-usage subscription. OnError uses
	 * it to decide whether to fall back to the private view.
	 */
	private boolean mBusinessSubscriptionParsed = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private View mCampaignSection;

	@Override
	public void onAttach(Activity activity) {
		// The host is checked before super is called, so a wrong host fails at attach time. Later
		// casts in getSubscriptionInterface and showCustomTitle rely on these checks.
		if (!(activity instanceof BaseActivity))
			throw new IllegalStateException("Host Activity must be a subclass of " + BaseActivity.class.toString());
		if (!(activity instanceof SubscriptionInterface))
			throw new IllegalStateException(
					"Host Activity must implement " + SubscriptionInterface.class.toString());
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		super.onAttach(activity);
	}

	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host is notified after super, once its own creation has finished.
		getSubscriptionInterface().onSubscriptionFragmentAttached();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_subscription, null);
		// Must run before the refresh listener and the first load, because both use fields
		// assigned here.
		initViews(layout);

		setOnRefreshListener();

		mProgressBar.setVisibility(View.VISIBLE);
		// Begins with cached data. OnSuccess then starts the follow-up server load.
		startLoading(mDataSource);

		// When roaming and location use is allowed, the roaming screen opens on top each time this
		// view is created.
		if(LocationManager.getInstance().isOnRoaming(getActivity()) && LocationManager.getInstance().isLocationUsageAllowed()){
			Intent abroadIntent = new Intent(getActivity(), RoamingActivity.class);
			startActivity(abroadIntent);
		}

		return layout;
	}

	public void onResume() {
		super.onResume();

		// If the cache has been marked older, data is reloaded from the server with the refresh
		// spinner showing.
		if (AppUtil.isCacheMadeOlder(this)) {
			mDataSource = DataSource.SERVER;
			mSwipeRefreshLayout.setRefreshing(true);
			startLoading(mDataSource);
		}
		// Tips are requested again on every resume, not only on the first one.
		showTips();

        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_subscription).build().send();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.menu_subscription, menu);
		// Item 0 stays hidden until data has loaded. supportInvalidateOptionsMenu in OnSuccess
		// re-runs this method so the item appears.
		menu.getItem(0).setVisible(isDataLoaded);
	}

	/**
	 * Sends two independent requests. The carousel replaces the contents of the tips container,
	 * and the retention tip is inserted at index 0 of its own container.
	 */
	private void showTips() {
		SalesTipManager.getInstance().getCarouselWithTipsForSubscription(
				SalesTip.PAGE_NAME.SUBSCRIPTION, new Operation.OperationContext(getActivity(), this),
				new SalesTipManager.SalesTipListLoadListener() {

					@Override
					public void onSuccess(final List<SalesTip> salesTips) {

						final View layout = SalesTipInflater.inflateCarouselForSubscription(getActivity(),
								getChildFragmentManager(), salesTips);
						final ViewPager viewPager = (ViewPager) layout.findViewById(R.id.pager);
						if (viewPager != null) {
							// Only the page shown first is tracked here, and only while the
							// fragment is visible. The count check keeps the list lookup off an
							// empty adapter.
							if (viewPager.getAdapter().getCount() > 0 && isVisible())
								SalesTipTrackingService.startTipTracking(getActivity(),
										((SalesTipAdapter) viewPager.getAdapter()).mTips.get(viewPager
												.getCurrentItem()), SalesTipTrackingService.TrackType.PRESENTED);

							CirclePageIndicator pageIndicator = (CirclePageIndicator) layout
									.findViewById(R.id.pageIndicator);
							// Later pages are tracked as they are selected, again only while the
							// fragment is visible.
							pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								}

								@Override
								public void onPageSelected(int position) {
									if (isVisible())
										SalesTipTrackingService.startTipTracking(getActivity(),
												((SalesTipAdapter) viewPager.getAdapter()).mTips.get(position),
												SalesTipTrackingService.TrackType.PRESENTED);
								}

								@Override
								public void onPageScrollStateChanged(int state) {
								}
							});
						}

						// The container is cleared before adding, so repeated calls replace the
						// carousel instead of stacking copies.
						mTipsContainer.removeAllViews();
						mTipsContainer.addView(layout);
					}

					@Override
					public void onFailed(Operation command) {
						// On failure the carousel area is left empty.
						mTipsContainer.removeAllViews();
					}
				});

		SalesTipManager.getInstance().getRetentionTip(SalesTip.PAGE_NAME.SUBSCRIPTION, new Operation.OperationContext(getActivity(), this),
				new SalesTipManager.SalesTipLoadListener() {
					@Override
					public void onSuccess(SalesTip salesTip) {
						// The previous retention tip is removed so a refresh replaces it.
						mRetentionTipContainer.removeAllViews();
						final RetentionTipView tipView = new RetentionTipView(getActivity());
						tipView.setTip(salesTip, SalesTipAdapter.STYLE.WHITE);
						SalesTipTrackingService.startTipTracking(getActivity(), salesTip,
								SalesTipTrackingService.TrackType.PRESENTED);
						mRetentionTipContainer.addView(tipView,0);
				}

					// On failure, any retention tip shown earlier stays in place.
					@Override
					public void onFailed(Operation failedOperation) {
				}
		});

	}

	/**
	 * The selection changes only when the clicked button ends up checked. A load starts in every
	 * case, from the cache after a selection (both selectors reset mDataSource) or from the
	 * current source otherwise.
	 */
	public void onPayerRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();
		switch (view.getId()) {
			case R.id.subscription_payer_private_button:
				if (checked)
					selectPrivateSubscription();
				break;
			case R.id.subscription_payer_business_button:
				if (checked)
					selectBusinessSubscription();
				break;
			default:
				break;
		}
		startLoading(mDataSource);
	}

	/**
	 * The unselected keyline uses INVISIBLE rather than GONE, so the layout keeps its space. White
	 * text marks the chosen button. Resetting to CACHE makes the next load show cached data first
	 * and then refresh from the server.
	 */
	private void selectPrivateSubscription() {
		mSubscriptionType = UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE;
		mSubscriptionPayerPrivateLine.setVisibility(View.VISIBLE);
		mSubscriptionPayerBusinessLine.setVisibility(View.INVISIBLE);
		mSubscriptionPayerPrivateButton.setTextColor(getResources().getColor(R.color.white));
		mSubscriptionPayerBusinessButton.setTextColor(getResources().getColor(R.color.text_dark));
		mDataSource = DataSource.CACHE;
	}

	private void selectBusinessSubscription() {
		// The business choice maps to the NORMAL payer type.
		mSubscriptionType = UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.NORMAL;
		mSubscriptionPayerPrivateLine.setVisibility(View.INVISIBLE);
		mSubscriptionPayerBusinessLine.setVisibility(View.VISIBLE);
		mSubscriptionPayerPrivateButton.setTextColor(getResources().getColor(R.color.text_dark));
		mSubscriptionPayerBusinessButton.setTextColor(getResources().getColor(R.color.white));
		mDataSource = DataSource.CACHE;
	}

	/**
	 * A new manager is created for each load, and every result arrives at mOnUsageDataListener.
	 */
	private void startLoading(DataSource dataSource) {
		MainUsageDataManager dataManager = new MainUsageDataManager(new Operation.OperationContext(getActivity(), this));
		dataManager.execute(dataSource, null, mSubscriptionType, mOnUsageDataListener);
	}

	private void initViews(View layout) {
		mComponentsContainer = (LinearLayout) layout.findViewById(R.id.componentsContainer);

		mDataUsageComponentsContainer = (LinearLayout) layout.findViewById(R.id.dataUsageComponentsContainer);
		mAllComponentsContainer = (LinearLayout) layout.findViewById(R.id.allComponentsContainer);
		mRetentionTipContainer = (LinearLayout) layout.findViewById(R.id.retentionTipContainer);
		mTipsContainer = (LinearLayout) layout.findViewById(R.id.tipsContainer);
		mTimePeriodTextView = (TextView) layout.findViewById(R.id.timePeriodTextView);
		mUsageTextView = (TextView) layout.findViewById(R.id.usageTextView);

		// Tapping the header opens the price explainer screen.
		View header = layout.findViewById(R.id.header);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PriceExplainerActivity.startPriceExplainerActivity(getActivity());
			}
		});

		mMonthlyFeeTextView = (TextView) layout.findViewById(R.id.monthlyFeeTextView);

		mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.subscription_ScrollView);

		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
		// The spinner is tinted white for the first load. OnSuccess changes the tint to
		// text_light.
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
				PorterDuff.Mode.SRC_IN);
		mErrorHeader = (ViewGroup)layout.findViewById(R.id.subscription_header_error);
		mSubscriptionTypeSwitcherLayout = (RelativeLayout) layout.findViewById(R.id.subscription_type_chooser_layout);
		
		// All components stay hidden until the first successful load makes them visible.
		mAllComponentsContainer.setVisibility(View.INVISIBLE);

		mSubscriptionPayerPrivateButton = (RadioButton) layout.findViewById(R.id.subscription_payer_private_button);
		mSubscriptionPayerBusinessButton = (RadioButton) layout.findViewById(R.id.subscription_payer_business_button);
		mSubscriptionPayerPrivateLine = (LinearLayout) layout.findViewById(R.id.subscription_payer_private_keyline);
		mSubscriptionPayerBusinessLine = (LinearLayout) layout.findViewById(R.id.subscription_payer_business_keyline);
		mSubscriptionPayerPrivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayerRadioButtonClicked(v);
			}
		});
		mSubscriptionPayerBusinessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayerRadioButtonClicked(v);
			}
		});
		
		mCampaignSection = layout.findViewById(R.id.campaign_section);
		setCampaignSection(mCampaignSection);
		setDefaultCampaignSectionListener();
	}

	/**
	 * OnStart disables both payer buttons so the user cannot switch type while a load runs.
	 * OnSuccess, OnError and OnCancelled each enable them again.
	 */
	MainUsageDataManager.OnMainUsageDataListener mOnUsageDataListener = new MainUsageDataManager.OnMainUsageDataListener() {
		@Override
		public void OnStart() {
			mSubscriptionPayerPrivateButton.setEnabled(false);
			mSubscriptionPayerBusinessButton.setEnabled(false);
			
			hideError();
		}

		@Override
		public void OnSuccess(SubscriptionModel subscription, Unbilled nationalUnbilled, Unbilled roamingUnbilled,
				Unbilled nonAggregatedAllUnbilled, List<Product> activeProducts, IncludedQuota_v2 includedBandWidth) {

			// A widget refresh for this subscription's number is requested on every successful
			// load, whether the data came from the cache or the server.
			WidgetService.startWidgetUpdate(TelenorApplication.getContext(), subscription.msisdn);

			mSubscription = subscription;
			mNationalUnbilled = nationalUnbilled;
			mActiveProducts = ProductUtils.removeDuplicatedProducts(activeProducts);

			showCustomTitle();
			showHeader();

			// The payer chooser is shown only for split-usage subscriptions, and nothing here
			// hides it again.
			if (mSubscription.hasSplitUsage) {
				if (mSubscriptionType == UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.NORMAL)
					mBusinessSubscriptionParsed = true;
				showPrivateOrBusinessChooser();
			}

			UsageUiHelper.displayUsageComponents(getActivity(), mComponentsContainer, mNationalUnbilled, roamingUnbilled,
					nonAggregatedAllUnbilled, mSubscription, mActiveProducts, false);

			mAllComponentsContainer.setVisibility(View.VISIBLE);

			// This may return null. The big view is set up only when it is non-null, but
			// changeViewInParent is called in both cases.
			mBigDataUsageView = UsageUiHelper.createDataUsageComponents(getActivity(), mSubscription,
					mNationalUnbilled, includedBandWidth, false);
			if (mBigDataUsageView != null) {

				// The circle uses the larger of 200dp and a third of the screen width. For
				// example, 200dp at density 2 is 400px, a third of 1080px is 360px, so the circle
				// is 400px.
				mBigDataUsageView.setCircleSize(Math.max(
						UiHelper.dpToPixel(getActivity(), 200.0F),UiHelper.getThirdScreenWidth(getActivity())));

				mBigDataUsageView.setBuyButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The product grid is started for a result with request code 12.
						// onActivityResult in this fragment only passes the result to super.
						DataProductGridActivity.startProductGridActivityForResult(SubscriptionFragment.this,
								12,
								LocationManager.getInstance().getMccCode(getActivity()), false,
								Action.SALES_LOCATION.SUBSCRIPTION_SCREEN_TOP,
								Action.SALES_TYPE.NOTIFICATION);
					}
				});

				mBigDataUsageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataUsageDetailsActivity.startDataUsageDetailsActivity(v.getContext(),
								mSubscription.msisdn, mSubscriptionType, false);
					}
				});

				// The status is computed from the national unbilled counters and decides both the
				// button text and whether booster offers are fetched.
				DataUsageManager.DataUsageStatus dataUsageState = DataUsageManager.getInstance().getDataUsageStatus(mSubscription, mNationalUnbilled.counters);
				mBigDataUsageView.setBuyButtonText(SubscriptionUIHelper.getBuyMoreDataButtonText(getActivity(), dataUsageState));

				final boolean shouldAdviceBoosters = DataUsageManager.getInstance().showBuyButtonAt(dataUsageState);

                // When boosters are advised, the booster request decides later whether the button
                // is visible. Otherwise the button is hidden now.
                if (shouldAdviceBoosters) {
                    startOffersDataBoosterOperation();
                } else mBigDataUsageView.setBuyButtonVisible(false);

            }

			UsageUiHelper.changeViewInParent(mDataUsageComponentsContainer, mBigDataUsageView);

			isDataLoaded = true;
			// Rebuilds the options menu so onCreateOptionsMenu shows item 0 now that data has
			// loaded.
			getActivity().supportInvalidateOptionsMenu();

			mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light),
					PorterDuff.Mode.SRC_IN);
			mProgressBar.setVisibility(View.GONE);

			mSubscriptionPayerPrivateButton.setEnabled(true);
			mSubscriptionPayerBusinessButton.setEnabled(true);

			// Cached data is shown first, then refreshed from the server
			if (mDataSource.equals(DataSource.CACHE)) {
				mDataSource = DataSource.SERVER;
				startLoading(mDataSource);
				mSwipeRefreshLayout.setRefreshing(true);
			} else {
				// After a server load the refresh indicator stops, so each cached success leads to
				// exactly one server load.
				mSwipeRefreshLayout.setRefreshing(false);
			}

		}

		@Override
		public void OnError(Operation failedOperation) {
			// displayError also hides the progress bar and stops the refresh indicator, so no
			// separate cleanup is needed here.
			displayError(failedOperation.getOperationException());

			mSubscriptionPayerPrivateButton.setEnabled(true);
			mSubscriptionPayerBusinessButton.setEnabled(true);

			// If the business view of a split-usage subscription was requested but has never
			// loaded, the chooser reverts to private and mDataSource becomes CACHE. No new load is
			// started here.
			if (mSubscription != null
					&& mSubscription.hasSplitUsage
					&& mSubscriptionType == UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.NORMAL
					&& !mBusinessSubscriptionParsed) selectPrivateSubscription();

		}

		@Override
		public void OnCancelled() {
			// Cancellation hides the progress bar but leaves the swipe refresh indicator
			// unchanged.
			mProgressBar.setVisibility(View.GONE);
			mSubscriptionPayerPrivateButton.setEnabled(true);
			mSubscriptionPayerBusinessButton.setEnabled(true);
		}
	};

	private void showCustomTitle() {
		// The cast holds because onAttach rejects any host that is not a BaseActivity.
		ActionBar bar = ((BaseActivity)getActivity()).getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);

		bar.setCustomView(R.layout.actionbar_subscription_header);
		// Gives the custom header view full toolbar width and wrapped height.
		bar.getCustomView().findViewById(R.id.actionbar_subscription_header).setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
		bar.getCustomView().invalidate();

		TextView name = (TextView) bar.getCustomView().findViewById(R.id.subscription_header_name);
		TextView phoneNumber = (TextView) bar.getCustomView().findViewById(R.id.subscription_header_phonenumber);
		CircleImageView thumbnail = (CircleImageView) bar.getCustomView().findViewById(R.id.subscription_header_image);
		// The name, display number and photo shown in the toolbar all come from the contact
		// matched to the current subscription.
		SubscriptionContact contact = ContactManager.getInstance().getContactFromSubscription(mSubscription);

        name.setText(contact.getName());
        phoneNumber.setText(contact.getDisplayPhoneNumber());

        Bitmap image = contact.getPhotoThumbnail(getActivity());
        thumbnail.setImageBitmap(image);
        thumbnail.setBorderWidthInDp(0);
        thumbnail.setBorderColor(getResources().getColor(R.color.text_light));
	}

	/**
	 * Home is handed to the host activity. The detail item reads mSubscription, and that item is
	 * visible only after a load has set it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == android.R.id.home) {
			getSubscriptionInterface().onHomeFromSubscription();
		} else if (item.getItemId() == R.id.subscription_detail) {
			SubscriptionDetailActivity.startSubscriptionDetailActivity(getActivity(), mSubscription.msisdn);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private SubscriptionInterface getSubscriptionInterface() {
		return ((SubscriptionInterface) getActivity());
	}

	private void showHeader() {
		// The billing period is formatted with the year, full month names and capitalization. For
		// prepaid subscriptions it is then overwritten with a balance label.
		mTimePeriodTextView.setText(new DateRangeFormatter.Builder().setIncludeYear(true).setShortMonthNames(false)
				.setCapitalize(true).build().format(mNationalUnbilled.fromDate, mNationalUnbilled.toDate));

		if (!mSubscription.isPrepaid) {
			mMonthlyFeeTextView.setText(R.string.main_usage_monthly_fee_included);
			mMonthlyFeeTextView.setVisibility(View.VISIBLE);
		} else {
			mMonthlyFeeTextView.setText(R.string.main_usage_price_info);
			mMonthlyFeeTextView.setVisibility(View.VISIBLE);
			mTimePeriodTextView.setText(R.string.main_usage_screen_balance);
		}
		// The national unbilled amount is shown as a formatted price for both prepaid and postpaid
		// subscriptions.
		mUsageTextView.setText(UiHelper.NumberFormat.formatPrice(mNationalUnbilled.amount));
	}

	private void showPrivateOrBusinessChooser() {
		mSubscriptionTypeSwitcherLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * A pull marks the cache older and stores the cache state for this fragment. When online it
	 * loads from the server and clears the contact cache, and when offline it reloads from the
	 * cache. Tips are requested again either way.
	 */
	private void setOnRefreshListener() {
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				AppUtil.makeCurrentCacheOlder();
				AppUtil.setStoredCacheState(SubscriptionFragment.this);
				if (AppUtil.isOnline()) {
					mDataSource = DataSource.SERVER;
					ContactManager.getInstance().clearCache();
				} else {
					mDataSource = DataSource.CACHE;
				}
				startLoading(mDataSource);
				showTips();
			}


		});
	}

	/**
	 * The error header is hidden and emptied at the start of every load.
	 */
	private void hideError() {
		mErrorHeader.setVisibility(View.GONE);
		mErrorHeader.removeAllViews();
	}
	
	private void displayError(Exception exception) {
		
		mProgressBar.setVisibility(View.INVISIBLE);
		mSwipeRefreshLayout.setRefreshing(false);
		mErrorHeader.removeAllViews();
		// The previous error view is removed first, so only the latest error's header is shown.
		mErrorHeader.addView(ErrorHeaderProvider.createFromException(getActivity(), exception).getErrorHeaderView());
		mErrorHeader.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Queues a booster-offers request. On success the buy button is shown only if at least one
	 * product was collected, and the comparison skips the setter when visibility would not change.
	 * On failure the button keeps its current state.
	 */
	private void startOffersDataBoosterOperation() {
		Operation.OperationContext ctx = new Operation.OperationContext(getActivity(), this);

		OffersDataBoostersOperation op = new OffersDataBoostersOperation(ctx, null, false, null, new SimpleOperationListener() {
			@Override
			public void commandCompleted(Operation command) {
				List<ProductFamily> result = ((OffersDataBoostersOperation) command).getResponse();
				List<Product> products = ProductUtils.collectProducts(result);


				if (mBigDataUsageView.isBuyButtonVisible() != (products.size() != 0)) {
					mBigDataUsageView.setBuyButtonVisible(products.size() != 0);
				}

			}

			@Override
			public void commandFailed(Operation command) {
			}
		});

		OperationController.getInstance().queueCommand(op);
	}

	/**
	 * Only passes the result on to the superclass.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
