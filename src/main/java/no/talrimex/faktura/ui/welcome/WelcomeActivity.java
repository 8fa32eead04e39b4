/*
 * Hosts the welcome pages in a `ViewPager` backed by `WelcomeFragmentPagerAdapter`, and serves as
 * the `PageListener` that every page calls. `moveToNextFragment` either moves the pager one page
 * forward or, on the last page, finishes with `RESULT_OK` and the security flag. A page-change
 * listener sets the background colour from the type of the selected page. The permission result
 * for code 12 also advances the pager. The launch extra decides whether Back closes only this
 * activity or the whole affinity.
 */
package no.talrimex.faktura.ui.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.security.EligibleScanService;
import no.talrimex.faktura.ui.common.BaseActivity;

/**
 * Activity responsible for showing terms and conditions and triggering push notification services appropriately.
 * It also controls which features should be signaled to the user with the help of WelcomeManager.
 * WelcomeActivity uses ViewPager to display all the features.
 */
public class WelcomeActivity extends BaseActivity implements PageListener {
	/**
	 * If set to true when starting the Activity, the app finishes all the Activities in the stack on leaving the Activity.
	 * If set to false when starting the Activity, the app finishes only this Activity on leaving the Activity.
	 */
	public static final String EXTRA_FINISH_AFFINITY = "no.talrimex.faktura.ui.welcome.extra.FINISH_AFFINITY";
	/**
	 * Boolean value which specifies if SecurityFeature was shown.
	 */
	public static final String EXTRA_SECURITY_FEATURE_SHOWED = "no.talrimex.faktura.ui.welcome.extra.SECURITY_FEATURE_SHOWED";
	/**
	 * `AskPermissionsFragment` uses this request code, and `onRequestPermissionsResult` acts only
	 * on it.
	 */
	public static final int REQUEST_ALL_PERMISSIONS_REQUEST = 12;
	private View mMainContent;
	private ViewPager mPager;
	private WelcomeFragmentPagerAdapter mPagerAdapter;
	private boolean mFinishAffinity;
	/**
	 * Holds the value of `needToShowSecurityFeature()` read in `onCreate`. It is returned to the
	 * caller as `EXTRA_SECURITY_FEATURE_SHOWED`.
	 */
	private boolean mSecurityFeatureShowed;

	/**
	 * Callers that need the result intent set in `leaveTermsAndFeedback` use this method.
	 */
	public static void startWelcomeActivityForResult(Activity activity, int requestCode, boolean finishAffinity) {
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.putExtra(EXTRA_FINISH_AFFINITY, finishAffinity);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * When started this way, the result set on leaving is not delivered to anyone.
	 */
	public static void startWelcomeActivity(Context context, boolean finishAffinity) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.putExtra(EXTRA_FINISH_AFFINITY, finishAffinity);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_feedback);
		initViews();
		// The adapter is set before the extras are read, and the listener colours page 0 at once.
		setPagerAdapter();
		// If the extra is missing, the value defaults to true, so Back then finishes every
		// activity in the affinity.
		mFinishAffinity = getIntent().getBooleanExtra(EXTRA_FINISH_AFFINITY, true);
		mSecurityFeatureShowed = WelcomeManager.getInstance().needToShowSecurityFeature();
	}

	private void initViews() {
		mPager = (ViewPager) findViewById(R.id.activity_terms_and_feedback_pager);
		mMainContent = findViewById(R.id.main_content);
	}

	private void setPagerAdapter() {
		mPagerAdapter = new WelcomeFragmentPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Only the fragment's type is checked. Any other page type, such as
				// `SecurityFragment`, keeps the current background.
				Fragment fragment = mPagerAdapter.getItem(position);
				if (fragment instanceof TermsAndConditionsFragment) {
					mMainContent.setBackgroundResource(R.color.background_terms_and_conditions);
				} else if (fragment instanceof PushNotificationFragment) {
					mMainContent.setBackgroundResource(R.color.background_push_notification);
				} else if (fragment instanceof AskPermissionsFragment) {
					mMainContent.setBackgroundResource(R.color.background_ask_permissions);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};
		mPager.addOnPageChangeListener(pageChangeListener);
		// `ViewPager` does not report the initial page as selected, so the listener is invoked by
		// hand to colour page 0.
		pageChangeListener.onPageSelected(0);
	}

	@Override
	public void moveToNextFragment(boolean isMainOptionAccepted) {
		// The flag is ignored, so every page advances the same way.
		navigateToNextPageBasedOnCurrentPageState();
	}

	private void navigateToNextPageBasedOnCurrentPageState() {
		if (isOnLastPage()) {
			leaveTermsAndFeedback();
		} else {
			goToNextPage();
		}
	}

	private void leaveTermsAndFeedback() {
		// Location usage is allowed on leaving, whatever the user chose on the pages.
		LocationManager.getInstance().setLocationUsageAllowed(true);
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_SECURITY_FEATURE_SHOWED, mSecurityFeatureShowed);
		setResult(RESULT_OK, resultIntent);
		// `EligibleScanService` is started only when `isDjuice()` is false.
		if (!TelenorApplication.isDjuice()) {
			startService(new Intent(this, EligibleScanService.class));
		}
		finish();
	}

	private boolean isOnLastPage() {
		// For example, with 4 pages and current item 3, `4 == 3 + 1` is true. With current item 2
		// it is false, so the pager moves to item 3.
		return mPagerAdapter.getCount() == mPager.getCurrentItem() + 1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button behaves like Back, and the superclass result is still returned.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// `super.onBackPressed()` finishes this activity. When the flag is set, `finishAffinity`
		// also closes the activities below it.
		super.onBackPressed();
		if (mFinishAffinity)
			finishAffinity();
	}

	private void goToNextPage() {
		// This runs only when the current page is not the last, so the index stays within the
		// adapter's count.
		mPager.setCurrentItem(mPager.getCurrentItem() + 1);
	}

	@Override
	public void setBackgroundColor(int color) {
		// The value passed here is a colour int, unlike the colour resource ids that the page
		// listener uses.
		mMainContent.setBackgroundColor(color);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_ALL_PERMISSIONS_REQUEST:
				// `grantResults` is not inspected, so the page is marked as shown and the pager
				// advances whether the permissions were granted or denied.
				WelcomeManager.getInstance().setAskPermissionShowed(true);
				moveToNextFragment(true);
				// NorSentio starts after advancing. If the permission page was last, `finish()`
				// has already been called by this point.
				NorSentioManager.getInstance().start();
				break;
		}
	}
}
