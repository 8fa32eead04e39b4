/*
 * Declares contact-action storage: load the list, rewrite it through a transform, save or remove
 * single actions, record a verification time, and clear user data.
 */
package com.talsano.surveys.infrastructure.storage.contacts

import com.talsano.surveys.entities.models.ContactAction

interface ContactStore {
    fun loadContactActions(): List<ContactAction>
    fun updateContactActions(transform: (List<ContactAction>) -> List<ContactAction>)
    fun removeContactAction(action: ContactAction)
    fun saveContactAction(action: ContactAction)
    fun saveRespondentVerificationTime(timeMs: Long)
    fun clearUserData()
}
