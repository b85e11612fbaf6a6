/*
 * Checks that clearing a BaseDataStructure filled by copy(original) empties only the copy's
 * history, while the original keeps its one entry.
 */
package com.dorralin.common;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BaseDataStructureTest {

    @Test
    public void clearingACopyKeepsTheHistoryOfTheOriginal() {
        BaseDataStructure original = new BaseDataStructure();
        List<BaseDataStructure> history = new ArrayList<>();
        history.add(new BaseDataStructure());
        original.history = history;

        BaseDataStructure copy = new BaseDataStructure();
        copy.copy(original);
        copy.clear();

        assertEquals(1, original.history.size());
        assertEquals(0, copy.history.size());
    }
}
