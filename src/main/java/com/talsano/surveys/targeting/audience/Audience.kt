/*
 * Decides whether an audience matches by folding its filters' results together with the audience's
 * AND or OR relation.
 */
package com.talsano.surveys.targeting.audience

import com.talsano.surveys.core.targeting.audience.AudienceFilter
import com.talsano.surveys.entities.survey.audience.AudienceRelation
import com.talsano.surveys.entities.survey.audience.AudienceVisitorType

class Audience internal constructor(
    val id: Long,
    val relation: AudienceRelation,
    val filters: List<AudienceFilter>,
    val visitorType: AudienceVisitorType?
) {
    /**
     * Every filter runs before the results are combined, because map is eager. With no filters,
     * reduceOrNull returns null, so the audience passes.
     */
    fun isSatisfied(): Boolean =
        filters.map { it.isSatisfied() }
            .reduceOrNull { acc, value ->
                when (relation) {
                    AudienceRelation.AND -> acc && value
                    AudienceRelation.OR -> acc || value
                }
            } ?: true
}
