/*
 * Matches a user's traits against a boolean audience filter by taking the first trait keyed by
 * name and checking its value against the operator.
 */
package com.talsano.surveys.targeting.attributes

import com.talsano.surveys.entities.survey.audience.attributes.AudienceUserFilterBooleanAttributeOperator
import com.talsano.surveys.traits.UserTrait

internal class AudienceUserFilterBooleanAttribute(
    private val name: String,
    private val operator: AudienceUserFilterBooleanAttributeOperator
) : AudienceUserFilterAttribute {

    override fun isSatisfiedBy(userTraits: List<UserTrait>): Boolean {
        // A missing trait fails every operator, ANY included.
        val trait = userTraits.firstOrNull { trait -> trait.key == name } ?: return false

        // Only the exact lowercase strings true and false parse, so "True" gives null, which fails
        // IS_TRUE and IS_FALSE but still passes ANY.
        val traitValue = trait.value.toBooleanStrictOrNull()
        return when (operator) {
            AudienceUserFilterBooleanAttributeOperator.IS_TRUE -> traitValue == true
            AudienceUserFilterBooleanAttributeOperator.IS_FALSE -> traitValue == false
            AudienceUserFilterBooleanAttributeOperator.ANY -> true
        }
    }
}
