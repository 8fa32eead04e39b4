/*
 * Abstract activity that runs one operation, supplied by getOperation, and shows its outcome.
 * onCreate reads the intent extras, then finds the views, then starts the operation. That order
 * matters because starting the operation shows the progress bar. The operation listener callbacks
 * drive the screen: success sets RESULT_OK and offers a close button, while failure sets
 * RESULT_CANCELED and offers a retry that queues a fresh operation. Back navigation is ignored
 * until the operation has finished.
 */
package no.talrimex.faktura.ui.common;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.util.ActionBarStyler;

public abstract class ResultActivity extends BaseActivity implements IOperationListener {

    public static final int RESULT_REQUEST = 1;

    protected TextView mTitle;
    protected TextView mDescription;
    protected ImageView mImage;
    protected Button mButton;

    private View mContentContaier;
    private ProgressBar mProgressBar;
    /**
     * Gates onBackPressed: it is reset to false when a command is queued and set to true on
     * success or failure.
     */
    private boolean mCommandFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Subclasses read their extras here, before getOperation is called, so the operation can
        // use them.
        setMembersFromExtra(getIntent());
        findViews();
        startOperation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    // Back is ignored while the operation is still running.
    @Override
    public void onBackPressed() {
        if (mCommandFinished) {
            finish();
        }
    }

    protected void setMembersFromExtra(Intent intent) {
    }

    protected abstract Operation getOperation();

    protected void findViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        int color = getResources().getColor(R.color.white);
        // Tints the indeterminate spinner white.
        mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mTitle = (TextView) findViewById(R.id.title);
        mDescription = (TextView) findViewById(R.id.description);
        mImage = (ImageView) findViewById(R.id.image);
        mButton = (Button) findViewById(R.id.button);
        mContentContaier = findViewById(R.id.content_container);
    }

    protected void setupActionBar(int title) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        ActionBarStyler.setCustomTitle(actionBar, getString(title));
    }

    protected void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mContentContaier.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Each call asks getOperation for a new command, marks it non-cancelable, and shows progress
     * before queueing it, so a retry repeats the whole sequence.
     */
    private void startOperation() {
        Operation command = getOperation();
        command.isNonCancelable = true;
        showProgress(true);
        OperationController.getInstance().queueCommand(command);
    }

    /**
     * Enables the button and turns it into a close action, which goes through onBackPressed and
     * finishes because the command has finished.
     */
    protected void onSuccess() {
        mCommandFinished = true;
        setResult(RESULT_OK);
        showProgress(false);
        mButton.setEnabled(true);
        mImage.setImageResource(R.drawable.green_mark);
        mButton.setText(getString(R.string.common_close));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The exception is not used here. The retry button restarts the operation, and commandQueued
     * then disables the button again.
     */
    protected void onFailed(Exception exception) {
        mCommandFinished = true;
        setResult(RESULT_CANCELED);
        showProgress(false);
        mButton.setEnabled(true);
        mImage.setImageResource(R.drawable.red_mark);
        mButton.setText(getString(R.string.common_retry));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOperation();
            }
        });
    }

    @Override
    public void commandStarted(Operation command) {
    }

    @Override
    public void commandInProgress(Operation command) {
    }

    @Override
    public void commandCompleted(Operation command) {
        onSuccess();
    }

    @Override
    public void commandFailed(Operation command) {
        mCommandFinished = true;
        Exception exception = command.getOperationException();
        onFailed(exception);
    }

    /**
     * Declared final and empty, so subclasses cannot react to cancellation; startOperation marks
     * every command non-cancelable.
     */
    @Override
    public final void commandCancelled(Operation command) {
    }

    @Override
    public void commandQueued(Operation command) {
        // Back and the button stay blocked from the moment a command is queued until it completes
        // or fails.
        mCommandFinished = false;
        mButton.setEnabled(false);
    }

    /**
     * Both overloads take the title as a resource id; the description is given either as a
     * resource id or as plain text.
     */
    protected void setMessage(int title, int description) {
        mTitle.setText(title);
        mDescription.setText(description);
    }

    protected void setMessage(int title, String description) {
        mTitle.setText(title);
        mDescription.setText(description);
    }

}
