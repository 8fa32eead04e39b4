/*
 * A welcome page with an antivirus checkbox that starts out checked and a button to continue. On a
 * click, the checkbox state decides whether antivirus is started or stopped. The page is then
 * marked as shown and the host is asked to advance. The checkbox is read only at the moment of the
 * click.
 */
package no.talrimex.faktura.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;

/**
 * <p/>Displays Security activation screen.
 */

public class SecurityFragment extends Fragment{
	/**
	 * The inflated root is kept in a field so that `initViews` can look up its children without a
	 * parameter.
	 */
	private View mRootView;
	private CheckBox mAntiVirusCheckbox;
	private Button mNextPage;

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof PageListener)) {
			throw new RuntimeException("Host activity must implement PageListener!");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_security, null);
		initViews();
		setViewListeners();
		// Starting values are applied after the listeners are attached, so `setChecked` also
		// notifies the checkbox listener.
		setViewStartingValues();
		return mRootView;
	}

	private void initViews() {
		mAntiVirusCheckbox = (CheckBox) mRootView.findViewById(R.id.settings_anti_virus_checkbox);
		mNextPage = (Button) mRootView.findViewById(R.id.next_button);
	}

	private void setViewListeners(){
		setAntiVirusListener();
		setNextPageListener();
	}

	private void setAntiVirusListener(){
		// The listener body is empty, so toggling the box has no immediate effect.
		mAntiVirusCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
	}

	private void setNextPageListener(){
		mNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, a user who leaves the box checked causes `startAntiVirus(true)`.
				// Unchecking it leads to `stopAntiVirus(true, false)` instead.
				if (mAntiVirusCheckbox.isChecked()) {
					// The fully qualified name is needed because `java.lang.SecurityManager` is
					// imported implicitly and would otherwise be chosen.
					no.talrimex.faktura.security.SecurityManager.getInstance().startAntiVirus(true);
				} else {
					no.talrimex.faktura.security.SecurityManager.getInstance().stopAntiVirus(true, false);
				}

				// The page is marked as shown only after the antivirus choice has been applied.
				WelcomeManager.getInstance().setSecurityFeatureShowed(true);
				((PageListener) getActivity()).moveToNextFragment(true);
			}
		});
	}

	private void setViewStartingValues(){
		// Antivirus is opted in by default each time the view is created.
		mAntiVirusCheckbox.setChecked(true);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible){
			// The state event is sent only when menu visibility turns on.
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_first_time_login_security).build().send();
		}
	}
}
