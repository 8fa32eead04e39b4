/*
 * Matches a user's traits against a date audience filter. It reduces the first trait keyed by name
 * and the filter's values to their date-only parts through getDateOnlyPart, then compares them
 * according to the operator. The first value is the bound for single-date operators and the lower
 * end of a range, and the second value is the upper end.
 */
package com.talsano.surveys.targeting.attributes

import com.talsano.surveys.entities.survey.audience.attributes.AudienceUserFilterDateTimeAttributeOperator
import com.talsano.surveys.traits.UserTrait
import com.talsano.surveys.utils.getDateOnlyPart

internal class AudienceUserFilterDateTimeAttribute(
    private val name: String,
    private val operator: AudienceUserFilterDateTimeAttributeOperator,
    private val values: List<String>
) : AudienceUserFilterAttribute {

    override fun isSatisfiedBy(userTraits: List<UserTrait>): Boolean {
        val trait = userTraits.firstOrNull { trait -> trait.key == name } ?: return false

        // An unparseable trait value, or a missing or unparseable first filter value, matches only
        // under ANY, while an absent trait matches nothing.
        val traitValue = getDateOnlyPart(trait.value) ?: return operator == AudienceUserFilterDateTimeAttributeOperator.ANY

        val value = values.getOrNull(0)?.let { getDateOnlyPart(it) }
            ?: return operator == AudienceUserFilterDateTimeAttributeOperator.ANY

        val additionalValue = values.getOrNull(1)?.let { getDateOnlyPart(it) }

        return when (operator) {
            AudienceUserFilterDateTimeAttributeOperator.IS_EARLIER_THAN -> traitValue < value
            AudienceUserFilterDateTimeAttributeOperator.IS_LATER_THAN -> traitValue > value
            AudienceUserFilterDateTimeAttributeOperator.IS_ON_THE_DATE -> traitValue == value
            // Both ends are inclusive, and with no usable second value the check fails rather than
            // falling back to the first bound.
            AudienceUserFilterDateTimeAttributeOperator.IS_BETWEEN -> {
                if (additionalValue == null) {
                    false
                } else {
                    traitValue in value..additionalValue
                }
            }

            // A date equal to either end is inside the range and so does not match.
            AudienceUserFilterDateTimeAttributeOperator.IS_NOT_BETWEEN -> {
                if (additionalValue == null) {
                    false
                } else {
                    traitValue < value || traitValue > additionalValue
                }
            }

            AudienceUserFilterDateTimeAttributeOperator.ANY -> true
        }
    }
}
