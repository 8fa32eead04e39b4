/*
 * Holds two process-wide boolean switches, both starting false and writable only from inside this
 * object; testWith is the shown way to change them, for the duration of one action.
 */
package com.talsano.surveys.utils

/**
 * Feature flags for optional SDK functionality.
 */
internal object FeatureFlags {

    var isBackendTargetingEnabled = false
        private set

    var areExtendedAudienceOperatorsEnabled = false
        private set

    /**
     * Temporarily overrides flags within the given scope, restoring original values afterward.
     */
    fun testWith(
        isBackendTargetingEnabled: Boolean? = null,
        areExtendedAudienceOperatorsEnabled: Boolean? = null,
        action: () -> Unit
    ) {
        val prevBackendTargeting = this.isBackendTargetingEnabled
        val prevExtendedOperators = this.areExtendedAudienceOperatorsEnabled

        // A null argument leaves that flag at its current value.
        this.isBackendTargetingEnabled = isBackendTargetingEnabled ?: this.isBackendTargetingEnabled
        this.areExtendedAudienceOperatorsEnabled = areExtendedAudienceOperatorsEnabled ?: this.areExtendedAudienceOperatorsEnabled

        // The finally block restores the saved values even if action throws.
        try {
            action()
        } finally {
            this.isBackendTargetingEnabled = prevBackendTargeting
            this.areExtendedAudienceOperatorsEnabled = prevExtendedOperators
        }
    }
}
