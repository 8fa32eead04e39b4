/*
 * Turns a loading failure into one fixed user message when the provider is created, and inflates
 * header views that show it. The static factory is the only way to create an instance, and the
 * checks run in order, so the first match wins.
 */
package no.talrimex.faktura.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import org.json.JSONException;

import java.io.IOException;

import no.talrimex.faktura.R;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.util.ServerErrorException;

/**
 * Builds the header shown above a screen's content when loading failed, telling the user why:
 * no connection, logged out, a server message, or an unknown error.
 */
public class ErrorHeaderProvider {

	private final Context mContext;
	private final String mMessage;

	private ErrorHeaderProvider(Context context, String message) {
		mContext = context;
		mMessage = message;
	}

	/**
	 * The message follows the same order of checks as the error dialogs: parse failures, server
	 * text, network failures, logged out; anything else (also null) is an unknown error.
	 */
	public static ErrorHeaderProvider createFromException(Context context, Exception exception) {
		String message;
		// Parse errors come first, so they read as an unknown error even when they also carry a
		// message.
		if (exception instanceof JsonSyntaxException || exception instanceof JSONException) {
			message = context.getString(R.string.common_unknown_error);
		} else if (exception instanceof ServerErrorException && exception.getMessage() != null) {
			// Reached only when the message is non-null; a ServerErrorException without one falls
			// through to the later checks.
			message = exception.getMessage();
		} else if (AppUtil.isThisNetworkError(exception)
				|| (exception instanceof IOException && !AppUtil.isOnline())) {
			// Reached for a recognised network error, or for any IOException while offline; an
			// IOException while online falls through to the checks below.
			message = context.getString(R.string.network_error_no_connection_popup_title);
		} else if (exception != null && exception.getMessage() != null && exception.getMessage().contains("logged_out")) {
			// Any exception whose message contains "logged_out" gets the timed-out text; the null
			// checks above guard getMessage.
			message = context.getString(R.string.network_error_timed_out_popup_message);
		} else {
			message = context.getString(R.string.common_unknown_error);
		}
		return new ErrorHeaderProvider(context, message);
	}

	/**
	 * A new view on every call, ready to be added to the screen's header container.
	 */
	public View getErrorHeaderView() {
		// Inflated without a parent, so the root's XML layout parameters are dropped and the
		// container it is added to supplies its own.
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_error_header, null);
		TextView text = (TextView) view.findViewById(R.id.error_header_text);
		text.setText(mMessage);
		return view;
	}
}
