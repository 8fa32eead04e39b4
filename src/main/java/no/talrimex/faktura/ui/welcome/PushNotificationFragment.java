/*
 * A welcome page that offers push notifications through an accept button and a skip button. Both
 * buttons send a tracking action, mark the feature as shown, set the NorSentio opt-out flag, send
 * the current user state and ask the host to advance. Skip sets opt-out to true. Accept sets it to
 * false and also tries to enable Bluetooth. The steps run in a different order: skip asks the host
 * to advance before the other steps, and accept does so last.
 */
package no.talrimex.faktura.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.norsentio.UserState;

/**
 * <p/>Displays Push Notification activation screen.
 */

public class PushNotificationFragment extends Fragment {
	private Button mNextButton;
	private Button mSkipButton;
	private TextView mSubtitle;

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof PageListener)) {
			throw new RuntimeException("Host activity must implement PageListener!");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_push_notification, null);
		initViews(rootView);
		setViewListeners();
		return rootView;
	}

	private void initViews(View rootView) {
		mNextButton = (Button) rootView.findViewById(R.id.next_button);
		mSkipButton = (Button) rootView.findViewById(R.id.skip_button);
		mSubtitle = (TextView) rootView.findViewById(R.id.subtitle);
		// The subtitle text comes from a string resource at view creation rather than from the
		// layout.
		mSubtitle.setText(getString(R.string.push_notification_subtitle));
	}

	private void setViewListeners() {
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OmnitureManager.getActionBuilder().setName(R.string.tracking_action_skip_push_notification).build().send();
				((PageListener) getActivity()).moveToNextFragment(true);
				// On skip, the host has already been asked to move on by this point. If this is
				// the last page, the activity is already finishing when the flag and opt-out are
				// written.
				WelcomeManager.getInstance().setPushNotificationFeatureShowed(true);

				// Skipping opts the user out. The user state sent next is read after the flag is
				// set.
				NorSentioManager.getInstance().setOptOut(true);
				NorSentioManager.getInstance().sendUserStatus(UserState.getCurrentInstance());
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OmnitureManager.getActionBuilder().setName(R.string.tracking_action_accept_push_notification).build().send();
				WelcomeManager.getInstance().setPushNotificationFeatureShowed(true);

				NorSentioManager.getInstance().setOptOut(false);
				NorSentioManager.getInstance().sendUserStatus(UserState.getCurrentInstance());
				// Only the accept path tries to enable Bluetooth.
				NorSentioManager.getInstance().tryEnableBluetooth();

				((PageListener) getActivity()).moveToNextFragment(true);
			}
		});
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// The state event is sent only when the page becomes visible, not when it becomes hidden.
		if (menuVisible)
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_first_time_push_notification).build().send();
	}

}
