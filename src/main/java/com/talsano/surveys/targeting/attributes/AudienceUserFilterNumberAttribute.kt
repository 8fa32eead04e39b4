/*
 * Matches a user's traits against a numeric audience filter by parsing the first trait keyed by
 * name as a Double and comparing it according to the operator. The equality operators check every
 * value in the list. The ordering operators use only the first value, and the range operators use
 * the first and second values as inclusive ends.
 */
package com.talsano.surveys.targeting.attributes

import com.talsano.surveys.entities.survey.audience.attributes.AudienceUserFilterNumberAttributeOperator
import com.talsano.surveys.traits.UserTrait

internal class AudienceUserFilterNumberAttribute(
    private val name: String,
    private val operator: AudienceUserFilterNumberAttributeOperator,
    private val values: List<Double>
) : AudienceUserFilterAttribute {

    override fun isSatisfiedBy(userTraits: List<UserTrait>): Boolean {
        val trait = userTraits.firstOrNull { trait -> trait.key == name } ?: return false

        // A trait that does not parse as a number, or an empty values list, matches only under
        // ANY; an absent trait matches nothing.
        val traitValue = trait.value.toDoubleOrNull() ?: return operator == AudienceUserFilterNumberAttributeOperator.ANY

        val value = values.getOrNull(0)
            ?: return operator == AudienceUserFilterNumberAttributeOperator.ANY

        val additionalValue = values.getOrNull(1)

        return when (operator) {
            // For example, with values [3.0, 5.0] the trait "5" parses to 5.0, so it matches
            // IS_EQUAL and fails IS_NOT_EQUAL.
            AudienceUserFilterNumberAttributeOperator.IS_EQUAL -> values.any { it == traitValue }
            AudienceUserFilterNumberAttributeOperator.IS_NOT_EQUAL -> values.none { it == traitValue }
            AudienceUserFilterNumberAttributeOperator.IS_GREATER_THAN -> traitValue > value
            AudienceUserFilterNumberAttributeOperator.IS_GREATER_THAN_OR_EQUAL -> traitValue >= value
            AudienceUserFilterNumberAttributeOperator.IS_LESS_THAN -> traitValue < value
            AudienceUserFilterNumberAttributeOperator.IS_LESS_THAN_OR_EQUAL -> traitValue <= value
            AudienceUserFilterNumberAttributeOperator.IS_BETWEEN -> {
                if (additionalValue == null) {
                    false
                } else {
                    value <= traitValue && traitValue <= additionalValue
                }
            }

            AudienceUserFilterNumberAttributeOperator.IS_NOT_BETWEEN -> {
                if (additionalValue == null) {
                    false
                } else {
                    // These are negations of the IS_BETWEEN checks, so a trait on either end, such
                    // as 10 in [10, 20], does not match.
                    !(value <= traitValue) || !(traitValue <= additionalValue)
                }
            }

            AudienceUserFilterNumberAttributeOperator.ANY -> true
        }
    }
}
