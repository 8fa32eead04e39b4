/*
 * A single-method validator that maps an input of T to an InputValidationResult, so a lambda can
 * implement it.
 */
package com.talsano.surveys.entities.views

fun interface InputValidator<T> {
    fun validate(input: T): InputValidationResult
}
