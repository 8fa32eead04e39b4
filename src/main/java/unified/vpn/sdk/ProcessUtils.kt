/*
 * Finds out which of the app's processes the code is running in, and uses that to tell the main
 * process and the VPN process apart. The process checks share a cached name that
 * currentProcessName fills once a lookup gives a non-empty result.
 */
package unified.vpn.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import kotlin.jvm.JvmStatic

object ProcessUtils {
    private val LOGGER = Logger.create("ProcessUtils")
    /**
     * Empty means not yet resolved, so a failed lookup stores empty and the next call tries again.
     */
    private var cachedProcessName: String = ""

    // Reflective fallback for API levels without Application.getProcessName()
    private val processNameCompat: String
        private get() {
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val declaredMethod = activityThreadClass.getDeclaredMethod("currentProcessName")
                return declaredMethod.invoke(null) as String
            } catch (e: Throwable) {
                LOGGER.warning(e)
            }
            return ""
        }

    /**
     * Tries sources in order: the cache, Application.getProcessName on API 28 and up, the
     * reflective call, then the running processes matched by this pid; returns empty if all fail.
     */
    fun currentProcessName(context: Context): String {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }
        if (Build.VERSION.SDK_INT >= 28) {
            cachedProcessName = Application.getProcessName()
            return cachedProcessName
        }
        cachedProcessName = processNameCompat
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }
        val myPid = Process.myPid()
        val processes = (context.getSystemService("activity") as ActivityManager).runningAppProcesses
        if (processes == null) {
            cachedProcessName = ""
            return ""
        }
        for (processInfo in processes) {
            if (processInfo.pid == myPid) {
                cachedProcessName = processInfo.processName
                return cachedProcessName
            }
        }
        cachedProcessName = ""
        return ""
    }

    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val currentProcessName = currentProcessName(context)
        // The main process has the bare package name, with no suffix.
        return context.packageName == currentProcessName
    }

    fun isUidMine(context: Context, uid: Int): Boolean {
        val packagesForUid = context.packageManager.getPackagesForUid(uid)
        if (packagesForUid != null) {
            val packageName = context.packageName
            // True when any package sharing this uid is this app's own; a null list gives false.
            for (str in packagesForUid) {
                if (str == packageName) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun isVpnProcess(context: Context): Boolean {
        val currentProcessName = currentProcessName(context)
        val string = context.resources.getString(context.resources.getIdentifier("vpn_process_name", "string", context.packageName))
        // Matches the package joined with the resource value, e.g. com.example plus :vpn gives
        // com.example:vpn, or the resource value alone as a full name.
        return (context.packageName + string == currentProcessName) || (string == currentProcessName)
    }
}
