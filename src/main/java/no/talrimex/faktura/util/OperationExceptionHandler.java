/*
 * Maps a failed operation or an exception to a user-facing alert dialog through
 * AppUtil.showAlertDialog. The given click listener is attached to each dialog. Only the message
 * text varies by exception type.
 */
package no.talrimex.faktura.util;

import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import no.talrimex.faktura.R;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;

import org.json.JSONException;

/**
 * Shows error dialogs for failed operations and exceptions.
 *
 */
public class OperationExceptionHandler {

    private final Context mContext;

    public OperationExceptionHandler(final Context context) {
        mContext = context;
    }

    /**
     * For ServerErrorException, the operation's own error message is shown. Any other exception,
     * including null, goes through the exception-based overload.
     */
    public void handle(final Operation operation, final DialogInterface.OnClickListener OnClickListener) {
        final Exception e = operation.getOperationException();

        if(e instanceof ServerErrorException) {
            AppUtil.showAlertDialog(mContext, operation.getErrorMessage(), OnClickListener);
        } else {
            handle(e, OnClickListener);
        }
    }

    /**
     * The checks run in order and the first match wins. An IOException only gets the no-connection
     * text when AppUtil.isOnline() reports offline; otherwise it falls through to the later
     * checks. A null exception fails every check and ends with the unknown-error text.
     */
    public void handle(final Exception e, DialogInterface.OnClickListener OnClickListener) {
        if(e instanceof JsonSyntaxException) {
            AppUtil.showAlertDialog(mContext, getString(R.string.common_unknown_error), OnClickListener);
        } else if(e instanceof JSONException) {
            AppUtil.showAlertDialog(mContext, getString(R.string.common_unknown_error), OnClickListener);
        } else if(e instanceof ServerErrorException) {
            AppUtil.showAlertDialog(mContext, e.getMessage(), OnClickListener);
        } else if(e instanceof IOException && !AppUtil.isOnline()) {
            AppUtil.showAlertDialog(mContext, getString(R.string.network_error_no_connection_popup_title), OnClickListener);
        } else if(e != null && e.getMessage() != null && e.getMessage().contains("logged_out")) {
            AppUtil.showAlertDialog(mContext, getString(R.string.network_error_timed_out_popup_message), OnClickListener);
        } else {
            AppUtil.showAlertDialog(mContext, getString(R.string.common_unknown_error), OnClickListener);
        }
    }

    private String getString(int resourceId) {
        return mContext.getString(resourceId);
    }
}
