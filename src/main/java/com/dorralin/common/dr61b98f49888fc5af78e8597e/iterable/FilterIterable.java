/*
 * Lazily filters a sequence: the iterator's hasNext scans ahead to the next element that passes
 * the predicate, buffers it, and next hands it over. The retrieved flag tells hasNext whether the
 * buffer is already full, so repeated hasNext calls neither skip elements nor re-run the
 * predicate.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable;

import java.util.Iterator;
import java.util.function.Predicate;

class FilterIterable<T> implements Iterable<T> {

    private final Iterable<T> items;
    private final Predicate<T> predicate;

    FilterIterable(Iterable<T> items, Predicate<T> predicate){
        this.items = items;
        this.predicate = predicate;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            Iterator<T> iterator = items.iterator();
            Predicate<T> condition = predicate;
            private T current = null;
            private boolean retrieved = true;

            @Override
            public boolean hasNext() {
                boolean hasNext = !retrieved;
                while(iterator.hasNext() && retrieved){
                    final T item = iterator.next();
                    if(condition.test(item)){
                        current = item;
                        retrieved = false;
                        hasNext = true;
                        break;
                    }
                }
                return hasNext;
            }

            @Override
            public T next() {
                // Marks the buffer empty so the next hasNext scans again; next expects hasNext to
                // have filled the buffer first.
                retrieved = true;
                T result = current;
                current = null;
                return result;
            }
        };
    }
}
