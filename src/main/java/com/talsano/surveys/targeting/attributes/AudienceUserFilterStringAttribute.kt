/*
 * Matches a user's traits against a text audience filter, comparing the raw value of the first
 * trait keyed by name with the filter's values by exact equality or substring containment. EXISTS
 * and DOES_NOT_EXIST can pass only while FeatureFlags.areExtendedAudienceOperatorsEnabled is true.
 */
package com.talsano.surveys.targeting.attributes

import com.talsano.surveys.entities.survey.audience.attributes.AudienceUserFilterStringAttributeOperator
import com.talsano.surveys.traits.UserTrait
import com.talsano.surveys.utils.FeatureFlags

internal class AudienceUserFilterStringAttribute(
    private val name: String,
    private val operator: AudienceUserFilterStringAttributeOperator,
    private val values: List<String>
) : AudienceUserFilterAttribute {

    override fun isSatisfiedBy(userTraits: List<UserTrait>): Boolean {
        val trait = userTraits.firstOrNull { trait -> trait.key == name }

        // With no trait, only DOES_NOT_EXIST can pass, so that operator treats a missing trait and
        // a blank value alike.
        if (trait == null) {
            return when {
                operator != AudienceUserFilterStringAttributeOperator.DOES_NOT_EXIST -> false
                !FeatureFlags.areExtendedAudienceOperatorsEnabled -> false
                else -> true
            }
        }

        val traitValue = trait.value
        return when (operator) {
            AudienceUserFilterStringAttributeOperator.IS_EQUAL -> values.any { it == traitValue }
            AudienceUserFilterStringAttributeOperator.IS_NOT_EQUAL -> values.none { it == traitValue }
            // Case-sensitive substring test: the trait "premium plan" contains the value "plan"
            // but not "Plan"; an empty values list fails CONTAINS and passes DOES_NOT_CONTAIN.
            AudienceUserFilterStringAttributeOperator.CONTAINS -> values.any { traitValue.contains(it) }
            AudienceUserFilterStringAttributeOperator.DOES_NOT_CONTAIN -> values.none { traitValue.contains(it) }
            AudienceUserFilterStringAttributeOperator.EXISTS -> FeatureFlags.areExtendedAudienceOperatorsEnabled && traitValue.isNotBlank()
            AudienceUserFilterStringAttributeOperator.DOES_NOT_EXIST -> FeatureFlags.areExtendedAudienceOperatorsEnabled && traitValue.isBlank()
            AudienceUserFilterStringAttributeOperator.ANY -> true
        }
    }
}
