/*
 * Shows the signed-in user's settings and profile screen, with location consent, app version,
 * security status, the password and username change pages, terms and conditions, and logout.
 * onCreateView wires the views, creates the operation listeners and queues two profile loads.
 * Their callbacks share two flags, so the profile block appears only once both loads have
 * finished. onResume and a broadcast receiver live between onStart and onStop refresh the security
 * and location views. Logout queues a server operation whose every outcome ends in a local logout
 * and a return to the login screen.
 */
package no.talrimex.faktura.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.customers.ContactDetails;
import no.talrimex.faktura.data.customers.Customer;
import no.talrimex.faktura.data.norsentio.UserData;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.LogoutOperation;
import no.talrimex.faktura.operation.customers.ContactDetailsOperation;
import no.talrimex.faktura.operation.customers.ContactOperation;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.security.AntiVirusActivity;
import no.talrimex.faktura.ui.security.Utility;
import no.talrimex.faktura.ui.subscription.CustomerUIHelper;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.TelenorUtil;
import no.talrimex.faktura.util.logging.Log;

public class ProfileFragment extends Fragment {

    private View mContent;
    private Button mLogOutButton;
    private TextView mAppVersion;
    private ProgressBar mProgress;
    private CompoundButton mAllowUserOfLocation;
    private View mTermsAndConditions;
    private View mRootView;
    private TextView mAntiVirusStatus;
    private ViewGroup mSecuritySection;
    private LinearLayout mProfileContainer;
    private ProgressBar mProfileProgressBar;
    private TextView mProfileName;
    /**
     * Last customer returned by the contact operation; stays null until that operation completes.
     */
    private Customer mSubscriptionContact;
    private TextView mProfilePhoneNumber;
    private TextView mProfileEmail;
    private TextView mProfileStreetName;
    private TextView mProfilePostalCodeAndCity;
    private IOperationListener mContactListener;
    private IOperationListener mContactDetailListener;
    private ContactDetails mContactDetails;
    /**
     * The two loaded flags are set when their operation completes or fails, and never reset. The
     * profile container becomes visible only when both are true.
     */
    private boolean isContactLoaded = false;
    private boolean isContactDetailsLoaded = false;
    private IOperationListener mLogoutListener;
    private ImageView mProfileImageView;
    private TextView mEligibleResultMessage;
    private View mGPSSection;

    // --------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        // The host must be a BaseActivity because later code casts getActivity() to reach its
        // support action bar. super.onAttach is called only when the check passes; otherwise the
        // attach fails with an exception.
        if (activity instanceof BaseActivity) {
            super.onAttach(activity);
        } else {
            throw new IllegalStateException("Host Activity must be a subclass of " + BaseActivity.class.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

        ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), getString(R.string.settings_screen_title).toUpperCase());

        // Views must be found before listeners and values are set on them. Each start method reads
        // its listener field when it builds its operation, so the listeners must exist before the
        // operations are queued, or a null listener would be passed.
        initViews();
        setViewListeners();
        createLogoutListener();
        createContactOperationListener();
        createContactDetailOperationListener();
        startContactOperation();
        startContactDetailsOperation();

        return mRootView;
    }

    /**
     * Replaces the custom title with an empty one during logout, so the settings title no longer
     * shows while progress is displayed.
     */
    private void hideTitle() {
        ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), "");
    }

    private void initViews() {
        mContent = mRootView.findViewById(R.id.settings_content);

        mProgress = (ProgressBar) mRootView.findViewById(R.id.settings_progress);
        // Tints the spinner white with SRC_IN, which keeps the drawable's shape but replaces its
        // colour.
        mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_IN);

        mAllowUserOfLocation = (CompoundButton) mRootView.findViewById(R.id.enable_mcc_checkbox);
        mAppVersion = (TextView) mRootView.findViewById(R.id.settings_app_version);
        mTermsAndConditions = mRootView.findViewById(R.id.settings_terms_and_conditions);
        mLogOutButton = (Button) mRootView.findViewById(R.id.settings_logout);
        mAntiVirusStatus = (TextView) mRootView.findViewById(R.id.settings_anti_virus_status);
        mSecuritySection = (ViewGroup) mRootView.findViewById(R.id.security_section);
        mProfileContainer = (LinearLayout) mRootView.findViewById(R.id.settings_profile_container);

        mProfileProgressBar = (ProgressBar) mRootView.findViewById(R.id.settings_profile_progressBar);
        mProfileProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
                PorterDuff.Mode.SRC_IN);
        mProfileName = (TextView) mRootView.findViewById(R.id.settings_name);
        mProfilePhoneNumber = (TextView) mRootView.findViewById(R.id.settings_phone);
        mProfileEmail = (TextView) mRootView.findViewById(R.id.settings_email);
        mProfileStreetName = (TextView) mRootView.findViewById(R.id.settings_street);
        mProfilePostalCodeAndCity = (TextView) mRootView.findViewById(R.id.settings_postalcode_city);

        mProfileImageView = (ImageView) mRootView.findViewById(R.id.settings_profile_image);

        mEligibleResultMessage = (TextView) mRootView.findViewById(R.id.eligible_result_message);

        mGPSSection = mRootView.findViewById(R.id.settings_gps_section);
    }

    /**
     * Pushes the current stored state into the views. It runs from onResume and on two security
     * broadcasts, not only once, so the screen reflects changes made elsewhere.
     */
    private void setViewStartingValues() {
        mAppVersion.setText(TelenorUtil.getVersionName());
        // setChecked fires the change listener registered in setViewListeners. That listener
        // ignores a value equal to the stored one, so this refresh neither sends tracking nor
        // writes the setting back.
        mAllowUserOfLocation.setChecked(LocationManager.getInstance().isLocationUsageAllowed());
        mSecuritySection.setVisibility(SecurityManager.getInstance().isEligible() ? View.VISIBLE : View.GONE);
        // The diagnostic message is shown only in dev mode. An ineligible device shows the last
        // eligibility scan result. An eligible device with a license state shows its key code
        // followed by that result. Any other case hides the message.
        if (TelenorApplication.isDevMode()) {
            if (!SecurityManager.getInstance().isEligible()) {
                mEligibleResultMessage.setVisibility(View.VISIBLE);
                mEligibleResultMessage.setText(Html.fromHtml(SecurityManager.getInstance().getLastEligibleScanResultString()));
            } else if (SecurityManager.getInstance().getLicenseState() != null) {
                mEligibleResultMessage.setVisibility(View.VISIBLE);
                mEligibleResultMessage.setText(Html.fromHtml("<p>License.keyCode = "+SecurityManager.getInstance().getLicenseState().keyCode + "</p>"+ SecurityManager.getInstance().getLastEligibleScanResultString()));
            } else {
                mEligibleResultMessage.setVisibility(View.GONE);
            }
        } else {
            mEligibleResultMessage.setVisibility(View.GONE);
        }
        // The GPS section is hidden when the GPS toggle is turned off for the application.
        mGPSSection.setVisibility(!TelenorApplication.isGPSToggleEnbled() ? View.GONE : View.VISIBLE);
    }

    private void setViewListeners() {
        mAllowUserOfLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only on a real change. Example: stored value true and isChecked true does
                // nothing; isChecked false sends the location-off tracking action and then stores
                // false.
                if (LocationManager.getInstance().isLocationUsageAllowed() != isChecked) {
                    OmnitureManager.getActionBuilder().setName(isChecked ? R.string.tracking_action_my_location_on : R.string.tracking_action_my_location_off).removeCurrentSubscription().build().send();
                    LocationManager.getInstance().setLocationUsageAllowed(isChecked);
                }
            }
        });

        mTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWebViewActivityWithContent(getActivity(),
                        getString(R.string.terms_and_conditions_screen_title), getString(R.string.terms_and_conditions_text)
                );
            }
        });

        mRootView.findViewById(R.id.settings_changepass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ages the current cache before opening the web page, so that data changed there
                // is not served stale from cache afterwards.
                AppUtil.makeCurrentCacheOlder();
                // Opened for a result with request code 0. onActivityResult does not check the
                // code and reloads the contact on RESULT_OK.
                WebViewActivity.startWebViewActivityWithUrlForResult(ProfileFragment.this,
                        getString(R.string.settings_change_password),
                        TelenorConstants.URL_CHANGE_PASSW, 0
                );
            }
        });

        mRootView.findViewById(R.id.settings_changeid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.makeCurrentCacheOlder();
                WebViewActivity.startWebViewActivityWithUrlForResult(
                        ProfileFragment.this, getString(R.string.settings_change_username), TelenorConstants.URL_CHANGE_ID, 0
                );
            }
        });

        mLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OmnitureManager.getActionBuilder().setName(R.string.tracking_action_logout_button_pressed).removeCurrentSubscription().build().send();
                // With any security service enabled, the user must first confirm a warning dialog;
                // otherwise logout starts at once.
                if (SecurityManager.getInstance().isAnyServiceEnabled()) {
                    showLogoutDialog();
                } else {
                    logout();
                }
            }
        });

        mRootView.findViewById(R.id.settings_anti_virus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AntiVirusActivity.class));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the contact operation is rerun here; contact details, which hold phone and email,
        // are not reloaded. The loaded flags are already true by then, so the container's
        // visibility does not change.
        if (resultCode == Activity.RESULT_OK) {
            startContactOperation();
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The dialog is not cancelable, so it can only be left through Yes, which logs out, or No,
        // which cancels the dialog.
        alertDialogBuilder.setMessage(getString(R.string.security_logout_warning_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                    }
                })
                .setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Removes the title and the home/up navigation and swaps the content for the spinner before
     * queuing the logout. That way the user cannot navigate away or use the settings while it
     * runs. The security ineligible flag is cleared right after queuing.
     */
    private void logout() {
        hideTitle();
        disableSlidingMenu();
        showProgress();
        startLogoutOperation();
        SecurityManager.getInstance().setIneligible(false);
    }

    private void startLogoutOperation() {
        // Uses mLogoutListener, so createLogoutListener must already have run; onCreateView
        // ensures this before any click can arrive.
        LogoutOperation sop = new LogoutOperation(
                new Operation.OperationContext(getActivity(), this), mLogoutListener);
        OperationController.getInstance().queueCommand(sop);
    }

    private void createLogoutListener() {
        // Completion, failure and cancellation all end in logoutLocally. The user is signed out on
        // the device whatever the server's answer.
        mLogoutListener = new SimpleOperationListener() {

            @Override
            public void commandStarted(Operation command) {
                disableSlidingMenu();
                showProgress();
            }

            @Override
            public void commandCompleted(Operation command) {
                logoutLocally();
            }

            @Override
            public void commandFailed(Operation command) {
                logoutLocally();
            }

            @Override
            public void commandCancelled(Operation command) {
                logoutLocally();
            }
        };
    }

    /**
     * Turns off the home icon, home button and up arrow on the host's action bar. This removes the
     * way back into navigation while logout is running.
     */
    private void disableSlidingMenu() {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private void showProgress() {
        // INVISIBLE rather than GONE keeps the content's layout space while the spinner is shown.
        mContent.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the local session, then starts the login screen with CLEAR_TOP and finishes the host.
     * Back then does not return to a signed-in screen.
     */
    private void logoutLocally() {
        UserManager.getInstance().logoutLocally();
        Intent intent = new Intent(getActivity(), SsoLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        setViewStartingValues();
        updateSecurityValues();
        // The screen-view tracking state is sent on every resume, not only on first creation.
        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_my_profile).removeCurrentSubscription().build().send();
    }

    /**
     * Public, and reused by onActivityResult. The operation reads data with DataSource.FRESH_CACHE
     * and is marked non-cancelable before being queued on the shared controller.
     */
    public void startContactOperation() {
        ContactOperation contactOperation = new ContactOperation(
                new Operation.OperationContext(getActivity(), this), mContactListener);
        contactOperation.setDatasDataSource(DataSource.FRESH_CACHE);
        contactOperation.isNonCancelable = true;
        OperationController.getInstance().queueCommand(contactOperation);
    }

    /**
     * Same setup as startContactOperation, but loads the phone number and email address with the
     * details listener.
     */
    public void startContactDetailsOperation() {
        ContactDetailsOperation contactDetailOperation = new ContactDetailsOperation(
                new Operation.OperationContext(getActivity(), this), mContactDetailListener);
        contactDetailOperation.setDatasDataSource(DataSource.FRESH_CACHE);
        contactDetailOperation.isNonCancelable = true;
        OperationController.getInstance().queueCommand(contactDetailOperation);
    }

    private void createContactOperationListener() {
        // The contact and contact-details callbacks mirror each other. Whichever finishes second
        // reveals the container. Example: the contact completes first, giving true and false, so
        // nothing is shown. The details then fail, giving true and true, so the spinner is hidden
        // and the container shown.
        mContactListener = new SimpleOperationListener() {

            @Override
            public void commandFailed(Operation command) {
                // A failure still counts as loaded, so the container can appear even when one load
                // failed, leaving layout defaults in the unfilled views.
                isContactLoaded = true;
                if (isContactDetailsLoaded) {
                    mProfileProgressBar.setVisibility(View.GONE);
                    mProfileContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void commandCompleted(Operation command) {
                mSubscriptionContact = ((ContactOperation) command).getResult();
                isContactLoaded = true;
                if (isContactDetailsLoaded) {
                    mProfileProgressBar.setVisibility(View.GONE);
                    mProfileContainer.setVisibility(View.VISIBLE);
                }
                // Name and address are written even while the container is still hidden; they are
                // simply revealed once the other load finishes. The first and last name are then
                // passed on as UserData.
                mProfileName.setText(CustomerUIHelper.getDisplayName(mSubscriptionContact));
                mProfileStreetName.setText(CustomerUIHelper.getUserAddress(mSubscriptionContact));
                mProfilePostalCodeAndCity.setText(CustomerUIHelper.getPostal(mSubscriptionContact));
                NorSentioManager.getInstance().sendUserData(
                    new UserData(mSubscriptionContact.firstName, mSubscriptionContact.lastName)
                );
            }

            @Override
            public void commandCancelled(Operation command) {
                // Cancellation hides the spinner but neither sets the flag nor shows the
                // container.
                mProfileProgressBar.setVisibility(View.GONE);
            }
        };
    }

    private void createContactDetailOperationListener() {
        mContactDetailListener = new SimpleOperationListener() {

            @Override
            public void commandFailed(Operation command) {
                isContactDetailsLoaded = true;
                if (isContactLoaded) {
                    mProfileProgressBar.setVisibility(View.GONE);
                    mProfileContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void commandCompleted(Operation command) {
                mContactDetails = ((ContactDetailsOperation) command).getResult();
                isContactDetailsLoaded = true;
                if (isContactLoaded) {
                    mProfileProgressBar.setVisibility(View.GONE);
                    mProfileContainer.setVisibility(View.VISIBLE);
                }

                // Phone and email are written only when non-empty; otherwise the views keep their
                // layout text. The device contacts are searched for a photo only when a phone
                // number exists.
                if (!TextUtils.isEmpty(mContactDetails.phoneNumber)) {
                    mProfilePhoneNumber.setText(ContactUtils.getFormattedPhoneNumber(mContactDetails.phoneNumber));
                    searchProfileImageInContacts(mContactDetails.phoneNumber);
                }

                if (!TextUtils.isEmpty(mContactDetails.emailAddress)) {
                    mProfileEmail.setText(mContactDetails.emailAddress);
                }

            }

            @Override
            public void commandCancelled(Operation command) {
                // As in the contact listener, cancellation only hides the spinner and leaves the
                // container hidden.
                mProfileProgressBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Looks up the number among device contacts. A contact with a thumbnail URI supplies its
     * thumbnail bitmap. A missing contact or missing URI falls back to the placeholder image.
     */
    private void searchProfileImageInContacts(String phoneNumber) {
        SubscriptionContact contact = ContactManager.getInstance().getContactByPhoneNumber(phoneNumber);
        if (contact != null && contact.getPhotoThumbnailUri() != null) {
            mProfileImageView.setImageBitmap(contact.getPhotoThumbnail(getActivity()));
        } else {
            mProfileImageView.setImageResource(R.drawable.placeholder_img_no_img_cell);
        }
    }

    private void updateSecurityValues() {
        setAntiVirusStatusViewValue();
    }

    /**
     * The text depends on whether antivirus is enabled and on the last scan time; the colour
     * resource depends only on the enabled state.
     */
    private void setAntiVirusStatusViewValue() {
        boolean isAntiVirusEnabled = SecurityManager.getInstance().isAntiVirusEnabled();
        Calendar lastScan = SecurityManager.getInstance().getLastScan();
        mAntiVirusStatus.setText(Utility.getAntivirusStatusText(isAntiVirusEnabled, lastScan, getActivity()));
        mAntiVirusStatus.setTextColor(getResources().getColor(Utility.getSecurityStatusColor(isAntiVirusEnabled)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only for the four security actions below. Every intent that reaches the receiver
        // therefore has one of these actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.talrimex.faktura.security.action.SECURITY_SETTIGS_CHANGED");
        intentFilter.addAction("no.talrimex.faktura.security.action.LICENSE_EXPIRED");
        intentFilter.addAction("no.talrimex.faktura.security.action.LICENSE_INIT_FAILED");
        intentFilter.addAction("no.talrimex.faktura.security.action.LICENSE_INIT_SUCCESS");
        // Registered in onStart and unregistered in onStop, so each registration is paired with
        // one unregistration. Broadcasts are handled only while the fragment is started.
        getActivity().registerReceiver(mLicenseStateChangedReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mLicenseStateChangedReceiver);
        super.onStop();
    }

    /**
     * A successful license initialisation or a change of security settings refreshes the stored
     * values and the antivirus status. An expired license or a failed license initialisation only
     * shows a short toast.
     */
    private BroadcastReceiver mLicenseStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the full intent at debug level for each broadcast received.
            Log.d("License state changed = " + intent.toString());
            if ("no.talrimex.faktura.security.action.LICENSE_INIT_SUCCESS".equals(intent.getAction())) {
                setViewStartingValues();
                updateSecurityValues();
            } else if ("no.talrimex.faktura.security.action.SECURITY_SETTIGS_CHANGED".equals(intent.getAction())) {
                setViewStartingValues();
                updateSecurityValues();
            } else if (intent.getAction().equals("no.talrimex.faktura.security.action.LICENSE_EXPIRED")) {
                // No views are refreshed here, so the status shown stays as it was until the next
                // resume or refresh broadcast.
                Toast.makeText(getActivity(), getString(R.string.security_license_expired), Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("no.talrimex.faktura.security.action.LICENSE_INIT_FAILED")) {
                Toast.makeText(getActivity(), getString(R.string.security_init_license_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

}
