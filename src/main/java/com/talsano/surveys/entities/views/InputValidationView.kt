/*
 * A view implementing this accepts a validator for values of T and reports its validation outcome
 * as a Boolean.
 */
package com.talsano.surveys.entities.views

interface InputValidationView<T> {
    fun validate(): Boolean
    fun bindValidator(validator: InputValidator<T>)
}
