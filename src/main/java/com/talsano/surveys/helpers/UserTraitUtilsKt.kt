/*
 * Merges trait lists by key, with traits in other replacing same-key traits in this list. The
 * result keeps this list's key order, and new keys are appended after it.
 */
@file:JvmName("UserTraitUtilsKt")

package com.talsano.surveys.helpers

import com.talsano.surveys.traits.UserTrait

internal fun List<UserTrait>.updatedWith(other: List<UserTrait>): List<UserTrait> {
    val thisTraitsMap = this.map { it.key to it }.toMap()
    val otherTraitsMap = other.map { it.key to it }.toMap()

    return (thisTraitsMap + otherTraitsMap).values.toList()
}
