/*
 * Shows the anti-virus state that SecurityManager holds and sends the user's switch changes back
 * to it. The views are filled by updateViews, which runs on every resume and on every security
 * broadcast received between onStart and onStop, so the screen catches up both with changes made
 * while it was hidden and with changes made while it is visible. The switch listener only sends
 * start or stop requests and never touches the views itself; the views change only when the next
 * refresh reads the new state back.
 */
package no.talrimex.faktura.ui.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.common.BaseActivity;

/**
 * The anti-virus status screen: protection on/off, the last scan, and a scan on demand. The
 * switch only sends the request; the screen follows the state that SecurityService broadcasts.
 */
public class AntiVirusActivity extends BaseActivity {

	/**
	 * Both the text and the colour of this view come from the same enabled flag in updateViews.
	 */
	private TextView mStatus;
	private TextView mLastScan;
	private CompoundButton mProtectionSwitch;

	/**
	 * Kept in a field so that updateViews can detach it and then attach the same instance again.
	 * It only sends the request; the new state reaches the views on the next refresh.
	 */
	private final CompoundButton.OnCheckedChangeListener mProtectionListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				SecurityManager.getInstance().startAntiVirus(true);
			} else {
				SecurityManager.getInstance().stopAntiVirus(true, false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_anti_virus);

		Utility.prepareActionBar(this, getSupportActionBar(), getString(R.string.security_anti_virus_title));

		mStatus = (TextView) findViewById(R.id.anti_virus_status);
		mLastScan = (TextView) findViewById(R.id.anti_virus_last_scan);
		mProtectionSwitch = (CompoundButton) findViewById(R.id.anti_virus_switch);

		// The scan runs on its own screen; this one only opens it.
		findViewById(R.id.anti_virus_scan_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AntiVirusActivity.this, ScanActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is off between onStop and onStart, so this refresh covers any change made
		// while the screen was not started.
		updateViews();
	}

	private void updateViews() {
		boolean antiVirusEnabled = SecurityManager.getInstance().isAntiVirusEnabled();
		Calendar lastScan = SecurityManager.getInstance().getLastScan();

		mStatus.setText(Utility.getSecurityStatusText(antiVirusEnabled));
		mStatus.setTextColor(getResources().getColor(Utility.getSecurityStatusColor(antiVirusEnabled)));
		mLastScan.setText(Utility.getLastScanText(lastScan));

		// The listener is detached so that showing the stored state sends no request.
		mProtectionSwitch.setOnCheckedChangeListener(null);
		mProtectionSwitch.setChecked(antiVirusEnabled);
		mProtectionSwitch.setOnCheckedChangeListener(mProtectionListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the two license failures show a toast. Every action in the filter, including the
	 * success and settings-change actions, ends in a full refresh.
	 */
	private final BroadcastReceiver mSecurityStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("no.talrimex.faktura.security.action.LICENSE_INIT_FAILED".equals(intent.getAction())) {
				Toast.makeText(AntiVirusActivity.this, getString(R.string.security_init_license_error), Toast.LENGTH_SHORT)
						.show();
			} else if ("no.talrimex.faktura.security.action.LICENSE_EXPIRED".equals(intent.getAction())) {
				Toast.makeText(AntiVirusActivity.this, getString(R.string.security_license_expired), Toast.LENGTH_SHORT)
						.show();
			}
			updateViews();
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction("no.talrimex.faktura.security.action.SECURITY_SETTIGS_CHANGED");
		filter.addAction("no.talrimex.faktura.security.action.LICENSE_EXPIRED");
		filter.addAction("no.talrimex.faktura.security.action.LICENSE_INIT_FAILED");
		filter.addAction("no.talrimex.faktura.security.action.LICENSE_INIT_SUCCESS");
		// The receiver is registered only while the screen is started. It must stay paired with
		// the unregister in onStop, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		registerReceiver(mSecurityStateChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		// Unregistered before super.onStop, mirroring the registration after super.onStart.
		unregisterReceiver(mSecurityStateChangedReceiver);
		super.onStop();
	}
}
