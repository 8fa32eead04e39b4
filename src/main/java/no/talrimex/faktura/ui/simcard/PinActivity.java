/*
 * Base class for screens that take a PIN. It inflates the PIN layout, shows the submit button only
 * while SimCardManager accepts the typed text as a valid local PIN, and passes the text to the
 * subclass through onPinButtonClicked. Subclasses fill in the header and description through
 * setHeaderText and setDescription, which rely on initViews having run during onCreate. A
 * RESULT_OK for request code 1 is passed back to this screen's caller before finishing.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.simcard.SimCardManager;
import no.talrimex.faktura.ui.common.BaseActivity;

public abstract class PinActivity extends BaseActivity {

	private Button mPinButton;
	private EditText mPinText;
	private TextView mDescriptionText;
	private TextView mHeaderText;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sim_card_pin);
		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Called only from the button, which is visible only while the current text passes
	 * isLocalPinValid; the text is passed as typed.
	 */
	protected abstract void onPinButtonClicked(String pin);


	/**
	 * Overrides must call this, because the setters below use the text view fields assigned here.
	 */
	protected void initViews() {
		mPinButton = (Button) findViewById(R.id.pin_button);
		mPinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onPinButtonClicked(mPinText.getText().toString());
			}
		});

		mPinText = (EditText) findViewById(R.id.pin_text);
		mPinText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void afterTextChanged(final Editable s) {
				// The check runs again after every edit, so the button appears or disappears as
				// the text becomes valid or invalid.
				mPinButton.setVisibility(SimCardManager.getInstance().isLocalPinValid(s.toString()) ? View.VISIBLE : View.GONE);
			}
		});

		// show pin button only for a valid pin
		mPinButton.setVisibility(SimCardManager.getInstance().isLocalPinValid(mPinText.getText().toString()) ? View.VISIBLE : View.GONE);
		mDescriptionText = (TextView) findViewById(R.id.description_text);

		mHeaderText = (TextView) findViewById(R.id.header_title);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// A subclass that starts a follow-up screen with request code 1 has its RESULT_OK
			// passed on to this activity's caller; any other result keeps this screen open.
			case 1: // result from the started activity
				// if action completed successfully
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;
		}
	}

	/**
	 * Valid only after initViews, since mDescriptionText is null before it runs.
	 */
	protected void setDescription(final String description) {
		mDescriptionText.setText(description);
	}

	/**
	 * Takes a string resource ID, unlike setDescription, which takes the text itself.
	 */
	protected void setHeaderText(final int resId) {
		mHeaderText.setText(resId);
	}
}
