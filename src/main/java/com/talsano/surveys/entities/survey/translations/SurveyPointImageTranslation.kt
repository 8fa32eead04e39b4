/*
 * Wraps an optional ImageTranslation, which itself holds a nullable description.
 */
package com.talsano.surveys.entities.survey.translations

data class SurveyPointImageTranslation(
    val image: ImageTranslation?
)
