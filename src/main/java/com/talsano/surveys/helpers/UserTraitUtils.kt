/*
 * Works out which visitor attributes still need sending by comparing values already sent with the
 * current traits.
 */
package com.talsano.surveys.helpers

import com.talsano.surveys.traits.UserTrait
import com.talsano.surveys.utils.FeatureFlags

internal object UserTraitUtils {
    fun getVisitorAttributes(
        alreadySentAttributes: Map<String, String?>,
        currentTraits: List<UserTrait>
    ): Map<String, String?> {
        val currentTraitsMap = currentTraits.associateBy({ it.key }, { it.value })
        // Example: sent {a=1, b=2} and traits a=1, b=3, c=4 give {b=3, c=4}. A sent key whose
        // trait is absent or null is also dropped. If a key repeats among the traits, the last one
        // wins.
        val newAttributes = alreadySentAttributes.plus(currentTraitsMap).toMutableMap()
        // Drop already sent attributes unless their current value is set and differs
        alreadySentAttributes.forEach { (key, value) ->
            if (currentTraitsMap[key] != null && currentTraitsMap[key] != value) return@forEach
            newAttributes.remove(key)
        }
        // When backend targeting is enabled, user_key is never included in the result.
        return if (FeatureFlags.isBackendTargetingEnabled) {
            newAttributes.filterNot { it.key == "user_key" }
        } else {
            newAttributes
        }
    }
}
