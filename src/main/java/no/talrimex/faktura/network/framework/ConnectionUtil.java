/*
 * Runs one HTTP request and turns any non-2xx reply into a typed exception. connect opens the
 * connection, applies headers from the params map, writes the optional body and reads the status
 * code. On success it hands the body to AppUtil.writeInputStreamToFile under the given file name
 * and returns the stream that call gives back. On failure it parses the JSON error body into a
 * numeric code and a lookup key, and sends a tracking event. It then resolves a readable message
 * from an AppUtil string, or from a second request to the config URL through getErrorMessage whose
 * result is stored in TelenorDBAdapter.
 */
package no.talrimex.faktura.network.framework;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.database.TelenorDBAdapter;
import no.talrimex.faktura.util.AccessTokenExpiredException;
import no.talrimex.faktura.util.ServerCodeException;
import no.talrimex.faktura.util.ServerErrorException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionUtil {

    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";
    public static final String REQUEST_METHOD_DELETE = "DELETE";

    /**
     * Runs the request on the calling thread and blocks until the status code is read. Errors come
     * out as exceptions, never as a null stream: a 401 gives AccessTokenExpiredException and any
     * other non-2xx code gives ServerErrorException or ServerCodeException. A null method means
     * GET, and an empty file name means "response.txt".
     */
    public static InputStream connect(String networkUrl, String RequestMethod,
            HashMap<String, String> params, byte[] data, String outputFileName,
            String nonEncryptedPassword, boolean debug)
            throws Exception {

        Log.d("api request", RequestMethod + " " + networkUrl);

        InputStream responseStream = null;

        HttpURLConnection mHttpConnection = null;

        // The name is passed on to AppUtil.writeInputStreamToFile on success, so callers such as
        // Operation pass their cache file name here.
        if (TextUtils.isEmpty(outputFileName)) {
            outputFileName = "response.txt";
        }

        if (RequestMethod == null) {
            RequestMethod = REQUEST_METHOD_GET;
        }

        URL url = new URL(networkUrl);

        if (url != null) {
            mHttpConnection = (HttpURLConnection) url.openConnection();

            // TIME_OUT_READ is used for both the connect and the read timeout.
            mHttpConnection.setConnectTimeout(TelenorConstants.TIME_OUT_READ);
            mHttpConnection.setReadTimeout(TelenorConstants.TIME_OUT_READ);
            mHttpConnection.setRequestMethod(RequestMethod);

            if (params != null) {
                setRequestProperties(mHttpConnection, params);
            }
            // Output is enabled for a request with a body, and on API level 13 and below for all.
            if (Build.VERSION.SDK_INT <= 13 || data != null) {
                mHttpConnection.setDoOutput(true);
            }

            mHttpConnection.connect();
        }

        if (mHttpConnection != null) {
            // The body can only be written after connect() and before the response code is read,
            // because reading the code ends the request phase.
            if (data != null) {
                DataOutputStream dataStream = new DataOutputStream(
                        mHttpConnection
                                .getOutputStream());
                dataStream.write(data);
                dataStream.close();
            }

            int responseCode = 0;

            // A single retry only: if the second getResponseCode also throws, the IOException
            // leaves connect with no further handling.
            try {
                responseCode = mHttpConnection.getResponseCode();
            } catch (IOException e) {
                // Retrying on IOException for getting the response code if for some reason there is an error.
                Log.d("Error while reading responsecode, trying once more", "" + e);
                responseCode = mHttpConnection.getResponseCode();
            }

            Log.w("response code", "" + responseCode);

            // The range is 200 inclusive to 300 exclusive. For example, 204 counts as success,
            // while 199 or 304 take the error branch.
            boolean isConnectedSuccesFully = !((responseCode < HttpURLConnection.HTTP_OK)
                    || (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE)) ? true
                    : false;
            if (isConnectedSuccesFully) {
                responseStream = mHttpConnection.getInputStream();

                responseStream = AppUtil.writeInputStreamToFile(outputFileName,
                        responseStream);

            } else {

                // The error body is read fully into a string here, because both the tracking event
                // and the two parsers below use it.
                String msg = AppUtil.readStream(mHttpConnection
                        .getErrorStream());

                //Tracking
                int apiErrorCode = parseErrorCode(msg);
                OmnitureManager.getActionBuilder()
                        .addApiUrl(RequestMethod, networkUrl)
                        .addApiErrorCode(apiErrorCode)
                        .addApiResponseCode(responseCode)
                        .addApiResponse(msg)
                        .setName(R.string.tracking_action_api_error)
                        .build().send();

                // The key has the form "resource:errorCode:LANG", and it is also the database key
                // that the fetched message is stored under below.
                String errorKeyData = parseErrorKeyData(msg);
                // The 401 check comes first, so an expired token never triggers the config lookup.
                // Operation.getRawResponse catches this exception to log the user out.
                if (responseCode == 401) {
                    throw new AccessTokenExpiredException(responseCode,
                            "Access token expired");
                } else if (AppUtil.errorMessageWithSameTimeStamp(errorKeyData)
                        && !TextUtils.isEmpty(AppUtil
                        .getStringForErrorCode(errorKeyData))) {
                    throw new ServerErrorException(
                            AppUtil.getStringForErrorCode(errorKeyData),
                            apiErrorCode, msg, networkUrl);
                } else {
                    // Fetch the error message text from the server config.
                    String urlStr = TelenorConstants.URL_BASE + TelenorConstants.CONFIG_URL + "" + errorKeyData;
                    String error = getErrorMessage(urlStr, REQUEST_METHOD_GET, params);

                    // A config reply without a "value" field gives an empty string, not null, so
                    // that case still stores an entry and throws ServerErrorException with an
                    // empty message.
                    if (error != null) {
                        TelenorDBAdapter dbAdapter = TelenorDBAdapter.getInstance();
                        dbAdapter.updateEntryForKey(errorKeyData, error,
                                dbAdapter.getTimeStamp());
                        throw new ServerErrorException(error, apiErrorCode, msg, networkUrl);
                    } else {
                        throw new ServerCodeException(apiErrorCode, msg);
                    }
                }
            }

            // Only the success path reaches this point, since every error branch above throws
            // before it.
            if (mHttpConnection != null) {
                mHttpConnection.disconnect();
            }
        }
        return responseStream;
    }

    /**
     * retrieve the user specific error message
     *
     * @param networkUrl
     * @param requestMethod
     * @param params
     */
    private static String getErrorMessage(String networkUrl,
            String requestMethod, HashMap<String, String> params) {

        String jsonResponse = null;
        try {
            URL url = new URL(networkUrl);

            InputStream responseStream = null;
            HttpURLConnection mHttpConnection = null;

            if (url != null) {
                mHttpConnection = (HttpURLConnection) url.openConnection();

                mHttpConnection
                        .setConnectTimeout(TelenorConstants.TIME_OUT_READ);
                mHttpConnection.setReadTimeout(TelenorConstants.TIME_OUT_READ);

                mHttpConnection.setRequestMethod(requestMethod);
                if (params != null) {
                    setRequestProperties(mHttpConnection, params);
                }

                if (Build.VERSION.SDK_INT <= 13) {
                    mHttpConnection.setDoOutput(true);
                }

                mHttpConnection.connect();
            }
            /**
             * Parsing json response in case of success.
             */
            if (mHttpConnection != null) {

                mHttpConnection.getResponseMessage();
                Log.w("response", "" + mHttpConnection.getResponseCode());
                // A 204 reply usually has an empty body, which parseMessageContent fails to parse,
                // so it returns null.
                if (mHttpConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                        || mHttpConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    responseStream = mHttpConnection.getInputStream();
                    jsonResponse = AppUtil.readStream(responseStream);
                    jsonResponse = parseMessageContent(jsonResponse);
                }

                if (mHttpConnection != null) {
                    mHttpConnection.disconnect();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonResponse;
    }

    /**
     * Method to parse receive message content.
     *
     * @param msg
     * @return the "value" field, or null
     */
    private static String parseMessageContent(final String msg) {
        String value = null;
        JSONObject jsonObject = null;
        if (msg != null) {
            try {
                jsonObject = new JSONObject(msg);
                if (jsonObject != null) {
                    // optString gives "" when the key is missing, so a valid JSON reply without
                    // "value" returns "" rather than null.
                    value = jsonObject.optString("value");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Parsing errorCode from server response.
     *
     * @return the error code, or -1 if it cannot be parsed
     */
    private static int parseErrorCode(final String msg) {
        int errorCode = -1;
        if (msg == null) {
            return errorCode;
        }
        try {
            // msg may be null when the error stream was empty. In that case -1 is returned
            // without parsing.
            JSONObject jsonObject = new JSONObject(msg);
            // optInt returns 0 when "errorCode" is missing or not numeric, so -1 only means the
            // body was null or not valid JSON.
            errorCode = jsonObject
                    .optInt("errorCode");
        } catch (JSONException e) {
        }
        return errorCode;
    }

    /**
     * Method for building the error message key from the server response.
     *
     * @param msg
     * @return the key, or null
     */
    private static String parseErrorKeyData(String msg) {
        String errorKeyData = null;
        if (msg != null) {
            try {
                // "nob" is the ISO 639-2 code for Norwegian Bokmål. Every other device language
                // falls back to the "EN" suffix.
                String defaultLocaleLanguage = Locale.getDefault()
                        .getISO3Language();
                JSONObject jsonObject = new JSONObject(msg);
                String resourceID = jsonObject
                        .optString("resourceId");

                // Everything from the last dash onward is dropped. For example, resourceId
                // "invoice-list-42" with errorCode "1001" on an English device gives
                // "invoice-list:1001:EN". A resourceId with no dash gives ":1001:EN".
                if (resourceID.lastIndexOf("-") != -1)
                    resourceID = resourceID.substring(0,
                            resourceID.lastIndexOf("-"));
                else
                    resourceID = "";

                String errorCode = jsonObject
                        .optString("errorCode");
                if (defaultLocaleLanguage
                        .equalsIgnoreCase("nob")) {
                    errorKeyData = resourceID + ":" + errorCode + ":"
                            + "NO";
                } else {
                    errorKeyData = resourceID + ":" + errorCode + ":"
                            + "EN";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return errorKeyData;
    }

    /**
     * Setting request properties for Http Connection.
     *
     * @param params
     * @param mHttpConnection
     */
    private static void setRequestProperties(HttpURLConnection mHttpConnection,
            HashMap<String, String> params) {
        // Each entry becomes a request header via setRequestProperty, which replaces any earlier
        // value for the same key.
        Set<String> keys = params.keySet();
        if (mHttpConnection != null) {
            for (String key : keys) {
                mHttpConnection.setRequestProperty(key, params.get(key));
            }
        }
    }

}
