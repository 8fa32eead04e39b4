/*
 * Compares an event's total occurrence count with a trigger's occurrence condition. The first
 * value is the bound, and the second is the upper bound for the range operators.
 */
package com.talsano.surveys.targeting.displayfilter

import com.talsano.surveys.entities.survey.EventTriggerOccurrenceCountOperator
import com.talsano.surveys.entities.survey.EventTriggerSettings

fun EventTriggerSettings.isOccurrenceCountSatisfied(totalOccurrences: Long): Boolean {
    // With no occurrence condition any count passes. A condition with no values always fails.
    val occurrence = occurrences ?: return true
    val conditionValue = occurrence.value.getOrNull(0) ?: return false
    val secondConditionValue = occurrence.value.getOrNull(1)

    return when (occurrence.operator) {
        EventTriggerOccurrenceCountOperator.IS_EQUAL ->
            totalOccurrences == conditionValue
        EventTriggerOccurrenceCountOperator.IS_NOT_EQUAL ->
            totalOccurrences != conditionValue
        EventTriggerOccurrenceCountOperator.IS_GREATER_THAN ->
            totalOccurrences > conditionValue
        EventTriggerOccurrenceCountOperator.IS_GREATER_THAN_OR_EQUAL ->
            totalOccurrences >= conditionValue
        EventTriggerOccurrenceCountOperator.IS_LESS_THAN ->
            totalOccurrences < conditionValue
        EventTriggerOccurrenceCountOperator.IS_LESS_THAN_OR_EQUAL ->
            totalOccurrences <= conditionValue
        // The range is inclusive at both ends, so values [2, 4] accept 2, 3 and 4. Without a
        // second value, both between operators fail.
        EventTriggerOccurrenceCountOperator.IS_BETWEEN ->
            secondConditionValue != null && totalOccurrences in conditionValue..secondConditionValue
        EventTriggerOccurrenceCountOperator.IS_NOT_BETWEEN ->
            secondConditionValue != null && totalOccurrences !in conditionValue..secondConditionValue
    }
}
