package com.talsano.surveys.infrastructure.storage.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talsano.surveys.core.logic.display.models.MatrixAnswer;
import com.talsano.surveys.core.logic.display.models.QuestionAnswered;
import com.talsano.surveys.infrastructure.storage.interfaces.QuestionAnswerItem;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class SurveyStoreTest {

    private final SurveyAnswerFactory factory = new SurveyAnswerFactory();

    @Test
    public void laterAnswerForSamePointReplacesEarlierAndMovesLast() {
        SurveyStore store = new SurveyStore();
        store.saveAnswer(factory.createTextAnswer(1, "first"));
        store.saveAnswer(factory.createSingleChoiceAnswer(2, 20L, "B"));
        store.saveAnswer(factory.createTextAnswer(1, "second"));

        assertEquals(2, store.getAnswers().size());
        assertEquals(1L, store.getAnswers().get(1).getSurveyPointId());
        assertEquals(Collections.singletonList("second"), store.findAnswerBy(1).getAnswerTextValue());
        store.clearStore();
        assertNull(store.findAnswerBy(2));
    }

    @Test
    public void factoryBuildsStructuredAnswers() {
        Map<Long, Long> cells = new LinkedHashMap<>();
        cells.put(1L, 10L);
        cells.put(2L, 20L);
        assertEquals(
                new QuestionAnswered.Matrix(5, Arrays.asList(new MatrixAnswer(1, 10), new MatrixAnswer(2, 20))),
                factory.createMatrixAnswer(5, cells).getAnswer());

        QuestionAnswerItem multiple = factory.createMultipleChoiceAnswer(6, Arrays.asList(1L, 2L), Arrays.asList("a", null));
        assertEquals(Collections.singletonList("a"), multiple.getAnswerTextValue());
        assertEquals(new QuestionAnswered.Multiple(6, Arrays.asList(1L, 2L)), multiple.getAnswer());
    }
}
