package com.talsano.surveys.entities.models

/**
 * The respondent that answers and contact actions are sent for: its uuid and whether the
 * backend has verified it as a known user.
 */
data class Respondent(
    val uuid: String,
    val isVerified: Boolean
)
