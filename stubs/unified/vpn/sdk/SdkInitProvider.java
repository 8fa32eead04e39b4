// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the provider that the platform
// creates before the app's onCreate (the manifest declares it as UnifiedSdkInitProviderMain); it
// hands the application context to the SDK. It serves no data.
package unified.vpn.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SdkInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        UnifiedSdk.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
