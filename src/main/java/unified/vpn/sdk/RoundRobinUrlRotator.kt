/*
 * Picks a domain from a DomainSource by scoring each one on the last success, failure and return
 * times stored in ReportUrlPrefs. Callers report outcomes through success and failure, which
 * update those prefs. provide then sorts by score, breaks ties by source order, and records the
 * winner as returned.
 */
package unified.vpn.sdk

class RoundRobinUrlRotator(
    private val reportUrlPrefs: ReportUrlPrefs,
    private val domainSource: DomainSource
) {

    interface DomainSource {
        fun domains(): List<String>
    }

    private class DomainData(
        val domain: String,
        val lastSuccess: Long,
        val lastFail: Long,
        val lastReturn: Long
    )

    @Synchronized
    fun failure(httpUrl: String, error: VpnException) {
        LOGGER.verbose(error, String.format("Mark url %s failure", httpUrl))
        reportUrlPrefs.markDomainError(httpUrl, error)
    }

    @Synchronized
    fun success(httpUrl: String) {
        reportUrlPrefs.markDomainSuccess(httpUrl)
        LOGGER.verbose("Mark url %s success", httpUrl)
    }

    // Higher score means the domain is preferred.
    @Suppress("ComplexMethod")
    private fun calculatePoints(domainData: DomainData) = domainData.run {
        // Example: an untried domain scores 1+2+1 = 4. One that succeeded since it was last
        // provided and never failed scores 4+1+2 = 7. One that only failed after being provided
        // scores -1-1+2-1 = -1.
        var points = 0
        if (lastSuccess != 0L) {
            points += 4
        }
        if (lastFail == 0L) {
            points++
        }
        if (lastFail != 0L) {
            points--
        }
        if (lastFail > lastSuccess) {
            points--
        }
        if (lastSuccess == 0L) {
            points += 2
        }
        if (lastReturn == 0L) {
            points++
        }
        if (lastFail != 0L && lastFail >= lastReturn) {
            points--
        }
        if (lastSuccess > lastReturn) {
            points += 2
        }
        points
    }

    fun provide(): String {
        val urls = domainSource.domains()
        if (urls.isEmpty()) {
            // An empty source yields an empty string, and no return is recorded.
            return ""
        }
        if (urls.size == 1) {
            return urls[0]
        }
        val data = mutableListOf<DomainData>()
        urls.forEach {
            val lastFail = reportUrlPrefs.getLastFail(it)
            val lastSuccess = reportUrlPrefs.getLastSuccess(it)
            val lastReturn = reportUrlPrefs.getLastReturn(it)
            data.add(DomainData(it, lastSuccess, lastFail, lastReturn))
        }
        data.sortWith { p1, p2 ->
            val p2points = calculatePoints(p2)
            val p1points = calculatePoints(p1)
            // Sorts descending by score; equal scores fall back to the domain's position in the
            // source list.
            var sub = p2points - p1points
            if (sub == 0) {
                sub = urls.indexOf(p1.domain) - urls.indexOf(p2.domain)
            }
            sub
        }
        val domain = data[0].domain
        LOGGER.verbose("Provide url %s", domain)
        // Marking the return costs this domain the never-returned point and the
        // success-after-return bonus on the next call, until a newer success restores the bonus.
        reportUrlPrefs.markDomainReturn(domain)
        return domain
    }

    companion object {
        private val LOGGER = Logger.create("RoundRobinUrlRotator")
    }
}
