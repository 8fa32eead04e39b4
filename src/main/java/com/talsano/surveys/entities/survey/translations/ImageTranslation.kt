/*
 * Holds the translated description of an image, which may be null.
 */
package com.talsano.surveys.entities.survey.translations

data class ImageTranslation(
    val description: String?
)
