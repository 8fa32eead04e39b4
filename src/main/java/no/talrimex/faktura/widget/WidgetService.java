/*
 * Keeps the app's home-screen usage widgets current by handling one request per intent on the
 * IntentService worker thread. The static starters, the alarm and the widget buttons all send
 * intents to this same service. onHandleIntent routes each intent by its extras to one widget, to
 * the widgets saved for a phone number, or to all widgets plus the next alarm. For each widget,
 * updateWidget checks the login token and reads the WidgetConfig stored through
 * PreferencesConnector. It then fetches subscriptions or usage synchronously and pushes a
 * RemoteViews built by WidgetBuilder. The alarm's intent carries no extras, so each timed run
 * updates every widget and schedules the next one.
 */
package no.talrimex.faktura.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.bl.usage.MainUsageDataManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.widget.WidgetConfig;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.operation.config.GetConfigValueOperation;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.usage.UsageUiHelper;
import no.talrimex.faktura.ui.view.usage.BigDataUsageView;
import no.talrimex.faktura.util.DateRangeFormatter;
import no.talrimex.faktura.util.logging.Log;

/**
 * Update UI for each widget
 */
public class WidgetService extends IntentService {

	/**
	 * Milliseconds in one minute; scheduleNextUpdate multiplies it by the stored interval, so that
	 * interval is read as a count of minutes.
	 */
	private static final int WIDGET_UPDATE_FREQUENCY_MINUTE = 60000; // 1 minute
	private static final String EXTRA_MSISDN = "msisdn";
	private static final String EXTRA_SHOW_PROGRESS_BAR = "showProgressBar";
	private static final String EXTRA_SUBSCRIPTION_TYPE = "subscriptionType";
	/**
	 * Set from each intent before any widget is updated; IntentService handles intents one at a
	 * time on a single worker thread, so the value belongs to the request being handled.
	 */
	private boolean mShowProgressBar;

	/**
	 * @param widgetId use to differentiate the widget
	 * @param setProgressBar true for show progress bar
	 */
	public static void startWidgetUpdate(final Context context, int widgetId, boolean setProgressBar) {
		// The widget id extra makes onHandleIntent refresh just this widget without rescheduling
		// the alarm; with setProgressBar true the progress layout is pushed before data is
		// fetched.
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(EXTRA_SHOW_PROGRESS_BAR, setProgressBar);
		context.startService(intent);
	}

	/**
	 * Refreshes the widget without first showing the progress layout.
	 */
	public static void startWidgetUpdate(final Context context, int widgetId) {
		startWidgetUpdate(context, widgetId, false);
	}

	/**
	 * Every widget whose saved subscription has this msisdn is refreshed; the alarm is not
	 * rescheduled.
	 */
	public static void startWidgetUpdate(final Context context, String msisdn) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(EXTRA_MSISDN, msisdn);
		context.startService(intent);
	}

	/**
	 * An intent with no extras makes the service update all widgets and set the next alarm, the
	 * same path the alarm's own intent takes.
	 */
	public static void startWidgetUpdate(final Context context) {
		Intent intent = new Intent(context, WidgetService.class);
		context.startService(intent);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public WidgetService() {
		super(WidgetService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent updates and reschedules only when at least one widget instance exists, so
		// no alarm is set while none is placed.
		if (intent == null) {
			// update next timer update call
			if (getWidgetIds().length != 0) {
				updateAllWidgets();
				scheduleNextUpdate();
			}
		} else {
			// A missing extra reads as false, so only callers that ask for it see the progress
			// layout first.
			mShowProgressBar = intent.getBooleanExtra(EXTRA_SHOW_PROGRESS_BAR, false);
			if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

				// The payer type from a business or private button is saved before the refresh, so
				// the usage fetch that follows uses the newly chosen type.
				if (intent.hasExtra(EXTRA_SUBSCRIPTION_TYPE)) {
					UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE type = (UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE) intent.getSerializableExtra(EXTRA_SUBSCRIPTION_TYPE);
					setWidgetConfig(widgetId, type);
				}

				updateWidget(widgetId);

			} else if (intent.hasExtra(EXTRA_MSISDN)){
				updateWidget(intent.getStringExtra(EXTRA_MSISDN));
			} else {
				// No widget id and no msisdn: refresh every widget and set the next alarm; the
				// alarm's intent from getUpdatePendingIntent lands here.
				updateAllWidgets();
				scheduleNextUpdate();
			}
		}
	}

	private void updateWidget(String msisdn) {
		// A null or empty msisdn refreshes nothing. Widgets without a saved subscription are
		// skipped, and two widgets saved for the same number are both refreshed.
		if (!TextUtils.isEmpty(msisdn)) {
			int[] ids = getWidgetIds();
			for (int widgetId : ids) {
				WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
				if (widgetConfig != null && widgetConfig.subscription != null) {
					if (msisdn.equals(widgetConfig.subscription.msisdn)) {
						updateWidget(widgetId);
					}
				}
			}
		}
	}

	private void updateAllWidgets() {
		// all widget ids
		int[] ids = getWidgetIds();
		for (int widgetId : ids) {
			updateWidget(widgetId);
		}
	}

	private int[] getWidgetIds() {
		// Ids of every placed instance of WidgetProvider_v2; callers loop over them, so an empty
		// result means nothing is updated.
		AppWidgetManager manager = AppWidgetManager.getInstance(TelenorApplication.getContext());
		return manager.getAppWidgetIds(new ComponentName(TelenorApplication.getContext(), WidgetProvider_v2.class));
	}

	/**
	 * Update UI for a specific widget
	 * @param widgetId ID of widget instance
	 */
	public void updateWidget(int widgetId) {
		// The progress layout goes out first, so the widget shows loading while the synchronous
		// fetches below run.
		if (mShowProgressBar) {
			updateToProgressLayout(widgetId);
		}
		// Without a valid token no data is fetched; the login layout's button opens the config
		// activity for this widget.
		if (!UserManager.getInstance().hasValidAccessToken()) {
			updateToLoginLayout(widgetId);
		} else {
			// get config setting
			WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
			// A subscription must be picked before usage can be fetched, so a missing config or
			// subscription goes through the subscription lookup.
			if (widgetConfig == null || widgetConfig.subscription == null) {
				// set default config and begin execute subscription operation
				startMobileSubscriptionOperation(widgetId);
			} else {
				// begin execute main usage operation
				startUsageOperation(widgetId, widgetConfig);
			}
		}
	}
	
	private void startMobileSubscriptionOperation(final int widgetId) {
		// Pushed here even when mShowProgressBar is false.
		updateToProgressLayout(widgetId);
		
		final Operation.OperationContext opContext = new Operation.OperationContext(this);
		try {
			MobileSubscriptionOperation subOp = new MobileSubscriptionOperation(opContext, null); 
			// execute runs on the worker thread and returns when done; an exception from it or
			// from the steps below ends in the catch and the server-error layout.
			subOp.execute();
			ArrayList<SubscriptionModel> subscriptions = subOp.getSubscriptions();
			
			// Only a single subscription is picked automatically, with PRIVATE as payer type; zero
			// or several subscriptions lead to the choose-subscription layout.
			if (subscriptions.size() == 1) {
				WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
				// A widget with no stored config gets a fresh one here, so later reads for this
				// widget find a config.
				if (widgetConfig == null) {
					widgetConfig = new WidgetConfig();
				}
				widgetConfig.subscription = subscriptions.get(0);
				widgetConfig.subscriptionType = UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE;
				PreferencesConnector.getInstance().setWidgetConfig(widgetId, widgetConfig);
				startUsageOperation(widgetId, widgetConfig);
			} else {
				// User have either no subscriptions, or more than one subscription
				// Ask user to choose subscription
				updateToChooseSubscriptionLayout(widgetId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Operation failed
			updateToErrorLayout(widgetId, getString(R.string.widget_message_server_error));
		}
	}

	/**
	 * Begin operation for data usage.
	 * User will be notified by view update.
	 */
	private void startUsageOperation(final int widgetId, final WidgetConfig widgetConfig) {

		MainUsageDataManager mainUsageManager = new MainUsageDataManager(new Operation.OperationContext(this));
		// The payer type is passed only for subscriptions with split usage; for the others null is
		// passed.
		mainUsageManager.executeSync(DataSource.SERVER, widgetConfig.subscription.msisdn,
				widgetConfig.subscription.hasSplitUsage ? widgetConfig.subscriptionType : null, new MainUsageDataManager.OnMainUsageDataListener() {

					@Override
					public void OnStart() {
						// Do nothing
					}

					@Override
					public void OnSuccess(SubscriptionModel subscription, Unbilled unbilledNational, Unbilled unbilledRoaming,
							Unbilled unbilledAllNonAggregated, List<Product> products, IncludedQuota_v2 includedQuota) {
						// The subscription returned with the usage replaces the saved one, so
						// later progress and usage layouts read its current fields such as
						// hasSplitUsage.
						setWidgetConfig(widgetId, subscription);
						updateToUsageLayout(widgetId, subscription, unbilledNational, unbilledAllNonAggregated, products, includedQuota);
					}

					@Override
					public void OnError(Operation op) {
						// Error and cancel both show the server-error layout, whose retry button
						// reruns this widget's update with the progress layout.
						updateToErrorLayout(widgetId, getString(R.string.widget_message_server_error));
					}

					@Override
					public void OnCancelled() {
						updateToErrorLayout(widgetId, getString(R.string.widget_message_server_error));
					}
				});
		Log.d("Widget.MainUsageManager finished");
	}


	public void updateToProgressLayout(final int widgetId) {
		updateToProgressLayout(widgetId, getApplicationContext());
	}

	/**
	 * Static so it can be called with any Context; it reads only the saved config and no service
	 * state.
	 */
	public static void updateToProgressLayout(final int widgetId, Context context) {
		WidgetBuilder widgetBuilder = new WidgetBuilder(context);
		widgetBuilder.setLayout(WidgetBuilder.LAYOUT.PROGRESS_BAR)
					 .setButtonClickIntent(createConfigPendingIntent(widgetId, context));

		WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
		// With a saved subscription the loading layout keeps the number, contact name and
		// business/private toggles; otherwise only the app name is shown.
		if (widgetConfig != null && widgetConfig.subscription != null) {
			widgetBuilder.setTitle(R.string.app_name)
						 .setSubtitle(getFormattedPhoneNumberAndContactString(widgetConfig.subscription.msisdn))
						 .setSplitUsage(widgetConfig.subscription.hasSplitUsage)
						 .setSelectedSubscriptionPayerType(widgetConfig.subscriptionType)
						 .setBusinessUsageClickIntent(createSubscriptionTypeChangePendingIntent(widgetId, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.NORMAL, context))
						 .setPrivateUsageClickIntent(createSubscriptionTypeChangePendingIntent(widgetId, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE, context));
		} else {
			widgetBuilder.setTitle(R.string.app_name);
		}
		RemoteViews view = widgetBuilder.build();
	    AppWidgetManager.getInstance(context).updateAppWidget(widgetId, view);
	}

	private void updateToLoginLayout(final int widgetId) {
		WidgetBuilder widgetBuilder = new WidgetBuilder(getApplicationContext());
		widgetBuilder.setLayout(WidgetBuilder.LAYOUT.MESSAGE)
					 .setTitle(R.string.app_name)
					 .setButtonClickIntent(createConfigPendingIntent(widgetId, getApplicationContext()))
					 .setButtonText(R.string.widget_log_in)
					 .setMessage(R.string.widget_message_you_need_to_log_in_to_use_the_widget);
		RemoteViews view = widgetBuilder.build();
	    AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, view);
	}

	private void updateToChooseSubscriptionLayout(final int widgetId) {
		WidgetBuilder widgetBuilder = new WidgetBuilder(getApplicationContext());
		widgetBuilder.setLayout(WidgetBuilder.LAYOUT.MESSAGE)
					 .setTitle(R.string.app_name)
					 .setButtonClickIntent(createConfigPendingIntent(widgetId, getApplicationContext()))
					 .setButtonText(R.string.widget_config_choose_subscription)
					 .setMessage(R.string.widget_message_you_have_multiple_subscriptions);
		RemoteViews view = widgetBuilder.build();
	    AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, view);
	}

	/**
	 * Every error layout carries the retry intent, which reruns this widget's update with the
	 * progress layout.
	 */
	private void updateToErrorLayout(final int widgetId, String message) {
		WidgetBuilder widgetBuilder = new WidgetBuilder(getApplicationContext());
		widgetBuilder.setLayout(WidgetBuilder.LAYOUT.ERROR)
					 .setTitle(R.string.app_name)
					 .setMessage(message)
					 .setButtonClickIntent(createRetryPendingIntent(widgetId))
					 .setButtonText(R.string.common_retry);
		RemoteViews view = widgetBuilder.build();
	    AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, view);
	}

	private void updateToUsageLayout(final int widgetId, SubscriptionModel mSubscription, Unbilled unbilledNational,
									 Unbilled nonAggregatedAllUnbiled, List<Product> products, IncludedQuota_v2 includedQuota) {
		// Read after OnSuccess has saved the returned subscription; its saved payer type decides
		// which toggle shows as selected.
		WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
		ProductUtils.removeDuplicatedProducts(products);
		// A null view leads to the message layout, which shows only the unbilled price and the
		// missing-usage message.
		final BigDataUsageView includedQuota2View = UsageUiHelper.createDataUsageComponents(getApplicationContext(), mSubscription, unbilledNational,
				includedQuota, false);
		WidgetBuilder widgetBuilder = new WidgetBuilder(getApplicationContext());
		if (includedQuota2View == null) {
			widgetBuilder.setLayout(WidgetBuilder.LAYOUT.MESSAGE)
						 .setTitle(R.string.app_name)
						 .setSubtitle(getFormattedPhoneNumberAndContactString(mSubscription.msisdn))
						 .setPrice(UiHelper.NumberFormat.formatPrice(unbilledNational.amount))
						 .setMessage(R.string.widget_message_missing_data_usage_information)
						 .setWidgetClickIntent(createAppPendingIntent(widgetId, widgetConfig.subscription));
			RemoteViews view = widgetBuilder.build();
		    AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, view);
		} else {
			// Badges follow the app-wide setting; the buy button and the background are turned off
			// for the widget.
			includedQuota2View.setHideBadges(TelenorApplication.sHideUsageBadges);
			includedQuota2View.setBuyButtonVisible(false);
			includedQuota2View.setBackgroundResource(0);
			// With split usage the margin passed is the usage-button height plus the large margin;
			// without it only the large margin is used.
			if (mSubscription.hasSplitUsage) {
				int bottomPadding = getResources().getDimensionPixelSize(R.dimen.widget_usage_button_height)
									+ getResources().getDimensionPixelSize(R.dimen.margin_large);
				includedQuota2View.setContainerMargin(0, bottomPadding, 0, 0);
			} else {
				includedQuota2View.setContainerMargin(0, getResources().getDimensionPixelSize(R.dimen.margin_large), 0, 0);
			}

			// The title is the unbilled period from fromDate to toDate, capitalized, with short
			// month names and no year.
			widgetBuilder.setLayout(WidgetBuilder.LAYOUT.USAGE)
						 .setPrice(UiHelper.NumberFormat.formatPrice(unbilledNational.amount))
						 .setTitle(new DateRangeFormatter.Builder().setCapitalize(true).setIncludeYear(false).setShortMonthNames(true).build()
								 	.format(unbilledNational.fromDate, unbilledNational.toDate))
						 .setUsageView(includedQuota2View)
						 .setSubtitle(getFormattedPhoneNumberAndContactString(mSubscription.msisdn))
						 .setWidgetClickIntent(createAppPendingIntent(widgetId, widgetConfig.subscription))
						 .setSplitUsage(mSubscription.hasSplitUsage)
						 .setBusinessUsageClickIntent(createSubscriptionTypeChangePendingIntent(widgetId, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.NORMAL,
								 								getApplicationContext()))
						 .setPrivateUsageClickIntent(createSubscriptionTypeChangePendingIntent(widgetId, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE,
								 								getApplicationContext()))
						 .setSelectedSubscriptionPayerType(widgetConfig.subscriptionType);
			RemoteViews view = widgetBuilder.build();
		    AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, view);
		}
	}

	/**
	 * Replaces only the subscription and keeps the saved payer type; a config must already be
	 * stored for this widget.
	 */
	private void setWidgetConfig(int widgetId, SubscriptionModel subscription) {
		WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
		widgetConfig.subscription = subscription;
		PreferencesConnector.getInstance().setWidgetConfig(widgetId, widgetConfig);
	}

	/**
	 * Called when a business or private button is pressed; the saved subscription stays as it is.
	 */
	private void setWidgetConfig(int widgetId, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE payerType) {
		WidgetConfig widgetConfig = PreferencesConnector.getInstance().getWidgetConfig(widgetId);
		widgetConfig.subscriptionType = payerType;
		PreferencesConnector.getInstance().setWidgetConfig(widgetId, widgetConfig);
	}

	/**
	 * Returns the formatted number alone, or the formatted number, " - " and the contact's name
	 * when a contact matches the msisdn.
	 */
	private static String getFormattedPhoneNumberAndContactString(String msisdn) {
		String phoneNumber = ContactUtils.getFormattedPhoneNumber(msisdn);
		SubscriptionContact contact = ContactManager.getInstance().getContactByPhoneNumber(msisdn);
		if(contact != null){
			phoneNumber += " - "+contact.getName();
		}
		return phoneNumber;
	}

	private static PendingIntent createSubscriptionTypeChangePendingIntent(final int widgetId, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE type, Context context) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(EXTRA_SHOW_PROGRESS_BAR, true);
		intent.putExtra(EXTRA_SUBSCRIPTION_TYPE, type);
		// The payer type and the current time in the data URI make each PendingIntent distinct. Without
		// the type, the business and private buttons (request code 0, built in the same millisecond)
		// would resolve to a single PendingIntent, and FLAG_CANCEL_CURRENT would cancel the earlier one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME) + type + System.currentTimeMillis()));
		return createServicePendingIntent(intent);
	}

	private PendingIntent createRetryPendingIntent(final int widgetId) {
		Intent intent = new Intent(getApplicationContext(), WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra(EXTRA_SHOW_PROGRESS_BAR, true);
		// used URI to make PendingIntent unique!
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME) + widgetId));
		return createServicePendingIntent(intent);
	}

	/**
	 * Opens DispatcherActivity with the subscription and widget id as extras; the per-widget data
	 * URI and the widget id as request code keep one PendingIntent per widget.
	 */
	private PendingIntent createAppPendingIntent(final int widgetId, SubscriptionModel subscription) {
		Intent intent = new Intent(getApplicationContext(), DispatcherActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("no.talrimex.faktura.ui.main.extra.SELECTED_SUBSCRIPTION ", subscription);
		intent.putExtra("no.talrimex.faktura.ui.main.extra.EXTRA_APPWIDGET_ID", widgetId);
		Log.d("PendingIntent: widgetId" + widgetId + " set " + subscription.msisdn);
		// used URI to make PendingIntent unique!
		Uri data = Uri.parse("uri://app/" + Integer.toString(widgetId));
		Log.d("setData" + data);
		intent.setData(data);
		return createActivityPendingIntent(widgetId, intent);
	}

	/**
	 * Opens WidgetConfigActivity for this widget; the progress, login and choose-subscription
	 * layouts use it for their button.
	 */
	private static PendingIntent createConfigPendingIntent(final int widgetId, Context context) {
		Intent intent = new Intent(context, WidgetConfigActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Starts the activity in a new task and clears activities above an existing instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		// used URI to make the config intent unique!
		Uri data = Uri.parse("uri://config/" + Integer.toString(widgetId));
		intent.setData(data);
		return createActivityPendingIntent(widgetId, intent);
	}

	/**
	 * set the next timer interval of widget
	 */
	private void scheduleNextUpdate() {
		// The interval is refreshed from the server only when logged in. The result must parse as
		// a long; any failure, network or parse, is ignored and the previously stored interval
		// stays in use.
		if (UserManager.getInstance().hasValidAccessToken()) {
			GetConfigValueOperation op = new GetConfigValueOperation("widgetUpdateFrequency2", new Operation.OperationContext(this));
			try {
				op.execute();
				AppUtil.setTimeInterval(getApplicationContext(), Long.parseLong(op.getResult()));
			} catch (Exception e) {}
		}

		// For example, a stored 30 gives 60000 * 30 = 1,800,000 ms, so the next update is 30
		// minutes away; the int constant is widened to long before the multiplication.
		long timeIntervalMs = AppUtil.getTimeInterval(TelenorApplication.getContext());
		setNextTriggerAlram(WIDGET_UPDATE_FREQUENCY_MINUTE * timeIntervalMs);
	}

	private void setNextTriggerAlram(long millisInterval) {
		AlarmManager am = (AlarmManager) TelenorApplication.getContext().getSystemService(Context.ALARM_SERVICE);
		// Removes any alarm already set for the update intent, so only one timed update is
		// pending.
		am.cancel(getUpdatePendingIntent());
		// RTC counts wall-clock time and does not wake the device; a due alarm is delivered when
		// the device next wakes.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + millisInterval, getUpdatePendingIntent());
	}

	/**
	 * Carries no extras, so the alarm's intent takes the update-all path in onHandleIntent.
	 * Request code 0 with FLAG_CANCEL_CURRENT makes each call cancel the PendingIntent from the
	 * previous call and return a new one.
	 */
	public static PendingIntent getUpdatePendingIntent() {
		Intent i = new Intent(TelenorApplication.getContext(), WidgetService.class);
		return PendingIntent.getService(TelenorApplication.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * The widget id is the request code, so activity PendingIntents for different widgets stay
	 * separate even when their intents match.
	 */
	private static PendingIntent createActivityPendingIntent(int appwidgetId, Intent intent) {
		return PendingIntent.getActivity(TelenorApplication.getContext(), appwidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * The request code is always 0, so service PendingIntents can differ only through their
	 * intents; callers set a distinct data URI for that reason.
	 */
	private static PendingIntent createServicePendingIntent(Intent intent) {
		return PendingIntent.getService(TelenorApplication.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
