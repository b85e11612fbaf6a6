/*
 * Keeps the queue in a circular Object array: head is the slot of the first element, and element i
 * sits at (head + i) modulo the length. offer appends at the tail and poll advances head. get,
 * getLast and both iterators all use that same index arithmetic. Nulls are refused because poll
 * and peek return null to mean empty.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.util;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Queue on a growable ring buffer that also gives random access, get(0) being the head.
 * Null elements are not allowed.
 */
public class ArrayDequeWithGet<E> extends AbstractQueue<E> implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object[] elements = new Object[16];
    private int head;
    private int size;

    @Override
    public boolean offer(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        // When full, copies the elements in queue order into an array twice as long and resets
        // head to 0; with length 16 and head 14, slots 14, 15, 0 through 13 become 0 through 15.
        if (size == elements.length) {
            Object[] grown = new Object[size * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        elements[(head + size) % elements.length] = e;
        size++;
        return true;
    }

    @Override
    public E poll() {
        if (size == 0) {
            return null;
        }
        E first = get(0);
        // Clears the slot so the array keeps no reference to the removed element.
        elements[head] = null;
        head = (head + 1) % elements.length;
        size--;
        return first;
    }

    @Override
    public E peek() {
        return size == 0 ? null : get(0);
    }

    @Override
    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public E get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return (E) elements[(head + index) % elements.length];
    }

    public E getFirst() {
        // element() from AbstractQueue throws NoSuchElementException on an empty queue instead of
        // returning null.
        return element();
    }

    public E getLast() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        return get(size - 1);
    }

    public E removeFirst() {
        // remove() from AbstractQueue throws NoSuchElementException on an empty queue instead of
        // returning null.
        return remove();
    }

    @Override
    public Iterator<E> iterator() {
        return new IndexIterator(false);
    }

    public Iterator<E> descendingIterator() {
        return new IndexIterator(true);
    }

    private class IndexIterator implements Iterator<E> {
        private final boolean descending;
        private int next;

        IndexIterator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public boolean hasNext() {
            // size is read on every call rather than captured, so the bound follows the queue as
            // it is at that moment.
            return next < size;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int index = next++;
            // A descending walk maps step n to index size - 1 - n.
            return get(descending ? size - 1 - index : index);
        }
    }
}
