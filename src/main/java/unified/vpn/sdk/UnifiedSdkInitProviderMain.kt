/*
 * Builds the content URI for the SDK init provider, using scheme content and an authority made of
 * the app's package name plus a fixed suffix.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.Uri

class UnifiedSdkInitProviderMain : SdkInitProvider() {
    companion object {
        private fun authority(context: Context): String = context.packageName + ".anchorfree.sdk.init.provider"

        fun getContentProviderUri(context: Context): Uri = Uri.Builder()
            .scheme("content")
            .authority(authority(context))
            .build()
    }
}
