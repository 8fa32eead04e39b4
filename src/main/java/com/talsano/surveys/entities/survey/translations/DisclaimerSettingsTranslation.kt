/*
 * Holds translated disclaimer title, description and checkbox label, any of which may be null.
 */
package com.talsano.surveys.entities.survey.translations

data class DisclaimerSettingsTranslation(
    val title: String?,
    val description: String?,
    val checkboxLabel: String?
)
