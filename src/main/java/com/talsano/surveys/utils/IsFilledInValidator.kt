/*
 * Checks that a text input holds at least one non-whitespace character, returning a valid result
 * or an invalid one carrying a localized empty-field message.
 */
package com.talsano.surveys.utils

import android.content.Context
import com.talsano.surveys.R
import com.talsano.surveys.entities.views.InputValidationResult
import com.talsano.surveys.entities.views.InputValidator

internal class IsFilledInValidator(private val context: Context) : InputValidator<String> {

    override fun validate(input: String): InputValidationResult {
        // Whitespace-only input such as "  " counts as empty.
        return if (input.isNotBlank()) {
            InputValidationResult(true)
        } else {
            InputValidationResult(
                false,
                context.getString(R.string.talsano_micro_error_empty_field)
            )
        }
    }
}
