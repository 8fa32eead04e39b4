/*
 * A welcome page with one button. A click sends a tracking action and then checks which
 * permissions are still missing. If none are missing, the page marks itself as shown and asks the
 * host to advance. Otherwise it asks the system for the missing permissions under the activity's
 * request code, and `WelcomeActivity.onRequestPermissionsResult` later marks the page and
 * advances. In both cases the click then clears the NorSentio opt-out, sends the current user
 * state and tries to enable Bluetooth.
 */
package no.talrimex.faktura.ui.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.bl.WelcomeManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.norsentio.UserState;

/**
 * AskPermissionsFragment is used to ask the user for the permissions that are not granted yet.
 */

public class AskPermissionsFragment extends Fragment {
    private Button mNextButton;

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof PageListener)) {
            // The check runs before `super.onAttach`, so the fragment is never attached to a host
            // that lacks `PageListener`. The unchecked casts to `PageListener` in this class rely
            // on that.
            throw new RuntimeException("Host activity must implement PageListener!");
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent and returned. The fragment manager attaches it to
        // the container.
        View rootView = inflater.inflate(R.layout.fragment_ask_permissions, null);
        initViews(rootView);
        setViewListeners();
        return rootView;
    }

    private void initViews(View rootView) {
        mNextButton = (Button) rootView.findViewById(R.id.next_button);
    }

    private void setViewListeners() {
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OmnitureManager.getActionBuilder().setName(R.string.tracking_action_accept_ask_permissions).build().send();
                // Permissions are checked before the NorSentio calls below. In the all-granted
                // case, the host has therefore already been asked to advance when those calls run.
                checkPermissions();

                // These three calls run on every click, whether or not a permission request was
                // made.
                NorSentioManager.getInstance().setOptOut(false);
                NorSentioManager.getInstance().sendUserStatus(UserState.getCurrentInstance());
                NorSentioManager.getInstance().tryEnableBluetooth();
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The state event is sent only when menu visibility turns on. Pager adapters in the
        // support library do this for the page that becomes current.
        if (menuVisible)
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_first_time_push_notification).build().send();
    }

    private void checkPermissions() {
        // An empty list means every permission is already granted. That case advances straight
        // away, with no system dialog.
        List<String> missingPermissions = WelcomeManager.getInstance().getNotGrantedPermissions(getActivity());
        if (missingPermissions.size() == 0) {
            // The page is marked as shown here only in the all-granted branch. After a request,
            // the activity's permission callback marks it instead.
            WelcomeManager.getInstance().setAskPermissionShowed(true);
            ((PageListener) getActivity()).moveToNextFragment(true);
        } else {
            String[] missingPermissionsArray = new String[missingPermissions.size()];
            // `toArray` fills the pre-sized array. For example, two missing permissions give an
            // array of length 2 holding them in list order.
            missingPermissionsArray = missingPermissions.toArray(missingPermissionsArray);
            // The request is made through the host activity with code 12. The result therefore
            // reaches `WelcomeActivity.onRequestPermissionsResult`, not this fragment.
            ActivityCompat.requestPermissions(getActivity(), missingPermissionsArray, WelcomeActivity.REQUEST_ALL_PERMISSIONS_REQUEST);
        }
    }

}
