/*
 * Declares a source that supplies a non-null respondent on request.
 */
package com.talsano.surveys.infrastructure.storage.interfaces

import com.talsano.surveys.entities.models.Respondent

interface RespondentProvider {
    fun provideRespondent(): Respondent
}
