/*
 * Calls the three TextValidationsUtil checks directly, each with an input, a numeric rule kind and
 * one or two rule values, and asserts accept or reject for each case.
 */
package net.brilazo.yottaincident.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answer checks that a text question (TextQuestionView) applies before it saves an answer. */
@RunWith(RobolectricTestRunner.class)
public class TextValidationsUtilTest {

    private final TextValidationsUtil validations = new TextValidationsUtil();

    @Test
    public void textRules() {
        // The same input and value give opposite answers under rules 1 and 2.
        assertTrue(validations.isValidText("site", 1, "it"));
        assertFalse(validations.isValidText("site", 2, "it"));
        // Rule 3 takes no value; it accepts a whole address but not one cut off after the @.
        assertTrue(validations.isValidText("inspector@example.com", 3, null));
        assertFalse(validations.isValidText("inspector@", 3, null));
        assertTrue(validations.isValidText("https://example.com/report", 4, null));
        // Rule 5 rejects an input equal to its value.
        assertFalse(validations.isValidText("site", 5, "site"));
    }

    @Test
    public void numberRules() {
        assertTrue(validations.isValidNumber("3", 7, 1, 5));
        // Under rule 7 with 1 and 5, 3 passes but 5 does not; rule 8 also rejects 5.
        assertFalse(validations.isValidNumber("5", 7, 1, 5));
        assertFalse(validations.isValidNumber("5", 8, 1, 5));
        assertTrue(validations.isValidNumber("3.0", 5, 3, 0));
        // Negative and non-numeric inputs fail.
        assertFalse(validations.isValidNumber("-1", 10, 0, 0));
        assertFalse(validations.isValidNumber("three", 9, 0, 0));
    }

    @Test
    public void expressionRules() {
        // Rules 3 and 4 accept "North gate" even against a different value, while rule 2 rejects
        // it against "gate".
        assertTrue(validations.isValidRegularExpression("North gate", 3, "North gate"));
        assertTrue(validations.isValidRegularExpression("North gate", 4, "South gate"));
        assertFalse(validations.isValidRegularExpression("North gate", 2, "gate"));
    }
}
