/*
 * Decides a survey chance by comparing a generated percentage against an expected one.
 */
package com.talsano.surveys.targeting

enum class SurveyChanceResult {
    SUCCESS,
    FAILURE;

    companion object {
        /**
         * A null or non-positive expected value always fails; an exact tie succeeds.
         */
        fun fromPercentage(generatedPercentage: Double, expectedPercentage: Double?) =
            if (expectedPercentage == null || expectedPercentage <= 0.0) {
                FAILURE
            } else if (generatedPercentage <= expectedPercentage) {
                SUCCESS
            } else {
                FAILURE
            }
    }
}
