/*
 * A List contract that adds first and last access, max and min that tolerate nulls, head and tail
 * copies, and reads or writes at positions given as Long indexes.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.util;

import java.util.List;

public interface DRList<E> extends List<E> {
    E first();

    E last();

    E max();

    E min();

    DRList<E> getFromStart(int amount);

    DRList<E> getFromEnd(int amount);

    void replaceFromStartWith(DRList<E> newData);

    void replaceByIndex(DRList<Long> indexes, DRList<E> newData);

    DRList<E> getByIndex(DRList<Long> indexes);

}
