/*
 * Resolves hostnames for OkHttp through a list of RoutedProtectedDns resolvers: the device's DNS
 * servers first, then 8.8.8.8. A lookup tries them in order and stops at the first one that
 * returns addresses, and any resolver that throws is logged and skipped.
 */
package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress
import kotlin.jvm.JvmStatic
import okhttp3.Dns

class ProtectedDns private constructor(private val delegates: List<RoutedProtectedDns>) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val result: MutableList<InetAddress> = ArrayList()
        for (delegate in delegates) {
            try {
                val addresses = delegate.lookup(hostname)
                result.addAll(addresses)
                // An empty answer falls through to the next resolver; if all fail, the result is
                // an empty list, not an exception.
                if (addresses.isNotEmpty()) {
                    break
                }
            } catch (t: Throwable) {
                LOGGER.error(t)
            }
        }
        return result
    }

    companion object {
        private val LOGGER = Logger.create("ProtectedDns")

        @JvmStatic
        fun create(context: Context, vpnRouter: VpnRouter): ProtectedDns? {
            return try {
                val delegates: MutableList<RoutedProtectedDns> = ArrayList<RoutedProtectedDns>()

                val systemDnsConfig = SystemDnsConfig(context)

                for (inetAddress in systemDnsConfig.read()) {
                    delegates.add(RoutedProtectedDns(inetAddress, vpnRouter))
                }
                // Added last, so it is asked only after every system server gave nothing or threw.
                delegates.add(
                        RoutedProtectedDns(
                                InetAddress.getByName("8.8.8.8"),
                                vpnRouter
                        )
                )
                ProtectedDns(delegates)
            } catch (t: Throwable) {
                LOGGER.error(t, "create")
                // Any failure while building the list gives null, which callers must handle.
                null
            }
        }
    }
}
