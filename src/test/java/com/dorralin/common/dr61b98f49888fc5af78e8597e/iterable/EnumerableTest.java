/*
 * Checks that take(3) over five values gives a sequence you can walk more than once, and that last
 * and max over it both see 3, the final element kept.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable;

import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import static org.junit.Assert.assertEquals;

public class EnumerableTest {

    @Test
    public void takeCanBeIteratedMoreThanOnce() {
        IEnumerable<Integer> firstThree = Enumerable.from(1, 2, 3, 4, 5).take(3);
        // count runs through the sequence once, and toList then runs through it again; a sequence
        // that could be used only once would leave toList short.
        assertEquals(3, firstThree.count());
        assertEquals(Arrays.asList(1, 2, 3), firstThree.toList());
    }

    @Test
    public void takeCountsEachElementOnce() {
        assertEquals(Optional.of(3), Enumerable.from(1, 2, 3, 4, 5).take(3).last());
        assertEquals(Optional.of(3), Enumerable.from(1, 2, 3, 4, 5).take(3).max(Comparator.naturalOrder()));
    }
}
