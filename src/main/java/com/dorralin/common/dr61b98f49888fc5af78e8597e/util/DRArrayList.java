/*
 * An ArrayList with extra lookups: first and last element, max and min that tolerate nulls, copies
 * of leading or trailing runs, and reads or overwrites at positions given as a list of Long. Each
 * list that is returned is a new DRArrayList holding the same element references. The source list
 * is changed only by the two replace methods.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

public class DRArrayList<T> extends ArrayList<T> implements DRList<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Non-null elements are ordered by their natural order, so they must be Comparable or compare
     * throws ClassCastException. The sign decides where a null goes: with 1, a null first argument
     * ranks below a non-null one; with -1, it ranks above it.
     */
    private class DRComparator implements Comparator<T>{
        private int sign;

        //sign is either 1 or -1
        DRComparator(int sign){
            this.sign = sign;
        }

        @Override
        public int compare(T o1, T o2) {
            if(o1 != null && o2 != null){
                return ((Comparable<? super T>) o1).compareTo(o2);
            }
            else if(o1==null && o2!=null) {
                return -1*sign;
            }
            else {
                return 1*sign;
            }
        }
    }

    public DRArrayList() {
        super();
    }

    public DRArrayList(Collection<? extends T> c) {
        super(c);
    }

    public DRArrayList(int size) {
        super(size);
    }

    /**
     * On an empty list, get throws IndexOutOfBoundsException.
     */
    public T last() {
        return this.get(this.size()-1);
    }

    public T first() {
        return this.get(0);
    }

    public T max() {
        // With sign 1, null ranks below non-null values, so a non-null element wins over nulls. An
        // empty list makes Collections.max throw NoSuchElementException.
        return Collections.max(this, new DRComparator(1));
    }

    public T min() {
        // With sign -1, null ranks above non-null values, so min also prefers non-null elements.
        return Collections.min(this, new DRComparator(-1));
    }

    public DRList<T> getFromStart(int amount){
        return new DRArrayList<>(this.subList(0, Math.min(this.size(), amount)));
    }

    /**
     * The walk goes backwards from the end, so the result is reversed: for [a, b, c, d] with
     * amount 2 it returns [d, c].
     */
    public DRList<T> getFromEnd(int amount) {
        DRList<T> result = new DRArrayList<>(Math.min(amount, this.size()));
        // ListIterator allows traversing elements starting from specified index
        ListIterator<T> iterator = this.listIterator(this.size());
        while (iterator.hasPrevious() && result.size() < amount) {
            T t = iterator.previous();
            result.add(t);
        }
        return result;
    }

    public void replaceFromStartWith(DRList<T> newData){
        int index = 0;
        Iterator<T> iterator = newData.iterator();
        while (iterator.hasNext()) {
            T t = iterator.next();
            // This overwrites positions 0 to n-1 of this list; set throws if newData is longer
            // than this list.
            this.set(index, t);
            index++;
        }
    }

    public void replaceByIndex(DRList<Long> indexes, DRList<T> newData){
        if(indexes.size() != newData.size()){ throw new IllegalArgumentException("indexes.size != newData.size");}
        int newDataindex = 0;
        for (long index : indexes) {
            this.set((int)index, newData.get(newDataindex));
            newDataindex++;
        }
    }

    /**
     * Results follow the order of indexes, and repeated indexes repeat the element; each Long is
     * narrowed to int.
     */
    public DRList<T> getByIndex(DRList<Long> indexes){
        DRList<T> result = new DRArrayList<>(indexes.size());
        for (long index : indexes) {
            result.add(this.get((int)index));
        }
        return result;
    }

    @Override
    public String toString(){
        return "";
    }
}
