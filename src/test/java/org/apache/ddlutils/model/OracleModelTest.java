/*
 * Checks two parts of the Oracle model. First, Logic, Trigger and Type each find a source line
 * from a number passed as a string. Second, two Constraint objects whose search conditions differ
 * only in spaces are equal and hash alike.
 */
package org.apache.ddlutils.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Oracle checker's model: source lines found by their number, constraints as many in a hash set as equals tells.
 */
class OracleModelTest {
    /**
     * Sets only the text, so the line's position in its owner is what the lookup relies on.
     */
    private static Line line(String text) {
        Line line = new Line();
        line.setText(text);
        return line;
    }

    @Test
    void findsASourceLineByItsNumber() {
        Logic logic = new Logic();
        Trigger trigger = new Trigger();
        Type type = new Type();
        for (String text : List.of("first", "second")) {
            logic.addLine(line(text));
            trigger.addLine(line(text));
            type.addLine(line(text));
        }
        for (boolean caseSensitive : new boolean[] {true, false}) {
            // With the lines first and second, "1" gives second, so numbering starts at 0, and the
            // case flag does not change the result.
            assertEquals("second", logic.findLine("1", caseSensitive).getText());
            assertEquals("second", trigger.findLine("1", caseSensitive).getText());
            assertEquals("second", type.findLine("1", caseSensitive).getText());
        }
    }

    @Test
    void constraintsThatDifferInSpacingAreOneInAHashSet() {
        Constraint spaced = new Constraint();
        spaced.setName("CHK_SUM");
        spaced.setSearch_condition("C_SUM > 0");
        Constraint tight = new Constraint();
        tight.setName("CHK_SUM");
        tight.setSearch_condition("C_SUM>0");
        assertEquals(spaced, tight);
        // A set size of 1 needs equal hash codes as well as equals.
        assertEquals(1, new HashSet<>(List.of(spaced, tight)).size());
    }
}
