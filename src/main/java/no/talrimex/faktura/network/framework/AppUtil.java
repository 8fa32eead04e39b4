/*
 * Static helpers behind the response cache, plus a few app-wide lookups. Responses are saved into
 * the current cache directory and read back from it; makeCurrentCacheOlder moves them to the old
 * directory and bumps a generation counter. getAvailabilityLevel tells fresh, aged and missing
 * data apart by where a file lies, and fragments detect an aging through the counter. Cache moves,
 * cache writes and the fragment map are guarded by the class lock. Error texts come from
 * TelenorDBAdapter, and the remaining helpers wrap system services, dialogs and the widget
 * interval preference.
 */
package no.talrimex.faktura.network.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.database.TelenorDBAdapter;

/**
 * Static helpers shared by the network framework and the screens: streams and the response cache,
 * the error-message database, connectivity, dialogs and a few settings.
 */
public abstract class AppUtil {

    /**
     * Bumped each time the current cache is made older; fragments compare it with the value they
     * stored to see whether the cache aged since.
     */
    private static int sCacheGeneration = 0;
    /**
     * Keyed by fragment class name, so all instances of one fragment class share an entry; it is
     * read and written only under the class lock.
     */
    private static final Map<String, Integer> sStoredCacheStates = new HashMap<>();

    /**
     * @return the whole stream as UTF-8 text, "" for a null stream.
     */
    public static String readStream(InputStream stream) throws IOException {
        // A null stream gives an empty string instead of an exception; otherwise the stream is
        // read fully and then closed.
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(stream, out);
        stream.close();
        return out.toString("UTF-8");
    }

    public static String readFile(File file) throws IOException {
        return readStream(new FileInputStream(file));
    }

    /**
     * Saves the stream as fileName in the current cache directory and returns a stream on the
     * saved copy, so it can be read after the connection is closed. Synchronized with
     * makeCurrentCacheOlder, which would otherwise move the file away before it is opened again.
     */
    public static synchronized InputStream writeInputStreamToFile(String fileName, InputStream stream) throws IOException {
        File dir = new File(TelenorConstants.CACHE_DIR);
        dir.mkdirs();
        // A null name falls back to RESPONSE_FILE_NAME, and an existing file of that name is
        // overwritten.
        File file = new File(dir, fileName == null ? TelenorConstants.RESPONSE_FILE_NAME : fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(stream, out);
        } finally {
            // Both streams are closed even when the copy fails, so the network stream is released
            // either way.
            out.close();
            stream.close();
        }
        // The returned stream is new and open, and the caller must close it.
        return new FileInputStream(file);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        // Copies in 4096-byte chunks until read reports no more data, which is -1 at the end of
        // the stream.
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * @return FRESH_CACHE when a current copy of the file is cached, CACHE when only an older one
     * is, else SERVER.
     */
    public static DataSource getAvailabilityLevel(String fileName) {
        // The current directory wins: a file in both directories gives FRESH_CACHE, and one only
        // in the old directory gives CACHE, as happens after makeCurrentCacheOlder has moved it.
        if (new File(TelenorConstants.CACHE_DIR, fileName).exists()) {
            return DataSource.FRESH_CACHE;
        } else if (new File(TelenorConstants.CACHE_DIR_OLD, fileName).exists()) {
            return DataSource.CACHE;
        }
        return DataSource.SERVER;
    }

    /**
     * Moves the current cache into the old-cache directory, so the next FRESH_CACHE read goes to
     * the server while CACHE reads still find the old copy.
     */
    public static synchronized void makeCurrentCacheOlder() {
        File[] files = new File(TelenorConstants.CACHE_DIR).listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, and then
        // there is nothing to move.
        if (files != null) {
            File oldDir = new File(TelenorConstants.CACHE_DIR_OLD);
            oldDir.mkdirs();
            for (File file : files) {
                File target = new File(oldDir, file.getName());
                // An older copy with the same name is deleted first, because renameTo can fail
                // when the target exists; each file keeps its name in the old directory.
                target.delete();
                file.renameTo(target);
            }
        }
        // Bumped even when there were no files, so every call counts as an aging for
        // isCacheMadeOlder.
        sCacheGeneration++;
    }

    public static synchronized void setStoredCacheState(Fragment fragment) {
        // Records the current generation for this fragment class; for example, 3 after the cache
        // has been aged three times in this process.
        sStoredCacheStates.put(fragment.getClass().getName(), sCacheGeneration);
    }

    /**
     * @return true once per aging of the cache since the fragment last stored its state.
     */
    public static synchronized boolean isCacheMadeOlder(Fragment fragment) {
        Integer stored = sStoredCacheStates.get(fragment.getClass().getName());
        // Storing before comparing makes the answer true only once per aging: with 2 stored and a
        // generation of 4, the first call returns true and the next one false.
        setStoredCacheState(fragment);
        // A fragment with no stored state returns false; the Integer is unboxed, so the comparison
        // is by value.
        return stored != null && stored != sCacheGeneration;
    }

    public static void clearCache() {
        // Empties only the current directory, so aged copies stay readable as CACHE.
        deleteFiles(new File(TelenorConstants.CACHE_DIR));
    }

    public static void deleteCache() {
        // Empties both directories, after which getAvailabilityLevel reports SERVER for every
        // file.
        deleteFiles(new File(TelenorConstants.CACHE_DIR));
        deleteFiles(new File(TelenorConstants.CACHE_DIR_OLD));
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only the direct entries of the directory are deleted, and the directory itself
                // is kept.
                file.delete();
            }
        }
    }

    public static boolean databseExist() {
        return TelenorApplication.getContext().getDatabasePath(TelenorDBAdapter.DATABASE_NAME).exists();
    }

    /**
     * @return true when the stored message for key carries the database's current time stamp.
     */
    public static boolean errorMessageWithSameTimeStamp(String key) {
        // A null key returns false without querying the database.
        if (key == null) {
            return false;
        }
        TelenorDBAdapter adapter = TelenorDBAdapter.getInstance();
        Cursor cursor = adapter.getTimeStampForKey(key);
        try {
            // Compares column 0 of the first row with the adapter's current time stamp; no row
            // gives false, and the cursor is closed either way.
            return cursor.moveToFirst() && adapter.getTimeStamp().equals(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the stored message text for key, or "" when there is none.
     */
    public static String getStringForErrorCode(String key) {
        if (key == null) {
            return "";
        }
        Cursor cursor = TelenorDBAdapter.getInstance().getValueForKey(key);
        try {
            String value = cursor.moveToFirst() ? cursor.getString(TelenorDBAdapter.ERROR_VALUE_INDEX) : null;
            // A null key, no row or a null column all give "".
            return value == null ? "" : value;
        } finally {
            cursor.close();
        }
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) TelenorApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true for the failures that mean the server could not be reached.
     */
    public static boolean isThisNetworkError(Exception e) {
        // instanceof also matches subclasses, while an error response from a server that was
        // reached is none of these types and returns false.
        return e instanceof ConnectException || e instanceof UnknownHostException
                || e instanceof SocketTimeoutException;
    }

    public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        // The dialog has only an OK button, which runs listener when pressed.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void hidekeyBoard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getApplicationVersionCode() {
        Context context = TelenorApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }

    /**
     * @param minutes the widget update interval
     */
    public static void setTimeInterval(Context context, long minutes) {
        context.getSharedPreferences(TelenorConstants.APPLICATION_PREF, Context.MODE_PRIVATE).edit()
                .putLong(TelenorConstants.KEY_TIME_INTERVAL, minutes).commit();
    }

    /**
     * @return the widget update interval in minutes
     */
    public static long getTimeInterval(Context context) {
        // Reads the same preference file and key as setTimeInterval, falling back to
        // DEFAULT_WIDGET_UPDATE_FREQUENCY when nothing is stored.
        return context.getSharedPreferences(TelenorConstants.APPLICATION_PREF, Context.MODE_PRIVATE)
                .getLong(TelenorConstants.KEY_TIME_INTERVAL, TelenorConstants.DEFAULT_WIDGET_UPDATE_FREQUENCY);
    }

    public static String getUsageTypeName(UsageType usageType) {
        int name;
        switch (usageType) {
            case DATA:
                name = R.string.usage_type_data;
                break;
            case TALK:
                name = R.string.usage_type_talk;
                break;
            case SMS:
                name = R.string.usage_type_sms;
                break;
            case MMS:
                name = R.string.usage_type_mms;
                break;
            case BANDWIDTH:
                name = R.string.usage_type_bandwidth;
                break;
            // Any other UsageType value falls back to the generic name; a null usageType throws
            // NullPointerException from the switch.
            default:
                name = R.string.usage_type_other;
                break;
        }
        return TelenorApplication.getContext().getString(name);
    }
}
