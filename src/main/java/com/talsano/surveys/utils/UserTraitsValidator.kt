/*
 * Drops user traits with an empty key and keeps the rest in order; whitespace-only keys still
 * pass.
 */
package com.talsano.surveys.utils

import com.talsano.surveys.traits.UserTrait

object UserTraitsValidator {
    @JvmStatic
    fun filterOutInvalidTraits(userTraits: List<UserTrait>): List<UserTrait> {
        return userTraits.filter {
            it.key.isNotEmpty()
        }
    }
}
