/*
 * Evaluates a user-traits audience filter: it fetches the current traits, tests each attribute
 * against them, joins the results by AND or OR, and inverts the outcome when exclude is set.
 */
package com.talsano.surveys.targeting.audience

import com.talsano.surveys.core.targeting.audience.AudienceFilter
import com.talsano.surveys.entities.survey.audience.AudienceRelation
import com.talsano.surveys.targeting.attributes.AudienceUserFilterAttribute
import com.talsano.surveys.targeting.provider.UserTraitsProvider

internal class UserTraitsAudienceFilter(
    private val attributes: List<AudienceUserFilterAttribute>,
    private val relation: AudienceRelation,
    private val exclude: Boolean,
    private val userTraitsProvider: UserTraitsProvider
) : AudienceFilter {

    override fun isSatisfied(): Boolean {
        val userTraits = userTraitsProvider.provideUserTraits()
        // Traits are fetched even when this returns early. The check keeps reduce from throwing on
        // an empty list, and true is returned here without applying exclude.
        if (attributes.isEmpty()) {
            return true
        }

        val isSatisfied = attributes
            .map { it.isSatisfiedBy(userTraits) }
            .reduce { acc, value ->
                when (relation) {
                    AudienceRelation.AND -> acc && value
                    AudienceRelation.OR -> acc || value
                }
            }
        return if (exclude) {
            !isSatisfied
        } else {
            isSatisfied
        }
    }
}
