/*
 * Immutable snapshot of the login state, opt-out flag and UI language. getCurrentInstance takes it
 * from the application managers, and toJsonObject turns it into a JSON object.
 */
package no.talrimex.faktura.data.norsentio;

import com.google.gson.JsonObject;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.bl.UserManager;

public class UserState {

    // JSON Keys
    private static final String PROPERTY_LOGGED_IN = "loggedIn";

    private static final String PROPERTY_OPTED_OUT = "optedOut";

    private static final String PROPERTY_LANGUAGE = "language";

    public final boolean loggedIn;
    public final boolean optedOut;
    public final String language;

    private UserState(boolean loggedIn, boolean optedOut, String language) {
        this.loggedIn = loggedIn;
        this.optedOut = optedOut;
        this.language = language;

    }

    /**
     * Builds the object by hand with the loggedIn and optedOut keys, whose values are JSON
     * booleans.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PROPERTY_LOGGED_IN, loggedIn);
        jsonObject.addProperty(PROPERTY_OPTED_OUT, optedOut);
        return jsonObject;
    }

    /**
     * Reads the current values on each call, so the result reflects the state at that moment and
     * does not update later. loggedIn is true when the user manager reports a valid access token.
     */
    public static UserState getCurrentInstance() {
        return new UserState(UserManager.getInstance().hasValidAccessToken(),
            NorSentioManager.getInstance().isOptOut(),
            TelenorApplication.getContext().getString(R.string.common_current_language));
    }
}
