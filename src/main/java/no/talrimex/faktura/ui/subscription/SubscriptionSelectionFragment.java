/*
 * Shows the user's subscriptions as a list of contacts and lets the user pick one, log out, open a
 * sign-up link or refresh. A list request is queued on OperationController, and its listener sorts
 * the result and starts a background contact lookup. The lookup's result is stored in the static
 * mContacts and mSubscriptions, which the code reads at the same positions, and then goes through
 * handleContactsResult to fill the adapter. Scroll events then queue per-row unbilled or prepaid
 * balance and counter operations. Their listeners store each result or Exception in per-contact
 * maps and redraw the rows. The host activity must be both a BaseActivity and a
 * SubscriptionSelectionInterface.
 */
package no.talrimex.faktura.ui.subscription;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.subscription.SubscriptionUtils;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.bl.usage.DataUsageManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.SubscriptionType;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.LogoutOperation;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.operation.mobileusage.CountersOperation_v2;
import no.talrimex.faktura.operation.mobileusage.PrepaidBalanceOperation_v2;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.ui.BOAdapter;
import no.talrimex.faktura.ui.ErrorHeaderProvider;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.common.NorSentioFragment;
import no.talrimex.faktura.ui.component.viewpagerindicator.CirclePageIndicator;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.products.DataProductGridActivity;
import no.talrimex.faktura.ui.salestips.SalesTipAdapter;
import no.talrimex.faktura.ui.salestips.SalesTipInflater;
import no.talrimex.faktura.ui.view.CircleImageView;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.TelenorUtil;
import no.talrimex.faktura.util.logging.Log;

/**
 * Subscription Selection fragment
 */
public class SubscriptionSelectionFragment extends NorSentioFragment {

	/**
	 * Shared by the prepaid balance and unbilled operations, whose results both go through
	 * handleUnbilledOperationResult. It is created in setViewListeners, so it exists only after
	 * onCreateView has run.
	 */
	private IOperationListener mUnbilledListener;
	/**
	 * Per contact, null means not loaded yet and the row shows a spinner, an Unbilled shows the
	 * amount, and an Exception shows the error icon. Any other non-Exception value is drawn the
	 * same way as null.
	 */
	private HashMap<SubscriptionContact, Object> mSubscriptionContactUnbilledAmountStates;
	/**
	 * Uses the same scheme for data counters: null or an Exception means the next idle scroll
	 * queues a fetch, and a List<Counter_v2> feeds displayAdvice.
	 */
	private HashMap<SubscriptionContact, Object> mSubscriptionCounters;
	/**
	 * Completion, failure and cancellation all end in logoutLocally, so the user reaches the login
	 * screen even when the server logout does not succeed.
	 */
	private IOperationListener mLogoutListener = new SimpleOperationListener() {

		@Override
		public void commandStarted(Operation command) {
			showProgress();
		}

		@Override
		public void commandCompleted(Operation command) {
			logoutLocally();
		}

		@Override
		public void commandFailed(Operation command) {
			logoutLocally();
		}

		@Override
		public void commandCancelled(Operation command) {
			logoutLocally();
		}
	};
	/**
	 * Assigned in createMobilSubscriptionListener during onCreateView, so
	 * startMobileSubscriptionOperation needs the view to have been created first.
	 */
	private IOperationListener mMobileSubscriptionListener;
	private Button mLogoutButton;
	private Button mRequestButton;
	private ListView mContactsListView;
	private View mNoItemsContainer;
	private LinearLayout mErrorHeaderContainer;
	private ProgressBar mProgress;
	/**
	 * Kept so that startContactFetcherTask can tell whether a lookup is still running and skip
	 * starting another.
	 */
	private ContactsInSubscriptionsFetcherUiTask mContactFetcherTask;
	private BOAdapter<SubscriptionContact> mContactAdapter;
	private View mRootView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Records the source the last list request really used. handleContactsResult compares it with
	 * SERVER to decide whether a server reload is still due.
	 */
	private DataSource mSubscriptionDataSource = DataSource.CACHE;
	/**
	 * Source for the per-row unbilled, balance and counter operations. It is FRESH_CACHE after an
	 * online refresh or resume and CACHE when offline.
	 */
	private DataSource mLazyLoadingDataSource = DataSource.CACHE;
	private View mCampaignSection;
	private LinearLayout mTipsContainer;

	/**
	 * Callbacks the host activity must provide; onAttach rejects a host that lacks them.
	 */
	public interface SubscriptionSelectionInterface {

		public void onSubscriptionSelected(SubscriptionContact subscriptionContact);

		public void onSubscriptionListLoaded();

		public void onSubscriptionSelectionFragmentAttached();

	}

	/**
	 * Maps a prefixless msisdn to its contact, so the results of unbilled and balance operations,
	 * which are built from that msisdn, can be matched back to their row. It is rebuilt whenever
	 * mContacts is replaced.
	 */
	private HashMap<String, SubscriptionContact> mMsisdnSubscriptionContact;
	/**
	 * Static, so a loaded list outlives this fragment instance and onResume can reuse it instead
	 * of reloading. Item clicks read mContacts and mSubscriptions at the same position, so both
	 * lists must keep the same order.
	 */
	public static List<SubscriptionContact> mContacts;
	public static List<SubscriptionModel> mSubscriptions;
	/**
	 * When true, determineDataSourceAndStartOperations takes the online branch even without a
	 * connection, and then clears the flag.
	 */
	public static boolean mReloadRequested;

	@Override
	public void onAttach(Activity activity) {

		// Both checks run before super.onAttach, so a wrong host fails at attach time; later code
		// casts getActivity() to each of these types.
		if (!(activity instanceof BaseActivity)) {
			throw new IllegalStateException("Host Activity must implement " + BaseActivity.class.toString());
		}

		if (!(activity instanceof SubscriptionSelectionInterface)) {
			throw new IllegalStateException("Host Activity must implement " + SubscriptionSelectionInterface.class.toString());
		}

		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host is told about the attach only once its activity has been created.
		getSubscriptionSelectionInterface().onSubscriptionSelectionFragmentAttached();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance, so the stored results survive onCreateView running
		// again for a new view.
		mSubscriptionContactUnbilledAmountStates = new HashMap<>();
		mSubscriptionCounters = new HashMap<>();

		// The counters listener is built here, while the other operation listeners are built in
		// onCreateView through setViewListeners.
		createCountersOperationListener();
	}

	/**
	 * While true, the next onScroll that has visible rows queues data for those rows once and
	 * clears the flag. showContacts sets it again for each new adapter.
	 */
	private boolean mReloadUnbilledAmounts = true;

	/**
	 * Reset in onResume, so sendTrackingIfNeeded reports at most once per resume.
	 */
	private boolean mTrackingAlreadySent = false;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Inflated without a parent, so the root view takes no layout params from the container.
		mRootView = inflater.inflate(R.layout.fragment_subscription_selection, null);

		ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), getString(R.string.subscription_list_screen_title).toUpperCase());

		initViews();
		setViewListeners();

		// The footer holds the sales tip carousel below all contacts. Because of it, list
		// positions can run one past the last contact index, which the position checks elsewhere
		// account for.
		mTipsContainer = new LinearLayout(getActivity());
		mContactsListView.addFooterView(mTipsContainer);

		return mRootView;
	}

	private void initViews() {

		mRequestButton = (Button) mRootView.findViewById(R.id.requestButton);
		mLogoutButton = (Button) mRootView.findViewById(R.id.logoutButton);
		mContactsListView = (ListView) mRootView.findViewById(R.id.subscription_selection_list);
		mProgress = (ProgressBar) mRootView.findViewById(R.id.subscription_progress);
		// Tints the full-screen spinner white.
		mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		mNoItemsContainer = mRootView.findViewById(R.id.noItemsContainer);
		mErrorHeaderContainer = (LinearLayout) mRootView.findViewById(R.id.subscription_selection_header_error);
		mNoItemsContainer.setVisibility(View.INVISIBLE);
		mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
		mCampaignSection = mRootView.findViewById(R.id.campaign_section);
		setCampaignSection(mCampaignSection);
	}

	/**
	 * Asks SalesTipManager for tips for the subscription list page. On success the footer's
	 * content is replaced by a carousel, and the tip on the current page plus each later selected
	 * page is reported as presented. On failure the footer is emptied. Called on each resume and
	 * on each refresh.
	 */
	private void showTips() {

		SalesTipManager.getInstance()
				.getCarouselWithTips(SalesTip.PAGE_NAME.SUBSCRIPTION_LIST, new Operation.OperationContext(getActivity(), this),
						new SalesTipManager.SalesTipListLoadListener() {
					@Override
					public void onSuccess(List<SalesTip> salesTips) {
						// Cleared first so that repeated calls replace the carousel instead of
						// stacking copies.
						mTipsContainer.removeAllViews();
						View layout = SalesTipInflater.inflateCarousel(getActivity(), getChildFragmentManager(), salesTips);
						mTipsContainer.addView(layout);
						final ViewPager mViewPager = (ViewPager) layout.findViewById(R.id.pager);

						if (mViewPager != null) {
							// Tracking needs a tip at the current index, so nothing is reported
							// when the pager has no pages.
							if (mViewPager.getAdapter().getCount() > 0) {
								SalesTipTrackingService.startTipTracking(getActivity(), ((SalesTipAdapter) (mViewPager.getAdapter())).mTips.get(mViewPager
										.getCurrentItem()), SalesTipTrackingService.TrackType.PRESENTED);
							}

							CirclePageIndicator pageIndicator = (CirclePageIndicator) layout.findViewById(R.id.pageIndicator);
							// Page changes are observed through the indicator's listener; each
							// newly selected position's tip is reported as presented.
							pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

								}

								@Override
								public void onPageSelected(int position) {
									SalesTipTrackingService.startTipTracking(getActivity(), ((SalesTipAdapter) (mViewPager.getAdapter())).mTips.get(position),
											SalesTipTrackingService.TrackType.PRESENTED);
								}

								@Override
								public void onPageScrollStateChanged(int state) {

								}
							});
						}
					}

					@Override
					public void onFailed(Operation failedOperation) {
						mTipsContainer.removeAllViews();
					}
				});
	}

	/**
	 * Set listeners on buttons.
	 */
	private void setViewListeners() {

		// Must run before onResume starts any operation, because the list and unbilled listeners
		// are created here.
		setOnRefreshListener();
		setListViewOnScrollListener();
		setSubscriptionSelectionListener();
		setRequestSubscriptionListener();
		setLogoutListener();
		createMobilSubscriptionListener();
		createUnbilledListener();
		setDefaultCampaignSectionListener();
	}

	private void setOnRefreshListener() {
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onRefreshSubscriptionList();
			}
		});
	}

	/**
	 * Handles pull to refresh: it ages the cache, drops cached contacts and reloads the list,
	 * asking for CACHE first. Example: online with a cache, the cached list shows, then
	 * handleContactsResult sees the source is not SERVER and queues a SERVER reload. Rows use
	 * FRESH_CACHE when online and CACHE when offline.
	 */
	private void onRefreshSubscriptionList() {
		AppUtil.makeCurrentCacheOlder();
		AppUtil.setStoredCacheState(this);
		if (AppUtil.isOnline()) {
			mLazyLoadingDataSource = DataSource.FRESH_CACHE;
		} else {
			mLazyLoadingDataSource = DataSource.CACHE;
		}
		ContactManager.getInstance().clearCache();
		refreshAndClearInMemoryCache(DataSource.CACHE);
		showTips();
	}

	/**
	 * Clears the unbilled states and redraws, so visible rows fall back to spinners; counter
	 * results are kept. It then cancels every queued and running operation and queues a new list
	 * request.
	 */
	private void refreshAndClearInMemoryCache(DataSource dataSource) {
		if (mContactAdapter != null) {
			mSubscriptionContactUnbilledAmountStates.clear();
			mContactAdapter.notifyDataSetChanged();
		}
		// Running operations are cancelled too, so results for the old list cannot arrive after
		// the reload has started.
		OperationController.getInstance().cancelAllOperation(OperationController.OperationCancelMode.INCLUDE_RUNNING_OPERATION);
		startMobileSubscriptionOperation(dataSource);
	}

	private void setListViewOnScrollListener() {
		mContactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// When scrolling stops, queued row requests for rows that scrolled away are
				// dropped, running ones are kept, and only the rows now visible get requests.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					OperationController.getInstance().cancelAllOperation(OperationController.OperationCancelMode.EXCLUDE_RUNNING_OPERATION);
					refreshUnbilledAmountForVisibleContacts();
					refreshCounters();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				Log.d("Visible position onScroll(): " + firstVisibleItem + ", count: " + visibleItemCount);

				// Loads the first screen of rows without waiting for a scroll. The
				// visibleItemCount check skips the calls that arrive before the list has laid out
				// any rows.
				if (mReloadUnbilledAmounts && visibleItemCount != 0) {
					OperationController.getInstance().cancelAllOperation(OperationController.OperationCancelMode.EXCLUDE_RUNNING_OPERATION);
					refreshUnbilledAmountForVisibleContacts();
					refreshCounters();
					mReloadUnbilledAmounts = false;
				}

				// This is the top of the first child view, which goes negative once the first row
				// is partly scrolled off.
				int topRowVerticalPosition =
						(mContactsListView == null || mContactsListView.getChildCount() == 0) ? 0 :
						mContactsListView.getChildAt(0).getTop();
				// Swipe refresh works only at the very top. Example: firstVisibleItem 0 with a top
				// of -20 disables it, so dragging down scrolls the list instead of refreshing.
				mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
			}
		});
	}

	/**
	 * Queues a counters request for each visible contact that has no list of counters yet.
	 */
	private void refreshCounters() {
		int firstVisiblePosition = mContactsListView.getFirstVisiblePosition();
		int lastVisiblePosition = mContactsListView.getLastVisiblePosition();
		// getLastVisiblePosition can point at the tips footer or past the end of mContacts, so it
		// is capped at the last contact.
		lastVisiblePosition = lastVisiblePosition >= mContacts.size() ? mContacts.size() - 1 : lastVisiblePosition;
		Log.d("Visible range on scroll idle: " + firstVisiblePosition + "-" + lastVisiblePosition);
		// Example: with 3 contacts the footer sits at position 3, so a last visible position of 3
		// is capped to 2 and the loop visits contacts only.
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			SubscriptionContact subscriptionContact = mContacts.get(i);
			Object cauntersStatus = mSubscriptionCounters.get(subscriptionContact);
			// Failed entries are retried on each idle scroll, while entries that hold results are
			// skipped, so a contact's counters are fetched only once per map lifetime.
			if (cauntersStatus == null || cauntersStatus instanceof Exception) {
				startCountersOperation(subscriptionContact);
			}
		}
	}

	private void refreshUnbilledAmountForVisibleContacts() {
		int firstVisiblePosition = mContactsListView.getFirstVisiblePosition();
		int lastVisiblePosition = mContactsListView.getLastVisiblePosition();
		// Same cap as in refreshCounters: the footer row has no contact, and without the cap
		// mContacts.get would throw.
		lastVisiblePosition = lastVisiblePosition >= mContacts.size() ? mContacts.size() - 1 : lastVisiblePosition;
		Log.d("Visible range on scroll idle: " + firstVisiblePosition + "-" + lastVisiblePosition);
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
			SubscriptionContact subscriptionContact = mContacts.get(i);
			Object currentUnbilledModel = mSubscriptionContactUnbilledAmountStates.get(subscriptionContact);
			// Contacts with a stored Unbilled or other result are skipped; missing or failed ones
			// are queued again.
			if (currentUnbilledModel == null || currentUnbilledModel instanceof Exception) {
				startUnbilledOperation(subscriptionContact);
			}
		}
	}

	private void setSubscriptionSelectionListener() {
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the contact count belong to the tips footer, so clicks
				// there are ignored.
				if (position < mContacts.size()) {
					saveSelectedSubscription(position);
					getSubscriptionSelectionInterface().onSubscriptionSelected(mContacts.get(position));
				}
			}
		});
	}

	/**
	 * Save to local SubscriptionManger
	 * 
	 * @param position
	 */
	private void saveSelectedSubscription(int position) {
		// The subscription is taken at the contact's position, which relies on mSubscriptions and
		// mContacts sharing one order.
		SubscriptionModel subscription = mSubscriptions.get(position);
		SubscriptionManager.getInstance().setCurrentSubscription(subscription);
	}

	/**
	 * Get SubscriptionSelectionInterface
	 * 
	 * @return SubscriptionSelectionInterface
	 */
	private SubscriptionSelectionInterface getSubscriptionSelectionInterface() {
		// The cast holds because onAttach refuses other hosts. getActivity() gives null once the
		// fragment is detached.
		return (SubscriptionSelectionInterface) getActivity();
	}

	private void setRequestSubscriptionListener() {
		mRequestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the sign-up link in whatever app handles ACTION_VIEW, and shows a generic
				// error dialog if none does.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.become_customer_link)));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					AppUtil.showAlertDialog(getActivity(), getString(R.string.common_unknown_error), null);
				}
			}
		});
	}

	/**
	 * Disable SlidingMenu for backbutton
	 */
	private void disableSlidingMenu() {
		// Hides the home icon and up arrow and disables the home button while logout runs.
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Start Logout operation
	 */
	private void startLogoutOperation() {
		LogoutOperation logoutOperation = new LogoutOperation(new Operation.OperationContext(getActivity(), this), mLogoutListener);
		// Priority 1, the same as the list request; counter requests use 0.
		logoutOperation.setPriority(1);
		// If queuing throws, the local logout still runs, so the user still leaves the screen.
		try {
			OperationController.getInstance().queueCommand(logoutOperation);
		} catch (Exception e) {
			Log.d(e.getMessage());
			logoutLocally();
		}
	}

	/**
	 * Create listener for MobileSubscription operation
	 */
	private void createMobilSubscriptionListener() {
		mMobileSubscriptionListener = new SimpleOperationListener() {

			@Override
			public void commandStarted(Operation command) {
				hideError();
				showProgress();
			}

			@Override
			public void commandCompleted(Operation command) {
				// A null list is turned into a failure by setting a bare Exception and running the
				// failure path, which shows an error header.
				final List<SubscriptionModel> subscriptions = ((MobileSubscriptionOperation) command).getSubscriptions();
				if (subscriptions == null) {
					command.setOperationException(new Exception());
					commandFailed(command);
				} else {
					// Sorted by type before the lookup, so contacts arrive grouped and
					// setListGroupHeaderView can show one header per group.
					SubscriptionUtils.sortSubscriptionContactsByType(subscriptions);
					startContactFetcherTask(subscriptions);
				}
			}

			@Override
			public void commandFailed(Operation command) {
				Exception exception = command.getOperationException();
				displayError(exception);
				// The host is told the list has loaded on failure too, so it does not wait for a
				// list that will not come.
				getSubscriptionSelectionInterface().onSubscriptionListLoaded();
			}
		};
	}

	/**
	 * The big spinner shows only when no contacts are loaded, so reloads keep an existing list on
	 * screen.
	 */
	private void showProgress() {
		mNoItemsContainer.setVisibility(View.INVISIBLE);
		if (mContacts == null || mContacts.isEmpty()) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void startContactFetcherTask(List<SubscriptionModel> subscriptions) {
		// While a lookup is running, a newly received subscription list is dropped rather than
		// queued after it.
		if (mContactFetcherTask == null || mContactFetcherTask.getStatus() != AsyncTask.Status.RUNNING) {
			mContactFetcherTask = new ContactsInSubscriptionsFetcherUiTask(this, subscriptions);
			mContactFetcherTask.execute();
		}
	}

	private void hideError() {
		mErrorHeaderContainer.setVisibility(View.GONE);
		mErrorHeaderContainer.removeAllViews();
	}

	private void displayError(Exception exception) {
		mProgress.setVisibility(View.INVISIBLE);
		mSwipeRefreshLayout.setRefreshing(false);
		mErrorHeaderContainer.removeAllViews();
		// ErrorHeaderProvider builds the header from the exception; showContacts passes an
		// IOException when offline.
		mErrorHeaderContainer.addView(ErrorHeaderProvider.createFromException(getActivity(), exception).getErrorHeaderView());
		mErrorHeaderContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Create listener for Unbilled operation
	 */
	private void createUnbilledListener() {
		// Both cancellation and failure are stored as an Exception, so the row shows the error
		// icon and the next idle scroll retries it.
		mUnbilledListener = new SimpleOperationListener() {

			@Override
			public void commandCompleted(Operation command) {
				handleUnbilledOperationResult(command, null);
			}

			@Override
			public void commandFailed(Operation command) {
				handleUnbilledOperationResult(command, new Exception("Failed to load unbilled amount!"));
			}

			@Override
			public void commandCancelled(Operation command) {
				handleUnbilledOperationResult(command, new Exception("Failed to load unbilled amount!"));
			}

		};
	}

	/**
	 * Handles both success and failure on unbilled operations
	 */
	private void handleUnbilledOperationResult(Operation completedOperation, Exception exception) {
		// Both operation kinds are matched back to a contact by msisdn. Any other operation type
		// changes no state but still redraws the rows.
		SubscriptionContact currentSubscriptionContact;

		if (completedOperation instanceof PrepaidBalanceOperation_v2) {
			PrepaidBalanceOperation_v2 balanceOperation = (PrepaidBalanceOperation_v2) completedOperation;
			currentSubscriptionContact = mMsisdnSubscriptionContact.get(balanceOperation.getMsisdn());
			if (exception == null) {
				mSubscriptionContactUnbilledAmountStates.put(currentSubscriptionContact, balanceOperation.getResponse());
			} else {
				mSubscriptionContactUnbilledAmountStates.put(currentSubscriptionContact, exception);
			}
		} else if (completedOperation instanceof UnbilledOperation_v2) {
			UnbilledOperation_v2 balanceOperation = (UnbilledOperation_v2) completedOperation;
			currentSubscriptionContact = mMsisdnSubscriptionContact.get(balanceOperation.getMsisdn());
			if (exception == null) {
				mSubscriptionContactUnbilledAmountStates.put(currentSubscriptionContact, balanceOperation.getResponse());
			} else {
				mSubscriptionContactUnbilledAmountStates.put(currentSubscriptionContact, exception);
			}
		}
		// Visible rows read the map again while they are redrawn, which is how the new amount,
		// error or spinner appears.
		mContactAdapter.notifyDataSetChanged();
	}

	/**
	 * Set click listener on the logout button
	 */
	private void setLogoutListener() {
		mLogoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The home controls are disabled before the logout request is queued.
				disableSlidingMenu();
				startLogoutOperation();
			}
		});
	}

	/**
	 * Start MobileSubscription operation
	 */
	private void startMobileSubscriptionOperation(DataSource dataSource) {
		// Builds the list request, picks its source, marks it with isNonCancelable and queues it,
		// then clears any error and shows progress.
		MobileSubscriptionOperation mobileSubscriptionOperation =
				new MobileSubscriptionOperation(new Operation.OperationContext(getActivity(), this), mMobileSubscriptionListener);

		mobileSubscriptionOperation.setPriority(1);
		// Example: asked for CACHE while the operation reports SERVER as its cache level, meaning
		// nothing is cached, so SERVER is used and recorded. handleContactsResult then queues no
		// second server load.
		if (isCacheAvailable(mobileSubscriptionOperation)) {
			mSubscriptionDataSource = dataSource;
		} else {
			mSubscriptionDataSource = DataSource.SERVER;
		}
		mobileSubscriptionOperation.isNonCancelable = true;
		mobileSubscriptionOperation.setDatasDataSource(mSubscriptionDataSource);
		OperationController.getInstance().queueCommand(mobileSubscriptionOperation);
		hideError();
		showProgress();
	}

	/**
	 * Determines if app is djuice or cache is available for this operation
	 */
	private boolean isCacheAvailable(MobileSubscriptionOperation mobileSubscriptionOperation) {
		// True when the application-level isDjuice() check holds, or when the operation's cache
		// level is anything but SERVER.
		return TelenorApplication.isDjuice() || !(mobileSubscriptionOperation.getCacheAvailabilityLevel() == DataSource.SERVER);
	}

	/**
	 * Do logout locally
	 */
	private void logoutLocally() {
		// Clears the local user state and opens login with CLEAR_TOP, which removes the activities
		// above an existing login instance. It then finishes the host.
		UserManager.getInstance().logoutLocally();
		Intent intent = new Intent(getActivity(), SsoLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// No subscription is current while the list is shown; a row click, the single-contact
		// shortcut or the advice button sets one again.
		mTrackingAlreadySent = false;
		SubscriptionManager.getInstance().setCurrentSubscription(null);

		showTips();

		// The stored list is reused only when both static lists are non-empty; otherwise a full
		// load starts. An account with no subscriptions therefore reloads on every resume.
		if (mContacts == null || mContacts.isEmpty() || mSubscriptions == null || mSubscriptions.isEmpty()) {
			determineDataSourceAndStartOperations();
		} else {
			// On the reuse path the msisdn map is rebuilt and unbilled states are cleared, so
			// amounts are fetched again. The flow then continues as after a fresh load, including
			// a possible server reload.
			createAndFillMsisdSubscriptionContactMap();
			mSubscriptionContactUnbilledAmountStates.clear();
			handleContactsResult();
		}
	}

	/**
	 * Offline with no reload requested, the list and rows come from CACHE. Otherwise the flag is
	 * cleared, and the list comes from SERVER once if the preference asks for it, with the
	 * preference then reset, or else from FRESH_CACHE. Rows use FRESH_CACHE in both online cases.
	 */
	private void determineDataSourceAndStartOperations() {
		if (!AppUtil.isOnline() && !mReloadRequested) {
			refreshAndClearInMemoryCache(DataSource.CACHE);
			mLazyLoadingDataSource = DataSource.CACHE;
		} else {
			mReloadRequested = false;
			if (PreferencesConnector.getInstance().getReloadSubscriptionListFromServer()) {
				AppUtil.makeCurrentCacheOlder();
				AppUtil.setStoredCacheState(this);
				refreshAndClearInMemoryCache(DataSource.SERVER);
				PreferencesConnector.getInstance().setReloadSubscriptionListFromServer(false);
			} else {
				refreshAndClearInMemoryCache(DataSource.FRESH_CACHE);
			}
			mLazyLoadingDataSource = DataSource.FRESH_CACHE;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Everything, running operations included, is cancelled on pause, so listeners do not
		// update this screen's views while it is in the background.
		OperationController.getInstance().cancelAllOperation(OperationController.OperationCancelMode.INCLUDE_RUNNING_OPERATION);
	}

	private void createAndFillMsisdSubscriptionContactMap() {
		mMsisdnSubscriptionContact = new HashMap<>();
		for (SubscriptionContact subscriptionContact : mContacts) {
			// Keys use the prefixless format that startUnbilledOperation passes to the operations,
			// so their getMsisdn values can find the contact.
			mMsisdnSubscriptionContact.put(TelenorUtil.getMsisdFromPhonenumber(subscriptionContact.getPhoneNumber(), TelenorUtil.MsisdnFormat.WITHOUT_PREFIX),
					subscriptionContact);
		}
	}

	private void handleContactsResult() {
		sendTrackingIfNeeded();
		// The count is stored before branching, so it is saved in the single-contact case too.
		PreferencesConnector.getInstance().setSubscriptionCount(mContacts.size());

		// Direct from backstack to current fragment when selected only one
		// subscription
		if (mContacts.size() == 1) {
			// With exactly one contact it is selected and handed straight to the host, skipping
			// the adapter, the server reload and onSubscriptionListLoaded.
			saveSelectedSubscription(0);
			getSubscriptionSelectionInterface().onSubscriptionSelected(mContacts.get(0));
		} else {
			showContacts();
			showContent();
			// This is the second stage of the two-stage load. A list that came from cache triggers
			// a SERVER reload, and a list that came from SERVER triggers none, which ends the
			// chain.
			if (AppUtil.isOnline() && !mSubscriptionDataSource.equals(DataSource.SERVER)) {
				refreshAndClearInMemoryCache(DataSource.SERVER);
			}
			getSubscriptionSelectionInterface().onSubscriptionListLoaded();
		}
	}

	/**
	 * Zero subscriptions send one state; one sends the loaded state with its subscriptions; more
	 * send the list state and then the loaded state. A null list sends nothing.
	 */
	private void sendTrackingIfNeeded() {
		if (!mTrackingAlreadySent && mSubscriptions != null) {
			switch (mSubscriptions.size()) {
			case 0:
				OmnitureManager.getStateBuilder().setName(R.string.tracking_state_no_subscription).removeCurrentSubscription().build().send();
				break;
			case 1:
				OmnitureManager.getStateBuilder().setName(R.string.tracking_state_subscriptions_loaded).removeCurrentSubscription()
						.addLoadedSubscriptions(mSubscriptions).build().send();
				break;
			default:
				OmnitureManager.getStateBuilder().setName(R.string.tracking_state_subscription_list).removeCurrentSubscription().build().send();
				OmnitureManager.getStateBuilder().setName(R.string.tracking_state_subscriptions_loaded).removeCurrentSubscription()
						.addLoadedSubscriptions(mSubscriptions).build().send();
				break;
			}
			mTrackingAlreadySent = true;
		}
	}

	/**
	 * Display contact
	 */
	private void showContacts() {
		// A new adapter is built over the static mContacts on each result. Rows read the result
		// maps at bind time, so each notifyDataSetChanged shows the newest state.
		mContactAdapter = new BOAdapter<SubscriptionContact>(getActivity(), this, mContacts, R.layout.list_item_contact) {

			@Override
			protected void getItemDisplayed(View view, SubscriptionContact item, int position) {

				// Find fields and views
				CircleImageView thumbnail = (CircleImageView) view.findViewById(R.id.contact_image);
				TextView name = (TextView) view.findViewById(R.id.contact_name);
				TextView phoneNumber = (TextView) view.findViewById(R.id.contact_phone_number);
				TextView unbilledAmount = (TextView) view.findViewById(R.id.contact_amount);

				// The thumbnail is read from the contact every time the row is bound.
				Bitmap image = item.getPhotoThumbnail(getActivity());

				thumbnail.setImageBitmap(image);
				thumbnail.setBorderWidthInDp(0);
				thumbnail.setBorderColor(getResources().getColor(R.color.text_light));
				name.setText(item.getName());

				phoneNumber.setText(item.getDisplayPhoneNumber());

				displayMonthlyFeeAndUnbilledAmountForSubscriptionContact(item, view);

				boolean isThereAnAdvice = false;

				// Guards against mSubscriptions being shorter than the contact list at this
				// position.
				if (mSubscriptions != null && mSubscriptions.size() > position) {
					isThereAnAdvice = displayAdvice(item, mSubscriptions.get(position), view);
				}

				View mainContainer = view.findViewById(R.id.mainContainer);

				// Rows with advice get a white background, a hidden phone number and
				// primary-colored text. The else branch resets every one of these, because
				// recycled row views keep the previous styling.
				if (isThereAnAdvice) {
					mainContainer.setBackgroundColor(getResources().getColor(R.color.white));
					phoneNumber.setVisibility(View.GONE);
					name.setTextColor(getResources().getColor(R.color.usage_component_primary));
					unbilledAmount.setTextColor(getResources().getColor(R.color.usage_component_primary));
				} else {
					mainContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					phoneNumber.setVisibility(View.VISIBLE);
					name.setTextColor(getResources().getColor(android.R.color.white));
					phoneNumber.setTextColor(getResources().getColor(R.color.text_dark));
					unbilledAmount.setTextColor(getResources().getColor(android.R.color.white));
				}
			}
		};

		// The header displayer is set before the adapter reaches the list.
		setListGroupHeaderView();
		mContactsListView.setAdapter(mContactAdapter);

		// Arms the one-time load of the first visible rows for this new adapter.
		mReloadUnbilledAmounts = true;
		// Offline, the list is still shown, with an error header above it.
		if (!AppUtil.isOnline()) {
			displayError(new IOException());
		}
	}

	/**
	 * Shows a buy-more-data advice in the row when the loaded counters call for it.
	 *
	 * @return true if the advice is shown
	 */
	private boolean displayAdvice(final SubscriptionContact contact, final SubscriptionModel subscription, View view) {

		// Reads the counters stored for this contact and, when DataUsageManager decides from them
		// that a buy button should show, adds an advice view whose button opens the data product
		// grid. The return value drives the row styling in showContacts.
		final LinearLayout rootView = (LinearLayout) view.findViewById(R.id.contact_advice_root);
		LinearLayout container = (LinearLayout) view.findViewById(R.id.contact_advice_container);
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		final ImageView adviceError = (ImageView) rootView.findViewById(R.id.contact_advice_error);

		// The container is emptied and the error and progress views hidden on every bind, since
		// row views are reused for other contacts.
		container.removeAllViews();

		adviceError.setVisibility(View.GONE);

		progressBar.setVisibility(View.GONE);

		Object counterStatus = mSubscriptionCounters.get(contact);

		// Just display advice if counterStatus is a list of counters
		boolean showBuyButtonAt = false;
		// Example: null gives no advice, an Exception gives no advice, and a list is turned into a
		// status by DataUsageManager.
		if ((counterStatus != null) && (!(counterStatus instanceof Exception))) {
			@SuppressWarnings("unchecked")
			List<Counter_v2> counters = (List<Counter_v2>) counterStatus;

			DataUsageManager.DataUsageStatus dataUsageStatus = DataUsageManager.getInstance().getDataUsageStatus(subscription, counters);
			showBuyButtonAt = DataUsageManager.getInstance().showBuyButtonAt(dataUsageStatus);
			if (DataUsageManager.getInstance().showBuyButtonAt(dataUsageStatus)) {

				View adviceView = LayoutInflater.from(getActivity()).inflate(R.layout.view_subscription_list_advice, null);

				TextView adviceMessageTextView = (TextView) adviceView.findViewById(R.id.textView);
				Button adviceButton = (Button) adviceView.findViewById(R.id.button);
				adviceButton.setText(SubscriptionUIHelper.getBuyMoreDataButtonText(getActivity(), dataUsageStatus));
				adviceMessageTextView.setText(getDataUsageStatusMessage(dataUsageStatus));

				adviceButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SubscriptionManager.getInstance().setCurrentSubscription(subscription);
						// Request code 12 must match the check in onActivityResult, which
						// refreshes the list when the grid returns RESULT_OK. The current
						// subscription is set first, just before the grid is launched.
						DataProductGridActivity.startProductGridActivityForResult(SubscriptionSelectionFragment.this, 12,
								LocationManager.getInstance().getMccCode(getActivity()), false, Action.SALES_LOCATION.SUBSCRIPTION_LIST,
								Action.SALES_TYPE.NOTIFICATION);
					}
				});
				container.addView(adviceView);
			}
		}
		return showBuyButtonAt;
	}

	/**
	 * Turns a data usage status into advice text. The two no-data statuses share one message, and
	 * any status without a case gives an empty string.
	 */
	private String getDataUsageStatusMessage(DataUsageManager.DataUsageStatus dataUsageStatus) {

		String string;

		switch (dataUsageStatus) {
		case DATA_USAGE_NOT_AVAILABLE:
			string = getString(R.string.inland_data_notification_no_data_description);
			break;
		case YOU_HAVE_NO_AVAILABLE_DATA:
			string = getString(R.string.inland_data_notification_no_data_description);
			break;
		case YOU_HAVE_SPEND_ALL_YOUR_DATA:
			string = getString(R.string.inland_data_notification_data_consumed_description);
			break;
		case YOU_ARE_IN_PAY_AS_YOU_GO:
			string = getString(R.string.inland_data_notification_in_pay_as_you_go);
			break;
		case DATA_ALMOST_USED_UP:
			string = getString(R.string.inland_data_notification_running_out_of_data_description);
			break;
		default:
			string = "";
			break;
		}
		return string;
	}

	/**
	 * Display monthly fee and unbilled amount
	 * 
	 * @param subscriptionContact
	 */
	private void displayMonthlyFeeAndUnbilledAmountForSubscriptionContact(SubscriptionContact subscriptionContact, View row) {

		TextView unbilledAmount = (TextView) row.findViewById(R.id.contact_amount);
		ProgressBar unbilledAmountProgress = (ProgressBar) row.findViewById(R.id.contact_amount_progress);
		unbilledAmountProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		ImageView unbilledError = (ImageView) row.findViewById(R.id.contact_amount_error);

		Object currentUnbilledModel = mSubscriptionContactUnbilledAmountStates.get(subscriptionContact);

		// An Exception shows the error icon, an Unbilled shows the formatted price, and anything
		// else, such as a contact not loaded yet, shows the small spinner.
		if (currentUnbilledModel instanceof Exception) {
			unbilledAmountProgress.setVisibility(View.GONE);
			unbilledAmount.setText("");
			unbilledError.setVisibility(View.VISIBLE);

		} else if (currentUnbilledModel instanceof Unbilled) {
			double totalAmount = ((Unbilled) currentUnbilledModel).amount;
			unbilledAmount.setText(UiHelper.NumberFormat.formatPrice(totalAmount));
			unbilledAmountProgress.setVisibility(View.GONE);
			unbilledError.setVisibility(View.GONE);
		} else {
			unbilledError.setVisibility(View.GONE);
			unbilledAmount.setText("");
			unbilledAmountProgress.setVisibility(View.VISIBLE);
		}
	}

	private void startUnbilledOperation(SubscriptionContact subscriptionContact) {
		// Prepaid contacts get a balance request, and the others an unbilled request with payer
		// type ALL. Both use the prefixless msisdn and the lazy-loading source.
		if (subscriptionContact.getIsPrepaid()) {
			PrepaidBalanceOperation_v2 usageUnbilled =
					new PrepaidBalanceOperation_v2(new Operation.OperationContext(getActivity(), this), mUnbilledListener, null, TelenorUtil.getMsisdFromPhonenumber(
							subscriptionContact.getPhoneNumber(), TelenorUtil.MsisdnFormat.WITHOUT_PREFIX));
			usageUnbilled.setDatasDataSource(mLazyLoadingDataSource);
			OperationController.getInstance().queueCommand(usageUnbilled);
		} else {
			UnbilledOperation_v2 usageUnbilled =
					new UnbilledOperation_v2(new Operation.OperationContext(getActivity(), this), mUnbilledListener, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.ALL, false,
							TelenorUtil.getMsisdFromPhonenumber(subscriptionContact.getPhoneNumber(), TelenorUtil.MsisdnFormat.WITHOUT_PREFIX), null);
			usageUnbilled.setDatasDataSource(mLazyLoadingDataSource);
			OperationController.getInstance().queueCommand(usageUnbilled);
		}
	}

	/**
	 * Create group header with "Mobile" or "Bredband" label on top of first
	 * matching list item
	 */
	private void setListGroupHeaderView() {
		mContactAdapter.setGroupHeaderDisplayer(new BOAdapter.GroupHeaderDisplayer<SubscriptionContact>() {
			@Override
			public int getHeaderLayoutId() {
				return R.layout.list_header_subscription_selection;
			}

			@Override
			public boolean isHeaderDisplayed(SubscriptionContact item, int position) {
				// A header appears on the first row and wherever the type differs from the
				// previous row. Example: types mobile, mobile, MBB give headers at positions 0 and
				// 2.
				return position == 0 ? true : ((SubscriptionContact) mContactAdapter.getItem(position - 1)).getContactType() != item.getContactType();
			}

			@Override
			public void getHeaderDisplayed(View header, SubscriptionContact item, int position) {
				TextView type = (TextView) header.findViewById(R.id.header_subscription_type);
				// Only MBB gets the broadband label; any other type is labelled mobile.
				if (item.getContactType() == SubscriptionType.MBB) {
					type.setText(getString(R.string.subscription_list_broadband_section_header));
				} else {
					type.setText(getString(R.string.subscription_list_mobile_section_header));
				}
			}
		});
	}

	/**
	 * Stops the refresh indicator and hides the big spinner, showing the empty placeholder only
	 * when no contacts were found.
	 */
	private void showContent() {
		mSwipeRefreshLayout.setRefreshing(false);
		if (mContacts.isEmpty()) {
			mNoItemsContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
		} else {
			mNoItemsContainer.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
		}
	}

	private void startCountersOperation(SubscriptionContact contact) {
		CountersOperation_v2 usageUnbilled = new CountersOperation_v2(new Operation.OperationContext(getActivity(), this), mCountersListener, contact);
		// Priority 0, lower in value than the 1 used for the list and logout requests.
		usageUnbilled.setPriority(0);
		usageUnbilled.setDatasDataSource(mLazyLoadingDataSource);
		OperationController.getInstance().queueCommand(usageUnbilled);
	}

	/**
	 * Built in onCreate by createCountersOperationListener.
	 */
	private IOperationListener mCountersListener;

	private void createCountersOperationListener() {

		mCountersListener = new SimpleOperationListener() {

			@Override
			public void commandCompleted(Operation command) {
				// Only CountersOperation_v2 results are stored, but any completion redraws the
				// rows.
				if (command instanceof CountersOperation_v2) {
					SubscriptionContact contact = ((CountersOperation_v2) command).contact;
					mSubscriptionCounters.put(contact, ((CountersOperation_v2) command).getResponse());
				}
				mContactAdapter.notifyDataSetChanged();
			}

			@Override
			public void commandFailed(Operation command) {
				Log.d("advice commandFailed");
				// The failure is stored as an Exception, so no advice is shown and the next idle
				// scroll retries the request.
				mSubscriptionCounters.put(((CountersOperation_v2) command).contact, command.getOperationException());
				mContactAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Subtask that collects contacts for subscriptions
	 */
	@SuppressLint("NewApi")
	private class ContactsInSubscriptionsFetcherUiTask extends AsyncTask<Void, Void, List<SubscriptionContact>> {

		/**
		 * The fragment reference lets onPostExecute skip the update once the fragment is no longer
		 * visible.
		 */
		private final Fragment mFragment;
		private final List<SubscriptionModel> mSubsciptions;

		public ContactsInSubscriptionsFetcherUiTask(Fragment fragment, List<SubscriptionModel> subscriptions) {
			mFragment = fragment;
			mSubsciptions = subscriptions;
		}

		@Override
		protected List<SubscriptionContact> doInBackground(Void... params) {
			// The contact lookup runs off the main thread, and its result is applied on the main
			// thread in onPostExecute.
			return ContactManager.getInstance().getContactsForSubscriptions(mSubsciptions);
		}

		@Override
		protected void onPostExecute(List<SubscriptionContact> contacts) {
			super.onPostExecute(contacts);

			// if fragment is already destroyed don't update the UI
			if (mFragment == null || !mFragment.isVisible())
				return;

			// Results go into the static fields and then take the same path as onResume's reuse
			// branch.
			mContacts = contacts;
			mSubscriptions = mSubsciptions;
			createAndFillMsisdSubscriptionContactMap();
			mSubscriptionContactUnbilledAmountStates.clear();
			handleContactsResult();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the product grid returns RESULT_OK, the refresh indicator is shown and the list
		// reloads as if the user had pulled to refresh.
		if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			mSwipeRefreshLayout.setRefreshing(true);
			onRefreshSubscriptionList();
		}
	}
}
