/*
 * Matches an active event against a trigger's name, compared exactly, and against its property
 * conditions, joined with AND or OR. A trigger with no properties matches any event with its name.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.entities.survey.EventTrigger
import com.talsano.surveys.entities.survey.EventTriggerProperty
import com.talsano.surveys.entities.survey.EventTriggerPropertyOperator
import com.talsano.surveys.entities.survey.EventTriggerRelation
import com.talsano.surveys.targeting.ActiveEvent

internal fun EventTrigger.isNameSatisfiedBy(activeEvent: ActiveEvent): Boolean =
    name == activeEvent.name

internal fun EventTrigger.arePropertiesSatisfiedBy(activeEvent: ActiveEvent): Boolean {
    if (properties.isEmpty()) {
        return true
    }

    return when (relation) {
        EventTriggerRelation.AND -> properties.all { it.isSatisfiedBy(activeEvent) }
        EventTriggerRelation.OR -> properties.any { it.isSatisfiedBy(activeEvent) }
    }
}

internal fun EventTriggerProperty.isSatisfiedBy(activeEvent: ActiveEvent): Boolean {
    // A missing property satisfies only DOES_NOT_EXIST. Every other operator fails, ANY included.
    val actualEventPropertyValue: String = activeEvent.properties[name]
        ?: return propertyOperator == EventTriggerPropertyOperator.DOES_NOT_EXIST

    return when (propertyOperator) {
        EventTriggerPropertyOperator.IS_EQUAL -> actualEventPropertyValue == value
        EventTriggerPropertyOperator.IS_NOT_EQUAL -> actualEventPropertyValue != value
        // Substring tests are case-sensitive.
        EventTriggerPropertyOperator.CONTAINS -> actualEventPropertyValue.contains(value)
        EventTriggerPropertyOperator.DOES_NOT_CONTAIN -> !actualEventPropertyValue.contains(value)
        // A value that is present but blank counts as not existing. For example, "  " fails EXISTS
        // and passes DOES_NOT_EXIST.
        EventTriggerPropertyOperator.EXISTS -> actualEventPropertyValue.isNotBlank()
        EventTriggerPropertyOperator.DOES_NOT_EXIST -> actualEventPropertyValue.isBlank()
        EventTriggerPropertyOperator.ANY -> true
    }
}
