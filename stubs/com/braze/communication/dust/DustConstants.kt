// Stand-in for the Braze SDK's DustConstants, which the served SDK does not expose: only the TAG that
// PrefixTrimmer reads.
package com.braze.communication.dust

object DustConstants {
    const val TAG = "Dust"
}
