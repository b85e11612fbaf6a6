/*
 * Checks getSanitizedColumnName: each listed illegal character becomes an underscore, clean names
 * stay the same, sanitizing twice gives the same result as once, and empty or null names become
 * _blank.
 */
package com.dorralin.transform.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InputUtilsTest {

    @Test
    public void replacesIllegalCharsAndKeepsCleanNames() {
        // Nine characters, - $ . { } " newline, carriage return and ', each become one underscore,
        // so the length stays the same and the letters stay in place.
        assertEquals("a_b_c_d_e_f_g_h_i_", InputUtils.getSanitizedColumnName("a-b$c.d{e}f\"g\nh\ri'"));
        assertEquals("redshift", InputUtils.getSanitizedColumnName("redshift"));
        // Spaces, underscores and parentheses are not replaced.
        assertEquals("x y_z (1)", InputUtils.getSanitizedColumnName("x y_z (1)"));
    }

    @Test
    public void isIdempotent() {
        // The empty string is included, so _blank must itself stay _blank when sanitized again.
        for (String raw : new String[]{"a.b-c", "", "plain", "$$"}) {
            String once = InputUtils.getSanitizedColumnName(raw);
            assertEquals(once, InputUtils.getSanitizedColumnName(once));
        }
    }

    @Test
    public void blankNamesBecomeBlankLabel() {
        assertEquals("_blank", InputUtils.getSanitizedColumnName(""));
        assertEquals("_blank", InputUtils.getSanitizedColumnName(null));
    }
}
