/*
 * Matches a user's traits against a time-interval audience filter. The first trait keyed by name
 * is read as an ISO timestamp in milliseconds, and the first filter value is added to it. The sum
 * is then compared with the current time from timestampProvider.
 */
package com.talsano.surveys.targeting.attributes

import com.talsano.surveys.entities.survey.audience.attributes.AudienceUserFilterTimeIntervalAttributeOperator
import com.talsano.surveys.traits.UserTrait
import com.talsano.surveys.utils.DateUtils
import com.talsano.surveys.utils.TimestampProvider

internal class AudienceUserFilterTimeIntervalAttribute(
    private val name: String,
    private val operator: AudienceUserFilterTimeIntervalAttributeOperator,
    private val values: List<Long>,
    private val timestampProvider: TimestampProvider
) : AudienceUserFilterAttribute {

    override fun isSatisfiedBy(userTraits: List<UserTrait>): Boolean {
        val trait = userTraits.firstOrNull { trait -> trait.key == name } ?: return false

        // An unparseable timestamp or an empty values list matches only under ANY, while an absent
        // trait matches nothing.
        val traitValue = DateUtils.fromIsoStringToMillis(trait.value)
            ?: return operator == AudienceUserFilterTimeIntervalAttributeOperator.ANY

        val value = values.firstOrNull()
            ?: return operator == AudienceUserFilterTimeIntervalAttributeOperator.ANY

        return when (operator) {
            // The value is added directly to milliseconds. For example, a trait at 1,000 with
            // value 500 passes once the clock reads above 1,500.
            AudienceUserFilterTimeIntervalAttributeOperator.IS_GREATER_THAN -> timestampProvider.currentTimeMillis() > traitValue + value
            AudienceUserFilterTimeIntervalAttributeOperator.IS_LESS_THAN -> timestampProvider.currentTimeMillis() < traitValue + value
            AudienceUserFilterTimeIntervalAttributeOperator.ANY -> true
        }
    }
}
