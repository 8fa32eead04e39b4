/*
 * Collects a SIM number, shows the activate button only while the typed text passes the SIM
 * manager's local check, and hands the number with the two msisdn extras to
 * ActivateResultActivity. When that screen returns RESULT_OK, this one finishes with RESULT_OK for
 * its own caller; any other result leaves the form open for another try.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.simcard.SimCardManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.view.RightDrawableOnTouchListener;

public class ActivateActivity extends BaseActivity {

    /**
     * Private keys, so only startActivateActivityForResult fills these extras.
     */
    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.sims.extra.MSISDN";
    private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.sims.extra.SIM_MSISDN";

    /**
     * Request codes are scoped to this activity's onActivityResult, so 1 only has to be unique
     * here.
     */
    private static final int REQUEST_ACTIVATE_RESULT = 1;

    private Button mActivateButton;
    private EditText mSimNumberText;

    private String mMsisdn;
    private String mSimMsisdn;

    public static void startActivateActivityForResult(Activity activity, String msisdn,
            String simMsisdn, int requestCode) {
        Intent intent = new Intent(activity, ActivateActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_card_activate);

        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);

        initViews();

        setCustomTitle(getString(R.string.activate_simcard_title));

        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_activate_sim).build()
                .send();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
            case android.R.id.home:
                isHandled = true;
                onBackPressed();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    private void initViews() {
        mActivateButton = (Button) findViewById(R.id.activate_button);
        mActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed number goes out as the ICC id and is read at click time; since the
                // button is only visible while the text passes the local check, the value sent has
                // passed it.
                ActivateResultActivity.startOrderNewResultActivityForResult(ActivateActivity.this,
                        mMsisdn, mSimMsisdn, mSimNumberText.getText().toString(),
                        REQUEST_ACTIVATE_RESULT);
            }
        });

        mSimNumberText = (EditText) findViewById(R.id.sim_number_text);
        mSimNumberText.setOnTouchListener(new RightDrawableOnTouchListener(mSimNumberText) {
            @Override
            @SuppressWarnings("deprecation")
            public boolean onDrawableTouch(final MotionEvent event) {
                // TODO open camera
                Toast.makeText(ActivateActivity.this, "TODO open camera", Toast.LENGTH_SHORT)
                        .show();
                event.setAction(MotionEvent.ACTION_CANCEL);
                return false;
            }
        });
        mSimNumberText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecked after every edit; GONE also frees the button's layout space while the
                // number is invalid.
                mActivateButton.setVisibility(SimCardManager.getInstance().isLocalSimNumberValid(
                        s.toString()) ? View.VISIBLE : View.GONE);
            }
        });

        // Covers the text present when the views are built, before any edit fires the watcher.
        mActivateButton.setVisibility(SimCardManager.getInstance().isLocalSimNumberValid(
                mSimNumberText.getText().toString()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ACTIVATE_RESULT:
                // Only RESULT_OK closes this screen; a cancelled result screen returns here with
                // the typed number intact.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                break;
        }
    }
}
