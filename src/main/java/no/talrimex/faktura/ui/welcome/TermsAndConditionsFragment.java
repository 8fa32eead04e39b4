/*
 * A welcome page that shows a lead text and two buttons. "Read more" sends a tracking action and
 * opens `WebViewActivity` with the terms title and text, taken from string resources. The next
 * button sends an acceptance action, marks the terms as shown and asks the host to advance.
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
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.ui.settings.WebViewActivity;

/**
 * <p/>Displays Terms and Conditions text to user and allows him to accept them.
 */
public class TermsAndConditionsFragment extends Fragment {
	/**
	 * The root view is kept as a field, but `initViews` is passed the same view as an argument.
	 */
	private View mRootView;
	private Button mReadMoreButton;
	private Button mNextButton;
	private TextView mLead;

	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof PageListener)) {
			throw new RuntimeException("Host activity must implement PageListener!");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_terms_and_conditions, null);
		initViews(mRootView);
		setViewListeners();
		return mRootView;
	}

	private void initViews(View rootView) {
		mNextButton = (Button) rootView.findViewById(R.id.next_button);
		mReadMoreButton = (Button) rootView.findViewById(R.id.terms_and_conditions_read_more_button);
		mLead = (TextView) rootView.findViewById(R.id.lead);
		// The lead text is set from a string resource at view creation.
		mLead.setText(getString(R.string.terms_and_conditions_lead));
	}

	private void setViewListeners() {
		mReadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OmnitureManager.getActionBuilder().setName(R.string.tracking_action_read_terms_and_conditions).build().send();
				// The terms open in a separate activity. The pager and this page stay as they are
				// underneath it.
				WebViewActivity.startWebViewActivityWithContent(getActivity(), getString(R.string.terms_and_conditions_screen_title),
						getString(R.string.terms_and_conditions_text));
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OmnitureManager.getActionBuilder().setName(R.string.tracking_action_accept_terms_and_conditions).build().send();
				// The flag is written before advancing. On the last page, advancing finishes the
				// activity.
				WelcomeManager.getInstance().setTermsAndConditionsShowed(true);
				((PageListener) getActivity()).moveToNextFragment(true);
			}
		});
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// The state event is sent only when the page becomes visible.
		if (menuVisible)
			OmnitureManager.getStateBuilder().setName(R.string.tracking_state_first_time_login_terms_and_conditions).build().send();
	}
}
