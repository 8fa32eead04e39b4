/*
 * Lists the malware recorded by the last scan and lets the user remove each entry. Entries are
 * read from MalwareFoundAppList and MalwareFoundFileList in refreshData, which runs on resume and
 * after each removal. It rebuilds the adapter and switches between the "none found" container and
 * the list. A flagged file is deleted in place, while a flagged app goes to the system uninstaller
 * and is dropped from the list in onActivityResult only if the package is really gone.
 * mVirusRemoved is saved across recreation and decides the wording shown once the list is empty.
 */
package no.talrimex.faktura.ui.security;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemApp;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Scanner;

import java.io.File;
import java.util.ArrayList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.security.NotificationUtility;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.logging.Log;

public class ScanResultsActivity extends BaseActivity {

	private MalwareFoundItemAdapter mAdapter;

	private ListView mListView;
	/**
	 * Exactly one of these two containers is visible; refreshData chooses by whether the found
	 * count is zero.
	 */
	private View mNoVirusesFoundContainer, mVirusesFoundContainer;
	private TextView mMalwareFoundNumber, mMalwareFoundSummary;
	private TextView mNoVirusesFoundLabel;
	private SharedPreferences mPreferences;

	private static final int REQUEST_CODE_QUARANTINE = 1;
	private static final int REQUEST_CODE_DELETE = 2;

	/**
	 * Preference key holding the package handed to the uninstaller. Because it lives in
	 * preferences rather than a field, onActivityResult can still read it when the activity was
	 * recreated while the uninstaller was showing.
	 */
	private static final String DELETE_PACKAGE_NAME = "deletePackageName";

	private final Object mUninstallSignal = new Object();

	/**
	 * Becomes true after any entry is dropped, including entries whose file or app was already
	 * gone; it only changes the label shown when nothing is left.
	 */
	private boolean
	mVirusRemoved = false;

	private static final String STATE_VIRUS_REMOVED =
	"no.talrimex.faktura.ui.security.state.VIRUS_REMOVED";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_result);

		// On recreation the flag is restored, so an emptied list keeps the "virus removed" wording
		// instead of falling back to "no viruses found".
		if (savedInstanceState != null) {
			mVirusRemoved = savedInstanceState
						.getBoolean(STATE_VIRUS_REMOVED, false);
		}
		mPreferences = getSharedPreferences("no.talrimex.faktura.ui.security", MODE_PRIVATE);

		Utility.prepareActionBar(this, getSupportActionBar(), getString(R.string.security_scanning_complete));
		initViews();
		registerForContextMenu(mListView);
		setViewListeners();
	}

	private void initViews() {
		mNoVirusesFoundContainer = findViewById(R.id.no_viruses_found_container);
		mVirusesFoundContainer = findViewById(R.id.viruses_found_container);
		mListView = (ListView) findViewById(R.id.threatListView);
		mNoVirusesFoundLabel = (TextView) mNoVirusesFoundContainer.findViewById(R.id.no_viruses_found_label);

		// The header is added before setAdapter, an order that ListView requires on older platform
		// versions; it carries the count and summary labels.
		View header = getLayoutInflater().inflate(R.layout.list_header_malware_found, mListView, false);
		mListView.addHeaderView(header);

		// Starts empty; onResume fills it through refreshData.
		mAdapter = new MalwareFoundItemAdapter(this, new ArrayList<MalwareFoundItem>());
		mListView.setAdapter(mAdapter);

		mMalwareFoundSummary = (TextView) header.findViewById(R.id.malware_found_summary);
		mMalwareFoundNumber = (TextView) header.findViewById(R.id.malware_found_number);
	}

	private void setViewListeners() {
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter.setOnMalwareFoundItemClickListener(new MalwareFoundItemAdapter.OnMalwareFoundItemClickListener() {

			@Override
			public void onDelete(MalwareFoundItem item) {
				OmnitureManager.getActionBuilder()
						.setName(R.string.tracking_action_security_delete_virus_button_pressed)
						.removeCurrentSubscription()
						.build()
						.send();

				// Any item whose type is not File is treated as an app and cast to
				// MalwareFoundItemApp.
				if (item.getMalwareFoundType() == MalwareFoundType.File) {
					String filePath = ((MalwareFoundItemFile) item).getFilePath();

					File file = new File(filePath);

					// The entry is dropped from the list when deletion fails only if the file no
					// longer exists, so it does not stay listed; the user gets a toast in that case.
					if (file.delete()) {
						MalwareFoundFileList.removeFile(ScanResultsActivity.this, filePath);
						mVirusRemoved = true;
					} else if (!file.exists()) {
						Toast.makeText(ScanResultsActivity.this,
								getString(R.string.security_file_not_exist), Toast.LENGTH_SHORT)
								.show();
						MalwareFoundFileList.removeFile(ScanResultsActivity.this, filePath);
						mVirusRemoved = true;
					}
					refreshData();

				} else {
					String packageName = ((MalwareFoundItemApp) item).getPackageName();
					// An installed app cannot be removed directly, so its package name is stored
					// before the uninstall screen is launched, letting the result be matched to
					// it. If the app is already absent, the entry is dropped at once, as with a
					// missing file.
					if (isAppInstalled(packageName)) {
						mPreferences.edit().putString(DELETE_PACKAGE_NAME, packageName).apply();
						Intent intent = new Intent(Intent.ACTION_DELETE);
						Uri packageUri = Uri.fromParts("package", packageName, null);
						intent.setData(packageUri);
						startActivityForResult(intent, REQUEST_CODE_DELETE);
					} else {
						Toast.makeText(ScanResultsActivity.this,
								getString(R.string.security_app_not_exists), Toast.LENGTH_SHORT)
								.show();
						MalwareFoundAppList.removePackage(ScanResultsActivity.this, packageName);
						mVirusRemoved = true;
						refreshData();
					}
				}
			}
		});
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false; any
	 * other outcome counts as installed.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * Sum of both stored lists: for example, 2 files and 1 app give 3.
	 */
	private int getMalwareFoundCount() {
		return MalwareFoundFileList.size(this) + MalwareFoundAppList.size(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up list changes made while the activity was in the
		// background.
		refreshData();
		if (getMalwareFoundCount() == 0) {
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_security_scanning_result_ok).removeCurrentSubscription().build().send();
		} else {
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_security_scanning_result_virus_list).removeCurrentSubscription().build().send();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.m("ScanResultsActivity", "onActivityResult");
		Log.d("requestCode " + requestCode + " resultCode " + resultCode);

		if (requestCode == REQUEST_CODE_QUARANTINE) {
			synchronized (mUninstallSignal) {
				mUninstallSignal.notify();
			}
		}

		// The uninstaller's resultCode is not consulted. Success is judged by
		// Scanner.packageInstalled, so a cancelled or failed uninstall keeps the entry and shows a
		// toast.
		if (requestCode == REQUEST_CODE_DELETE) {
			String packageName = mPreferences.getString(DELETE_PACKAGE_NAME, "");
			if (Scanner.packageInstalled(this, packageName)) {
				Toast.makeText(this, R.string.security_app_not_uninstalled, Toast.LENGTH_SHORT).show();
			} else {
				MalwareFoundAppList.removePackage(this, packageName);
				mVirusRemoved = true;
			}
		}

		// Update the UI after user uninstalled some apps
		refreshData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isTaskRoot()) {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				// This activity is part of this app's task, so simply navigate
				// up
				// to the logical parent activity.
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

	/**
	 * Apps are added before files, so app entries always appear first below the header. Counts are
	 * read from the stored lists, not the adapter, and once the count is zero the notification is
	 * updated.
	 */
	private void refreshData() {
		mAdapter.clear();
		for (int i = 0; i < MalwareFoundAppList.size(this); ++i) {
			mAdapter.add(MalwareFoundAppList.get(this, i));
		}

		for (int i = 0; i < MalwareFoundFileList.size(this); ++i) {
			mAdapter.add(MalwareFoundFileList.get(this, i));
		}

		// With a count of 0 the empty container shows and the list container hides; with 3 it is
		// the reverse, and the header shows "3".
		mNoVirusesFoundContainer.setVisibility(getMalwareFoundCount() == 0 ? View.VISIBLE : View.GONE);
		mVirusesFoundContainer.setVisibility(getMalwareFoundCount() == 0 ? View.GONE : View.VISIBLE);
		// Display different strings depends on if some virus has been removed
		mNoVirusesFoundLabel.setText((mVirusRemoved ? getString(R.string.security_virus_removed) : getString(R.string.security_no_viruses_found)));

		mAdapter.notifyDataSetChanged();

		mMalwareFoundNumber.setText(Integer.toString(getMalwareFoundCount()));

		mMalwareFoundSummary.setText(Utility.getMalwareFoundSummaryText(this, getMalwareFoundCount()));

		if (getMalwareFoundCount() == 0) {
			// Update the notification since there are no more viruses found
			NotificationUtility.notifyAction("");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Pairs with the restore in onCreate, so the flag survives recreation such as rotation.
		outState.putBoolean(STATE_VIRUS_REMOVED, mVirusRemoved);

		super.onSaveInstanceState(outState);
	}
}
