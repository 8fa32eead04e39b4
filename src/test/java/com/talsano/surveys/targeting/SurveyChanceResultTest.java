package com.talsano.surveys.targeting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SurveyChanceResultTest {

    private static SurveyChanceResult roll(double generated, Double expected) {
        return SurveyChanceResult.Companion.fromPercentage(generated, expected);
    }

    @Test
    public void rollAtOrBelowTargetSucceedsAboveFails() {
        assertEquals(SurveyChanceResult.SUCCESS, roll(30.0, 30.0));
        assertEquals(SurveyChanceResult.SUCCESS, roll(0.0, 0.5));
        assertEquals(SurveyChanceResult.FAILURE, roll(30.1, 30.0));
    }

    @Test
    public void missingOrZeroTargetAlwaysFails() {
        assertEquals(SurveyChanceResult.FAILURE, roll(0.0, null));
        assertEquals(SurveyChanceResult.FAILURE, roll(0.0, 0.0));
    }
}
