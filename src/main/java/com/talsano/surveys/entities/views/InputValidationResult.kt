/*
 * Carries a pass or fail flag and an optional error message that defaults to null.
 */
package com.talsano.surveys.entities.views

data class InputValidationResult(val isSuccess: Boolean, val errorMessage: String? = null)
