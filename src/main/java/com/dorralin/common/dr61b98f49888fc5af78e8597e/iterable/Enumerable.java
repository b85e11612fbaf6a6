/*
 * Provides a lazy, chainable sequence over any Iterable, with factory methods for arrays, ranges,
 * generators and repeated values. Each transforming call (map, filter, zip, skip, take, concat,
 * peek and the like) wraps the current sequence in a private Iterable adapter and returns a new
 * Enumerable, so no element is read until something iterates. Each adapter's iterator() asks its
 * upstream for a new iterator, so walking a chain again re-runs every stage and callback, provided
 * the original source can hand out a new iterator. Terminal methods such as first, last, count,
 * toList, min, max and reduce pull elements through iterator(). reverse, by contrast, copies its
 * input into a list as soon as it is called.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Enumerable<T> implements IEnumerable<T> {
    /**
     * The wrapped sequence; iterator() and forEach read it directly, and it is never null because
     * the constructor rejects null.
     */
    private final Iterable<T> source;

    public Enumerable(Iterable<T> source){
        if(source == null) throw new IllegalArgumentException("Source could not be null");
        this.source = source;
    }

    public static <T> IEnumerable<T> from(Iterable<T> source){
        return new Enumerable<>(source);
    }

    /**
     * The returned sequence never ends, because the generator's hasNext is always true; bound it
     * with take or takeWhile before calling count, last, toList, min, max or reduce, which would
     * otherwise loop forever.
     */
    public static <T> IEnumerable<T> from(Supplier<T> supplier){
        return new Enumerable<>(new EnumerableGenerator<>(supplier));
    }

    @SafeVarargs
    public static <T> IEnumerable<T> from(T... elements){
        // The varargs array is kept by reference, not copied, so later writes to an array passed
        // in directly show up in later iterations.
        return new Enumerable<>(new IndexBasedEnumerable<>(elements));
    }

    public static  IEnumerable<Double> from(double[] elements){
        return new Enumerable<>(new DoubleArrayEnumerable(elements));
    }

    /**
     * Half-open range: yields start, start+step, and so on while the value stays below end. For
     * example range(0, 5, 2) gives 0, 2, 4, and start >= end gives nothing. The bound is only
     * tested with <, so a step of zero with start < end never finishes.
     */
    public static IEnumerable<Integer> range(int start, int end, int step){
        return new Enumerable<>(new RangeEnumerable(start, end, step));
    }

    /**
     * Maps each index of range(0, count, 1) to the same element, so repeat(x, 3) gives x, x, x,
     * and a count of zero or less gives an empty sequence. Every item is the same reference.
     */
    public static<T> IEnumerable<T> repeat(T element, int count){
        return range(0, count, 1).map(index -> element);
    }

    public static <T> IEnumerable<T> empty(){
        return new Enumerable<>(Collections.emptyList());
    }

    /**
     * Running total: input 1.0, 2.0, 3.0 gives 1.0, 3.0, 6.0, and the total restarts from 0.0 on
     * every new iteration.
     */
    public static  IEnumerable<Double> cummsum(IEnumerable<Double> source){
        return new Enumerable<>(new CummSumEnumerable(source));
    }

    /**
     * Differences of neighbours, one item shorter than the input: 1.0, 4.0, 9.0 gives 3.0, 5.0,
     * and fewer than two inputs give an empty sequence.
     */
    public static IEnumerable<Double> diff(IEnumerable<Double> source){
        return new Enumerable<>(new DiffEnumerable(source));
    }

    @Override
    public <SelectT> IEnumerable<SelectT> map(Function<T, SelectT> select) {
        return new Enumerable<>(new MapEnumerable<>(this, select));
    }

    @Override
    public <SelectT> IEnumerable<SelectT> map(BiFunction<Integer, T, SelectT> select) {
        // The index passed to select starts at 0 for each new iterator and rises by one per
        // element pulled.
        return new Enumerable<>(new MapIndexToValueEnumerable<>(this, select));
    }

    @Override
    public <SecondT, SelectT> IEnumerable<SelectT> zip(IEnumerable<SecondT> second, BiFunction<T, SecondT, SelectT> select) {
        // The result ends as soon as either side runs out, so 3 items zipped with 5 give 3
        // results.
        return new Enumerable<>(new ZipEnumerable<>(this, second, select));
    }

    @Override
    public<JoiningT, SecondT, SelectT> IEnumerable<SelectT> joinAsof(IEnumerable<SecondT> second,
                                                                     Function<T, JoiningT> getLeftJoiningElement,
                                                                     Function<SecondT, JoiningT> getRightJoiningElement,
                                                                     Comparator<JoiningT> comparator,
                                                                     AsofJoin.JoinDirection direction,
                                                                     BiFunction<JoiningT, JoiningT, Double> calculateDistance,
                                                                     double tolerance,
                                                                     BiFunction<T, SecondT, SelectT> selector){
        // The join itself runs inside AsofJoin over the wrapped source; its pairs are then mapped
        // through selector, with getFirstItem supplying the item from this sequence and
        // getSecondItem the one from second.
        return new Enumerable<>(
                new AsofJoin<>(source, getLeftJoiningElement, second, getRightJoiningElement, comparator, direction, calculateDistance, tolerance)
        ).map(tup -> selector.apply(tup.getFirstItem(), tup.getSecondItem()));
    }

    @Override
    public IEnumerable<T> filter(Predicate<T> predicate) {
        // Passes source rather than this; both iterate the same elements because iterator()
        // returns source.iterator().
        return new Enumerable<>(new FilterIterable<>(source, predicate));
    }

    @Override
    public Optional<T> first() {
        // Reads at most one element, so this also returns on an infinite generator.
        final Iterator<T> iter = iterator();
        if(!iter.hasNext())
            return Optional.empty();

        return Optional.of(iter.next());
    }

    @Override
    public Optional<T> first(Predicate<T> condition) {
        // Filtering is lazy and stops at the first match, so elements after it are never tested.
        return filter(condition).first();
    }

    @Override
    public Optional<T> last() {
        final Iterator<T> iter = iterator();
        // The empty check comes first so that Optional.of is never handed the null placeholder
        // below for an empty sequence.
        if(!iter.hasNext()) return Optional.empty();

        T result = null;
        // Walks the whole sequence keeping only the latest element, so this never returns on an
        // infinite generator.
        while(iter.hasNext()){
            result = iter.next();
        }
        return Optional.of(result);
    }

    @Override
    public Optional<T> last(Predicate<T> condition) {
        return filter(condition).last();
    }

    @Override
    public IEnumerable<T> concat(IEnumerable<T> other) {
        return Enumerable.from(new ConcatEnumerable<>(this, other));
    }

    @Override
    public List<T> toList() {
        List<T> result = new ArrayList<>();
        // The cast picks Iterable.forEach(Consumer). Without it the method reference could fit
        // either forEach overload, because List.add(int, E) also matches BiConsumer<Integer, T>.
        // The Consumer form appends elements in order.
        forEach((Consumer<T>) result::add);
        return result;
    }

    @Override
    public List<T> toList(List<T> preAllocatedList){
        // Same overload choice as toList(); the caller's own list instance is returned.
        forEach((Consumer<T>) preAllocatedList::add);
        return preAllocatedList;
    }

    @Override
    public int count() {
        int counter = 0;
        // Consumes the whole sequence, running every upstream map and peek callback once per
        // element.
        for(T element : this){
            counter++;
        }
        return counter;
    }

    @Override
    public IEnumerable<T> reverse() {
        // The input is copied into a list now, at call time, so later changes to the source are
        // not seen and an infinite source never returns.
        List<T> list = toList();
        return new Enumerable<>(new ReverseEnumerable<>(list));
    }

    @Override
    public Optional<T> min(Comparator<T> comparator) {
        final Iterator<T> iter = iterator();
        if(!iter.hasNext())
            return Optional.empty();

        // The first element becomes the seed, and reduce continues on the same iterator from the
        // second element onward.
        final T first = iter.next();
        if(!iter.hasNext())
            return Optional.of(first);

        // A tie (compare == 0) keeps the seed, so the earliest of several equal minima wins.
        final T value = reduce(iter, first, (seed, next) -> comparator.compare(seed, next) <= 0 ? seed : next);
        return Optional.of(value);
    }

    @Override
    public Optional<T> max(Comparator<T> comparator) {
        final Iterator<T> iter = iterator();
        if(!iter.hasNext())
            return Optional.empty();

        final T first = iter.next();
        if(!iter.hasNext())
            return Optional.of(first);

        // A tie keeps next, so the latest of equal maxima wins: for 3, 5a, 5b where 5a and 5b
        // compare equal, the result is 5b.
        final T value = reduce(iter, first, (seed, next) -> comparator.compare(seed, next) > 0 ? seed : next);
        return Optional.of(value);
    }

    @Override
    public <OutputT> OutputT reduce(OutputT seed, BiFunction<OutputT, T, OutputT> func) {
        return reduce(iterator(), seed, func);
    }

    @Override
    public IEnumerable<T> take(int count) {
        // The Iterable lambda builds a new counting predicate for each iterator() call, so every
        // pass counts from 0 again. TakeWhileEnumerable tests each element once, so take(2) over
        // a, b, c tests a (0 < 2), b (1 < 2), then c (2 < 2 is false) and stops. c is still pulled
        // from upstream.
        return new Enumerable<>(() -> new TakeWhileEnumerable<>(this, new Predicate<T>() {
            int counter = 0;
            @Override
            public boolean test(T t) {
                return counter++ < count;
            }
        }).iterator());
    }

    @Override
    public IEnumerable<T> takeWhile(Predicate<T> predicate) {
        return new Enumerable<>(new TakeWhileEnumerable<>(this, predicate));
    }

    @Override
    public IEnumerable<T> peek(Consumer<T> action) {
        return new Enumerable<>(new PeekEnumerator<>(this, action));
    }

    @Override
    public IEnumerable<T> skip(int count) {
        return new Enumerable<>(new SkipIterable<>(this, count));
    }

    @Override
    public void forEach(BiConsumer<Integer, T> action) {
        // Walks source directly, passing a zero-based index with each element.
        int index = 0;
        for(T e : source){
            action.accept(index, e);
            index++;
        }
    }

    @Override
    public Iterator<T> iterator() {
        // Each call returns a new iterator from the wrapped source; adapters built on this
        // sequence call it once for each pass of their own.
        return source.iterator();
    }

    /**
     * Takes an iterator instead of starting a new pass so that min and max can continue after
     * consuming their first element; an exhausted iterator returns seed untouched.
     */
    private <OutputT> OutputT reduce(Iterator<T> iter, OutputT seed, BiFunction<OutputT, T, OutputT> func){
        if(!iter.hasNext())
            return seed;

        while(iter.hasNext()){
            seed = func.apply(seed, iter.next());
        }

        return seed;
    }

    private static class ZipEnumerable<FirstT, SecondT, SelectT> implements Iterable<SelectT> {
        private final Iterable<FirstT> first;
        private final Iterable<SecondT> second;
        private final BiFunction<FirstT, SecondT, SelectT> select;

        private ZipEnumerable(Iterable<FirstT> first,
                              Iterable<SecondT> second,
                              BiFunction<FirstT, SecondT, SelectT> select){
            this.first = first;
            this.second = second;
            this.select = select;
        }

        @Override
        public Iterator<SelectT> iterator() {
            return new Iterator<SelectT>() {
                private final Iterator<FirstT> firstIterator = ZipEnumerable.this.first.iterator();
                private final Iterator<SecondT> secondIterator = ZipEnumerable.this.second.iterator();
                private final BiFunction<FirstT, SecondT, SelectT> selectFunc = ZipEnumerable.this.select;

                @Override
                public boolean hasNext() {
                    // first is checked before second, so once first is exhausted second is not
                    // asked; next() checks neither side.
                    return firstIterator.hasNext() && secondIterator.hasNext();
                }

                @Override
                public SelectT next() {
                    return this.selectFunc.apply(firstIterator.next(), secondIterator.next());
                }
            };
        }
    }

    private static class MapEnumerable<InputT, OutputT> implements Iterable<OutputT>{
        private final Iterable<InputT> original;
        private final Function<InputT, OutputT> select;

        private MapEnumerable(Iterable<InputT> original, Function<InputT, OutputT> select){
            this.original = original;
            this.select = select;
        }

        @Override
        public Iterator<OutputT> iterator() {
            return new Iterator<OutputT>() {
                private final Iterator<InputT> originalIterator = MapEnumerable.this.original.iterator();
                private final Function<InputT, OutputT> selectFunc = MapEnumerable.this.select;

                @Override
                public boolean hasNext() {
                    return originalIterator.hasNext();
                }

                @Override
                public OutputT next() {
                    // select runs only when an element is pulled, and again on every new pass, so
                    // side effects in it repeat per iteration.
                    return selectFunc.apply(originalIterator.next());
                }
            };
        }
    }

    private static class MapIndexToValueEnumerable<InputT, OutputT> implements Iterable<OutputT>{
        private final Iterable<InputT> original;
        private final BiFunction<Integer, InputT, OutputT> select;

        private MapIndexToValueEnumerable(Iterable<InputT> original, BiFunction<Integer, InputT, OutputT> select){
            this.original = original;
            this.select = select;
        }

        @Override
        public Iterator<OutputT> iterator() {
            return new Iterator<OutputT>() {
                private final Iterator<InputT> originalIterator = MapIndexToValueEnumerable.this.original.iterator();
                private final BiFunction<Integer, InputT, OutputT> selectFunc = MapIndexToValueEnumerable.this.select;
                // Per-iterator position, passed to select as the element's index.
                private int current = 0;

                @Override
                public boolean hasNext() {
                    return originalIterator.hasNext();
                }

                @Override
                public OutputT next() {
                    return selectFunc.apply(current++, originalIterator.next());
                }
            };
        }
    }

    private static class EnumerableGenerator<OutputT> implements Iterable<OutputT> {
        private final Supplier<OutputT> suplier;

        private EnumerableGenerator(Supplier<OutputT> suplier){
            this.suplier = suplier;
        }

        @Override
        public Iterator<OutputT> iterator() {
            return new Iterator<OutputT>() {
                private final Supplier<OutputT> currentSuplier = EnumerableGenerator.this.suplier;

                @Override
                public boolean hasNext() {
                    return true;
                }

                @Override
                public OutputT next() {
                    // The supplier is called once per next(), and hasNext is always true, so this
                    // sequence has no end of its own.
                    return currentSuplier.get();
                }
            };
        }
    }

    private static class ConcatEnumerable<T> implements Iterable<T> {
        private final Iterable<T> first;
        private final Iterable<T> second;

        private ConcatEnumerable(Iterable<T> first, Iterable<T> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                // Both iterators are created as soon as iteration starts, but the second is read
                // only after the first reports no more elements.
                private final Iterator<T> firstIter = ConcatEnumerable.this.first.iterator();
                private final Iterator<T> secondIter = ConcatEnumerable.this.second.iterator();

                @Override
                public boolean hasNext() {
                    return firstIter.hasNext() || secondIter.hasNext();
                }

                @Override
                public T next() {
                    if (firstIter.hasNext()) {
                        return firstIter.next();
                    }
                    return secondIter.next();
                }
            };
        }
    }

    private static class IndexBasedEnumerable<T> implements Iterable<T> {
        private final T[] elements;

        private IndexBasedEnumerable(T[] elements) {
            this.elements = elements;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                int index = 0;
                int size = IndexBasedEnumerable.this.elements.length;

                @Override
                public boolean hasNext() {
                    return index < size;
                }

                @Override
                public T next() {
                    // Reads the live array slot, so a write made to the array between calls is
                    // returned.
                    return IndexBasedEnumerable.this.elements[index++];
                }
            };
        }
    }

    private static class SkipIterable<T> implements Iterable<T> {
        private final Iterable<T> elements;
        private final int count;

        private SkipIterable(Iterable<T> elements, int count) {
            this.elements = elements;
            this.count = count;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                private Iterator<T> originalIterator = SkipIterable.this.elements.iterator();
                {
                    for (int counter = 0; counter < count; ++counter) {
                        if (originalIterator.hasNext()) {
                            originalIterator.next();
                        } else {
                            break;
                        }
                    }
                }
                @Override
                public boolean hasNext() {
                    return originalIterator.hasNext();
                }

                @Override
                public T next() {
                    return originalIterator.next();
                }
            };
        }
    }

    private static class DoubleArrayEnumerable implements Iterable<Double>{
        private final double[] elements;

        private DoubleArrayEnumerable(double[] elements){
            this.elements = elements;
        }

        @Override
        public Iterator<Double> iterator() {
            return new Iterator<Double>() {
                int index = 0;
                int size = DoubleArrayEnumerable.this.elements.length;
                @Override
                public boolean hasNext() {
                    return index < size;
                }

                @Override
                public Double next() {
                    // Each primitive double is boxed to a Double on the way out.
                    return DoubleArrayEnumerable.this.elements[index++];
                }
            };
        }
    }

    private static class ReverseEnumerable<T>  implements Iterable<T>{
        private final List<T> elements;

        private ReverseEnumerable(final List<T> elements) {
            this.elements = elements;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                // Starts at the last index and counts down to 0; an empty list starts at -1, so
                // hasNext is false at once.
                int index = ReverseEnumerable.this.elements.size() - 1;
                @Override
                public boolean hasNext() {
                    return index >= 0;
                }

                @Override
                public T next() {
                    return ReverseEnumerable.this.elements.get(index--);
                }
            };
        }
    }

    private static class TakeWhileEnumerable<T> implements Iterable<T>{
        private final Iterable<T> elements;
        private final Predicate<T> predicate;

        private TakeWhileEnumerable(Iterable<T> elements, Predicate<T> predicate) {
            this.elements = elements;
            this.predicate = predicate;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                private Iterator<T> iter = TakeWhileEnumerable.this.elements.iterator();
                // current holds the element read ahead by hasNext, with null meaning nothing is
                // buffered; taken caches the predicate result for that element.
                T current = null;
                boolean taken = false;
                @Override
                public boolean hasNext() {
                    if(!iter.hasNext() && current == null)
                        return false;

                    // An element is read and tested only when nothing is buffered, so repeated
                    // hasNext calls neither consume extra elements nor re-run the predicate.
                    if(current == null) {
                        current = iter.next();
                        taken = TakeWhileEnumerable.this.predicate.test(current);
                    }

                    // Once an element fails the predicate it stays buffered with taken false, so
                    // every later hasNext returns false and no more upstream elements are read.
                    return taken;
                }

                @Override
                public T next() {
                    // Hands over the element buffered by hasNext and clears the buffer, so the
                    // next hasNext reads a new one; hasNext must run first to fill it.
                    final T result = current;
                    current = null;
                    return result;
                }
            };
        }
    }

    private static class PeekEnumerator<T> implements  Iterable<T>{
        private final Iterable<T> elements;
        private final Consumer<T> action;

        private PeekEnumerator(Iterable<T> elements, Consumer<T> action) {
            this.elements = elements;
            this.action = action;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                private Iterator<T> iter = PeekEnumerator.this.elements.iterator();

                T current = null;
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }

                @Override
                public T next() {
                    // The action runs only for elements actually pulled through next(), once per
                    // pass, just before the element is returned.
                    final T e = iter.next();
                    PeekEnumerator.this.action.accept(e);
                    return e;
                }
            };
        }
    }

    private static class CummSumEnumerable implements Iterable<Double>{
        private final Iterable<Double> source;

        private CummSumEnumerable(Iterable<Double> source) {
            this.source = source;
        }

        @Override
        public Iterator<Double> iterator() {
            return new Iterator<Double>() {
                private Iterator<Double> iter = CummSumEnumerable.this.source.iterator();
                private Double acum = 0.0;
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }

                @Override
                public Double next() {
                    // Each input is added to the running total and the total is returned, so
                    // output i is the sum of inputs 0 through i.
                    acum += iter.next();
                    return acum;
                }
            };
        }
    }

    private static class DiffEnumerable implements Iterable<Double>{
        private final Iterable<Double> source;

        private DiffEnumerable(Iterable<Double> source) {
            this.source = source;
        }

        @Override
        public Iterator<Double> iterator() {

            final Iterator<Double> iter = source.iterator();

            // The first element is read here, when iterator() is called, to seed previous; with
            // zero or one input an empty iterator is returned instead.
            if(!iter.hasNext()) return Collections.emptyIterator();
            final Double prev = iter.next();
            if(!iter.hasNext()) return Collections.emptyIterator();

            return new Iterator<Double>() {
                private Double previous = prev;
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }

                @Override
                public Double next() {
                    final Double current = iter.next();
                    // Each result is the current element minus the one before it, after which
                    // previous moves forward to current.
                    final Double result = current - previous;
                    previous = current;
                    return result;
                }
            };

        }
    }

    private static class RangeEnumerable implements Iterable<Integer>{
        private final int start;
        private final int end;
        private final int step;

        private RangeEnumerable(int start, int end, int step){
            this.start = start;
            this.end = end;
            this.step = step;
        }

        @Override
        public Iterator<Integer> iterator() {
            return new Iterator<Integer>() {
                private int current = RangeEnumerable.this.start;
                @Override
                public boolean hasNext() {
                    return current < RangeEnumerable.this.end;
                }

                @Override
                public Integer next() {
                    final int result = current;
                    // The value is saved before current advances by step, so the returned value is
                    // the one from before the step.
                    current +=RangeEnumerable.this.step;
                    return result;
                }
            };
        }
    }
}
