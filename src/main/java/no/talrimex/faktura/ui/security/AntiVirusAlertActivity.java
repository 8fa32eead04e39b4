/*
 * Alerts the user to found malware and offers two ways out: open the scan results or close the
 * alert. The count in the summary is read from SecurityManager on each resume, not kept in the
 * screen.
 */
package no.talrimex.faktura.ui.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.common.BaseActivity;

/**
 * Tells the user that malware was found, with the number of findings, and leads to the scan
 * results where they can be removed.
 */
public class AntiVirusAlertActivity extends BaseActivity {

	private TextView mSummary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_anti_virus_alert);

		Utility.prepareActionBar(this, getSupportActionBar(), getString(R.string.security_infection_found));

		mSummary = (TextView) findViewById(R.id.anti_virus_alert_summary);

		findViewById(R.id.anti_virus_alert_show_results).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The alert finishes right after opening the results, so going back from the
				// results does not land on the alert again.
				startActivity(new Intent(AntiVirusAlertActivity.this, ScanResultsActivity.class));
				finish();
			}
		});

		findViewById(R.id.anti_virus_alert_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only finishes the screen; the findings stay as they are.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Findings may have been removed meanwhile, so the count is read on every resume.
		mSummary.setText(Utility.getMalwareFoundSummaryText(this, SecurityManager.getInstance().getMalwareFoundCount()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
