/*
 * Stores, per location and server pair, the time of the last test and allows a new one only after
 * 24 hours.
 */
package unified.vpn.sdk

import java.util.concurrent.TimeUnit

class InternalTestFrequency(private val prefs: KeyValueStorage) {

    fun needTest(country: String, node: String) = try {
        val time = prefs.getLong(testKey(country, node), 0L)

        // A missing key reads as 0, so a test is due; any exception answers false.
        Math.abs(System.currentTimeMillis() - time).toDouble() > testTTL()
    } catch (th: Throwable) {
        false
    }

    private fun testKey(country: String, node: String?): String {
        return "internal_test_$country" + "_$node"
    }

    private fun testTTL(): Long {
        return TimeUnit.HOURS.toMillis(24)
    }

    fun testCompleted(countryCode: String, ip: String?) {
        prefs.edit()
            .putLong(testKey(countryCode, ip), System.currentTimeMillis())
            .apply()
    }
}
