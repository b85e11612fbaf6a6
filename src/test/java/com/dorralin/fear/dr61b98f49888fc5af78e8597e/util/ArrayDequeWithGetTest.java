/*
 * Checks that ArrayDequeWithGet's get, first, last, forward and descending iteration and removal
 * all follow queue order while the head wraps around its buffer and the buffer grows. A second
 * test checks access to an empty deque.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ArrayDequeWithGetTest {

    @Test
    public void getFollowsQueueOrderAcrossWrapAroundAndGrowth() {
        ArrayDequeWithGet<Integer> deque = new ArrayDequeWithGet<>();
        int next = 0;
        int first = 0;
        // the head moves around the ring while the deque grows past its initial capacity
        for (int round = 0; round < 50; round++) {
            for (int i = 0; i < 3; i++) {
                deque.add(next++);
            }
            assertEquals(Integer.valueOf(first++), deque.remove());
            assertEquals(next - first, deque.size());
            // get(i) counts from the current head, not from a slot in the buffer, so index 0 is
            // always the oldest value still held.
            for (int i = 0; i < deque.size(); i++) {
                assertEquals(Integer.valueOf(first + i), deque.get(i));
            }
            assertEquals(Integer.valueOf(first), deque.getFirst());
            assertEquals(Integer.valueOf(next - 1), deque.getLast());
        }

        List<Integer> ascending = new ArrayList<>();
        deque.forEach(ascending::add);
        List<Integer> descending = new ArrayList<>();
        for (Iterator<Integer> it = deque.descendingIterator(); it.hasNext(); ) {
            // Inserting each descending element at the front turns the order back to ascending, so
            // the list can be compared with forEach.
            descending.add(0, it.next());
        }
        assertEquals(ascending, descending);
        assertEquals(Integer.valueOf(first), ascending.get(0));
        assertEquals(next - first, ascending.size());

        // Drains in insertion order. At the end first equals next, so no element was lost or
        // repeated.
        while (!deque.isEmpty()) {
            assertEquals(Integer.valueOf(first++), deque.removeFirst());
        }
        assertEquals(next, first);
    }

    @Test
    public void emptyDequeRejectsAccess() {
        ArrayDequeWithGet<String> deque = new ArrayDequeWithGet<>();
        // The add and remove move the head, so the empty checks run on a deque that has been used,
        // not a new one.
        deque.add("x");
        deque.remove();
        assertTrue(deque.isEmpty());
        assertThrows(deque::getFirst);
        assertThrows(deque::getLast);
        assertThrows(deque::remove);
        assertThrows(() -> deque.get(0));
    }

    /**
     * Passes if the action throws either NoSuchElementException or IndexOutOfBoundsException. Any
     * other exception propagates, and no exception at all raises an AssertionError.
     */
    private static void assertThrows(Runnable action) {
        try {
            action.run();
        } catch (NoSuchElementException | IndexOutOfBoundsException e) {
            return;
        }
        throw new AssertionError("expected an exception");
    }
}
