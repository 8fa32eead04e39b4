/*
 * Rotates servers by ordering them on when each address was last put first, with addresses never
 * chosen (time 0) leading.
 */
package unified.vpn.sdk

class RoundRobinIpsRotator : ServerIpsRotator {

    private val frequencies = mutableMapOf<String, Long>()

    override fun rotate(credentials: PartnerApiCredentials): List<CredentialsServer> {
        if (credentials.servers.isEmpty()) {
            return emptyList()
        }
        val result = credentials.servers.sortedBy {
            ipFrequency(it.address)
        }
        // Stamping the head makes it sort last next time; sortedBy is stable, so ties keep input
        // order.
        frequencies[result.first().address] = System.currentTimeMillis()
        return result
    }

    private fun ipFrequency(ip: String): Long {
        return frequencies[ip] ?: 0
    }
}
