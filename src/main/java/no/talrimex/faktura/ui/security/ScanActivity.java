/*
 * Runs or joins a malware scan, shows its progress, and opens the results screen when the scanner
 * reports completion. On creation it either attaches itself as a listener to a scan already
 * running in SecurityManager or starts a new one. If the license engine is not ready, it starts
 * license initialisation and waits for a broadcast to retry; that broadcast is received only
 * between onStart and onStop. Progress callbacks are posted to the main thread, where they update
 * a percentage label, a circular progress view and an information line. Leaving via back or up
 * cancels the scan and suppresses the results screen, while scanComplete always detaches the
 * listener and finishes.
 */
package no.talrimex.faktura.ui.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.LmExceptions;
import com.obdator.engine.Scanner;
import com.obdator.engine.ScannerListener;

import java.util.Calendar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.security.LicenseService;
import no.talrimex.faktura.security.NotificationUtility;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.LicenseNotInitializedException;
import no.talrimex.faktura.util.logging.Log;

public class ScanActivity extends BaseActivity implements
		ScannerListener {

	private static final String THE_CLASS = ScanActivity.class.getSimpleName();

	/**
	 * Cleared by back and up navigation, so a scan cancelled by leaving does not open
	 * ScanResultsActivity. The stop button leaves it true, so a scan stopped there still shows
	 * results.
	 */
	private boolean mShowResultAfterScan = true;
	/**
	 * Set by the ScanCanceled progress event; scanComplete reads it so that a cancelled scan is
	 * not stored as the last scan time.
	 */
	private boolean mScanCancelled = false;

	private TextView mInformation;
	private TextView mPercent;
	private CircleProgressView mCircleProgress;

	/**
	 * Created with no Looper argument on the thread that constructs the activity, the main thread,
	 * so runnables posted from scanner callbacks touch the views on that thread.
	 */
	private final Handler m_handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan);

		Utility.prepareActionBar(this, getSupportActionBar(), getString(R.string.security_scanning));
		initViews();
		setViewListeners();

		startScan();
	}

	/**
	 * Called from onCreate and again from the license receiver after LICENSE_INIT_SUCCESS. Joining
	 * a running scan instead of starting another lets a reopened screen follow the same scan.
	 * Either license exception ends the attempt here, and the retry depends on the broadcast that
	 * follows startInitLicense.
	 */
	private void startScan() {
		Log.m(THE_CLASS, "startScan");
		try {
			if (SecurityManager.getInstance().scanInProgress()) {
				Log.d("Scan already in progress, add listener");
				SecurityManager.getInstance().addScannerListener(this);
			} else {
				Log.d("Start new scan");
				SecurityManager.getInstance().startScan(this);
			}
		} catch (LmExceptions.WRLicenseManagerEngineNotActivated | LicenseNotInitializedException err) {
			LicenseService.startInitLicense();
		}
	}

	/**
	 * Must run before setScanProgress and any progress callback, since those write through these
	 * fields; the first call shows 0%.
	 */
	private void initViews() {
		mPercent = (TextView) findViewById(R.id.scanner_percent);
		mInformation = (TextView) findViewById(R.id.scanner_information);
		mCircleProgress = (CircleProgressView) findViewById(R.id.circle_progress);
		setScanProgress(0);
	}

	private void setViewListeners() {
		findViewById(R.id.stop_scanning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OmnitureManager.getActionBuilder()
						.setName(R.string.tracking_action_security_stop_scan_button_pressed)
						.removeCurrentSubscription()
						.build()
						.send();
				// While a scan runs, the click only cancels it and closing the screen is left to
				// scanComplete; with no scan running it finishes at once.
				if (SecurityManager.getInstance().scanInProgress()) {
					SecurityManager.getInstance().cancelScan();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result = false;

		switch (id) {
			case android.R.id.home:
				// Cleared before cancelling, so the scanComplete that follows the cancellation
				// finishes without opening the results.
				mShowResultAfterScan = false;
				if (SecurityManager.getInstance().scanInProgress()) {
					stopScan();
				}

				if (isTaskRoot()) {
					Intent upIntent = NavUtils.getParentActivityIntent(this);
					// This activity is NOT part of this app's task, so create
					// a new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				} else {
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					NavUtils.navigateUpFromSameTask(this);
				}

				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		Log.m("ScanActivity", "onBackPressed");
		mShowResultAfterScan = false;  // do
		// not
		// show
		// scan
		// results
		if (SecurityManager.getInstance().scanInProgress()) {
			stopScan();
		} else {
			super.onBackPressed();
		}
	}

	private void stopScan() {
		Log.m("ScanActivity", "stopScan");
		if (SecurityManager.getInstance().scanInProgress()) {
			Log.d("Scan in progress, cancel scan");
			SecurityManager.getInstance().cancelScan();
		}
	}

	/**
	 * Receives events on whatever thread the scanner reports from and re-posts them through
	 * m_handler, so the switch runs on the main thread. Each progress type rewrites the
	 * information line, while ScanCanceled changes no view and only raises the flag.
	 */
	@Override
	public void scanProgressUpdate(final ScanProgressEventType eventType,
			final int percentComplete,
			final String itemBeingScanned) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				switch (eventType) {
					case UpdatingDefs:
						setScanProgress(percentComplete);
						mInformation.setText("Updating definitions");
						break;

					case ScanningInstalledApps:
						setScanProgress(percentComplete);
						mInformation.setText(itemBeingScanned);
						break;

					case ScanningFiles:
						setScanProgress(percentComplete);
						if (itemBeingScanned == null) {
							mInformation.setText("Scanning SD card");
						} else {
							mInformation.setText(itemBeingScanned);
						}
						break;

					case ScanCanceled:
						Log.d("scanProgressUpdate -> ScanCanceled");
						mScanCancelled = true;
						break;

					default:
						break;
				}
			}
		});
	}

	/**
	 * For example, 42 gives the text "42%" and sets the circle to 42.
	 */
	private void setScanProgress(int percent) {
		mPercent.setText(Integer.toString(percent) + "%");
		mCircleProgress.setPercent(percent);
	}

	/**
	 * Logs the failure message and gives false back to the engine for every failure.
	 */
	@Override
	public boolean defUpdateFailed(Exception arg0) {
		Log.m("ScanActivity", "defUpdateFailed", arg0.getMessage());
		return false;
	}

	@Override
	public void fileScanned(String fileName, boolean isMalware, String virusName) {
		// not done per file
	}

	@Override
	public void packageScanned(String packageName, boolean isMalware, String virusName) {
		// not done per package

	}

	/**
	 * Opens the results only when the user has not left via back or up, and stores the last-scan
	 * time only when no ScanCanceled event was seen. Whatever the flags, it detaches from Scanner,
	 * calls NotificationUtility.notifyAction when SecurityManager reports a nonzero malware count,
	 * and finishes.
	 */
	@Override
	public void scanComplete(int threatsFound, int numPackagesScanned,
			int numFilesScanned) {
		Log.m("ScanActivity", "scanComplete");
		if (mShowResultAfterScan) {
			if (!mScanCancelled) {
				// Update the date/time of the last scan
				SecurityManager.getInstance().setLastScan(Calendar.getInstance());
			}
			Intent i = new Intent(this, ScanResultsActivity.class);
			startActivity(i);
		}

		// remove ourselves as listener
		Scanner.removeScannerListener(this);

		// If we found threats, let the user know
		if (SecurityManager.getInstance().getMalwareFoundCount() != 0) {
			NotificationUtility.notifyAction("");
		}

		finish();
	}

	@Override
	public void scanStarting() {
		Log.m("ScanActivity", "scanStarting");
	}

	/**
	 * Handles the three license actions registered in onStart. Success retries startScan, while
	 * expiry and failed initialisation show a toast and close the screen; any other action also
	 * closes it.
	 */
	private final BroadcastReceiver mLicenseStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("no.talrimex.faktura.security.action.LICENSE_INIT_SUCCESS")) {
				startScan();
			} else if (intent.getAction()
					.equals("no.talrimex.faktura.security.action.LICENSE_EXPIRED")) {
				Toast.makeText(ScanActivity.this,
						getString(R.string.security_license_expired), Toast.LENGTH_SHORT)
						.show();
				finish();
			} else if (intent.getAction()
					.equals("no.talrimex.faktura.security.action.LICENSE_INIT_FAILED")) {
				Toast.makeText(ScanActivity.this,
						getString(R.string.security_init_license_error),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				finish();
			}
		}
	};

	/**
	 * Registered here and removed in onStop, so license broadcasts reach the activity only while
	 * it is started.
	 */
	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction("no.talrimex.faktura.security.action.LICENSE_EXPIRED");
		filter.addAction("no.talrimex.faktura.security.action.LICENSE_INIT_FAILED");
		filter.addAction("no.talrimex.faktura.security.action.LICENSE_INIT_SUCCESS");
		registerReceiver(mLicenseStateChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		unregisterReceiver(mLicenseStateChangedReceiver);
		super.onStop();
		// Runs after the receiver is removed and on every stop: if no security service is enabled,
		// the license is deactivated and the notification cancelled.
		if (!SecurityManager.getInstance().isAnyServiceEnabled()) {
			LicenseService.startDeactivateLicense();
			NotificationUtility.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		OmnitureManager.getStateBuilder().setName(R.string.tracking_state_security_scanning).build().send();
	}

	@Override
	protected void onDestroy() {
		// Detaching here keeps scanner callbacks from reaching an activity that has already been
		// destroyed, for example one ended before its scan completed.
		Scanner.removeScannerListener(this);
		super.onDestroy();
	}
}
