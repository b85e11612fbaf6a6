package com.dorralin.common.dr61b98f49888fc5af78e8597e.iterable;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The interface representing container of items allowing transform it with standard SQL-like functions
 * @param <T> - data type of item
 */
public interface IEnumerable<T> extends Iterable<T>{
    /**
     * Method creates new IEnumerable<SelectT> by transforming every item T into SelectT
     * @param select - item transformation
     * @param <SelectT> - destination data type
     * @return New IEnumerable that will return items of transformed type.
     * Every item will be transformed with select method on request.
     */
    <SelectT> IEnumerable<SelectT> map(Function<T, SelectT> select);

    /**
     * Method creates new IEnumerable<SelectT> by transforming every item T into SelectT.
     * @param select - item transformation that takes index of the item in the container.
     * @param <SelectT> - destination data type
     * @return New IEnumerable that will return items of transformed type.
     * Every item will be transformed with select method on request.
     */
    <SelectT> IEnumerable<SelectT> map(BiFunction<Integer, T, SelectT> select);

    /**
     * Method creates new IEnumerable<SelectT> by zipping T and SecondT
     * @param second - the second source of items for zip operation
     * @param select - zip operation
     * @param <SecondT> - data type of the second IEnumerable
     * @param <SelectT> - data type of the result IEnumerable
     * @return - new IEnumerable as result of zip operaton
     */
    <SecondT, SelectT> IEnumerable<SelectT> zip(IEnumerable<SecondT> second, BiFunction<T, SecondT, SelectT> select);

    /**
     * Method creates new IEnumerable<SelectT> by combing T and SecondT using asof join
     * @param second - the second collection that will be used in join
     * @param getLeftJoiningElement - an item used for join from current IEnumerable
     * @param getRightJoiningElement - an item used for join from second IEnumerable
     * @param comparator - comparator of the join items
     * @param direction - join algorithm direction
     * @param distanceFunction - function that returns distance between two join items
     * @param tolerance - tolerance for the distance between join items
     * @param selector - data transformation function
     * @param <JoiningT> - join item data type
     * @param <SecondT> - second collection value type
     * @param <SelectT> - result type
     * @return New IEnumerable of SelectT values
     */
    <JoiningT, SecondT, SelectT> IEnumerable<SelectT> joinAsof(IEnumerable<SecondT> second,
                                                               Function<T, JoiningT> getLeftJoiningElement,
                                                               Function<SecondT, JoiningT> getRightJoiningElement,
                                                               Comparator<JoiningT> comparator,
                                                               AsofJoin.JoinDirection direction,
                                                               BiFunction<JoiningT, JoiningT, Double> distanceFunction,
                                                               double tolerance,
                                                               BiFunction<T, SecondT, SelectT> selector);
    /**
     * Method returns new IEnumerable with the items that match to the condition
     * @param predicate - condition/filter
     * @return New IEnumerable that will return items match to predicate only.
     * Filtering happens on request (a.k.a lazily)
     */
    IEnumerable<T> filter(Predicate<T> predicate);

    /**
     * Method returns the first element in the collection
     * @return - Optional object that could contain an item (object is present) or not (object is missed) if collection is empty
     */
    Optional<T> first();

    /**
     * Method returns the first element in the collection satisfying given condition
     * @param condition - the predicate to filter items
     * @return the first element in the collection satisfying given condition
     */
    Optional<T> first(Predicate<T> condition);

    /**
     * Method returns the last element in the collection
     * @return - Optional object that could contain an item (object is present) or not (object is missed) if collection is empty
     */
    Optional<T> last();

    /**
     * Method returns the last element in the collection satisfying given condition
     * @param condition - the predicate to filter items
     * @return the last element in the collection satisfying given condition
     */
    Optional<T> last(Predicate<T> condition);

    /**
     * Method combines current collection with the second
     * @param other - the second collection for concatenation
     * @return new IEnumerable object contains T() elements followed by other() elements.
     * Concatenation executes lazily, while the result is evaluated.
     */
    IEnumerable<T> concat(IEnumerable<T> other);

    /**
     * Method converts IEnumerable object into a list
     * @return new list contains items from current collection.
     */
    List<T> toList();

    /**
     * Method add items to pre-created list.
     * We WILL NOT clean collection before adding items. So if you want reuse
     * your collection make sure that it is empty (call clear() method of Collection)
     * @param preAllocatedList - the result instance
     * @return the preAllocatedList object with items from current collection.
     */
    List<T> toList(List<T> preAllocatedList);

    /**
     * Method returns the number of items in current collection
     * @return - integer value that represents count of items in the collection
     */
    int count();

    /**
     * @return - reversed enumerable
     */
    IEnumerable<T> reverse();

    /**
     * Method allows apply aggregation on collection (SQL style)
     * @param comparator - the function that used in aggregation
     * @return - the minimal item, or empty Optional if collection is empty
     */
    Optional<T> min(Comparator<T> comparator);

    /**
     * Method allows apply aggregation on collection (SQL style)
     * @param comparator - the function that used in aggregation
     * @return - the maximal item, or empty Optional if collection is empty
     */
    Optional<T> max(Comparator<T> comparator);

    /**
     * Method allows apply reduction on collection (SQL style)
     * @param seed - initial seed value
     * @param func - the reduce function
     * @return - the accumulated value, or seed if collection is empty
     */
    <OutputT> OutputT reduce(OutputT seed,  BiFunction<OutputT, T, OutputT> func);

    /**
     * Return top N elements
     * @param count - number of elements to return
     * @return - the result IEnumerable
     */
    IEnumerable<T> take(int count);

    /**
     * Take elements until condition holds true.
     * @param predicate - the condition checked every iteration to continue
     * @return - the result IEnumerable
     */
    IEnumerable<T> takeWhile(Predicate<T> predicate);

    /**
     * Apply action on peek to every returned element
     * @param action - he peek action applied to every element
     * @return - the result IEnumerable
     */
    IEnumerable<T> peek(Consumer<T> action);

    /**
     * Skip elements and return the rest
     * @param count - number of elements to skip
     * @return - the result IEnumerable
     */
    IEnumerable<T> skip(int count);

    /**
     * Foreach implementation
     * @param action - the action for each element
     */
    void forEach(BiConsumer<Integer, T> action);
}
