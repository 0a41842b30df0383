/*
 * Declares the immutable sorted bag type by narrowing return types inherited from
 * ImmutableBagIterable and SortedBag. Filters, slices, tap, reversal and newWith-style edits yield
 * ImmutableSortedBag; mappings yield ImmutableList or an immutable primitive list; distinct,
 * selectUnique and zipWithIndex yield ImmutableSortedSet; grouping yields
 * ImmutableSortedBagMultimap and counting an ImmutableBag. No method has a body here, so
 * implementations supply every behavior, and the static helpers in ImmutableSortedBag$_CC forward
 * to these declarations and depend on the narrowed types. toMapOfItemToCount is the lone result
 * declared mutable.
 */
package org.eclipse.collections.api.bag.sorted;

import org.eclipse.collections.api.bag.ImmutableBag;
import org.eclipse.collections.api.bag.ImmutableBagIterable;
import org.eclipse.collections.api.block.function.Function;
import org.eclipse.collections.api.block.function.Function0;
import org.eclipse.collections.api.block.function.Function2;
import org.eclipse.collections.api.block.function.primitive.BooleanFunction;
import org.eclipse.collections.api.block.function.primitive.ByteFunction;
import org.eclipse.collections.api.block.function.primitive.CharFunction;
import org.eclipse.collections.api.block.function.primitive.DoubleFunction;
import org.eclipse.collections.api.block.function.primitive.FloatFunction;
import org.eclipse.collections.api.block.function.primitive.IntFunction;
import org.eclipse.collections.api.block.function.primitive.LongFunction;
import org.eclipse.collections.api.block.function.primitive.ObjectIntToObjectFunction;
import org.eclipse.collections.api.block.function.primitive.ShortFunction;
import org.eclipse.collections.api.block.predicate.Predicate;
import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.block.predicate.primitive.IntPredicate;
import org.eclipse.collections.api.block.procedure.Procedure;
import org.eclipse.collections.api.block.procedure.Procedure2;
import org.eclipse.collections.api.list.ImmutableList;
import org.eclipse.collections.api.list.primitive.ImmutableBooleanList;
import org.eclipse.collections.api.list.primitive.ImmutableByteList;
import org.eclipse.collections.api.list.primitive.ImmutableCharList;
import org.eclipse.collections.api.list.primitive.ImmutableDoubleList;
import org.eclipse.collections.api.list.primitive.ImmutableFloatList;
import org.eclipse.collections.api.list.primitive.ImmutableIntList;
import org.eclipse.collections.api.list.primitive.ImmutableLongList;
import org.eclipse.collections.api.list.primitive.ImmutableShortList;
import org.eclipse.collections.api.map.ImmutableMap;
import org.eclipse.collections.api.map.sorted.MutableSortedMap;
import org.eclipse.collections.api.multimap.sortedbag.ImmutableSortedBagMultimap;
import org.eclipse.collections.api.partition.bag.sorted.PartitionImmutableSortedBag;
import org.eclipse.collections.api.set.sorted.ImmutableSortedSet;
import org.eclipse.collections.api.tuple.Pair;

/**
 * Combines both parents, so an implementation must meet the bag, immutable and sorted contracts at
 * once. Most overrides below narrow a parent return type to an immutable one.
 */
public interface ImmutableSortedBag<T> extends ImmutableBagIterable<T>, SortedBag<T> {
    /**
     * The unique elements come back as an ImmutableSortedSet; the static helper for the
     * ImmutableSortedSet-typed variant throws rather than calling this.
     */
    @Override
    ImmutableSortedSet<T> selectUnique();

    @Override
    ImmutableSortedBag<T> toReversed();

    @Override
    ImmutableSortedBag<T> select(Predicate<? super T> predicate);

    @Override
    <P> ImmutableSortedBag<T> selectWith(Predicate2<? super T, ? super P> predicate, P parameter);

    @Override
    ImmutableSortedBag<T> reject(Predicate<? super T> predicate);

    @Override
    <P> ImmutableSortedBag<T> rejectWith(Predicate2<? super T, ? super P> predicate, P parameter);

    @Override
    PartitionImmutableSortedBag<T> partition(Predicate<? super T> predicate);

    @Override
    <P> PartitionImmutableSortedBag<T> partitionWith(Predicate2<? super T, ? super P> predicate, P parameter);

    @Override
    <S> ImmutableSortedBag<S> selectInstancesOf(Class<S> clazz);

    /**
     * Declared to return an ImmutableSortedBag. The static helper for the same return type instead
     * filters with selectByOccurrences for counts above one.
     */
    @Override
    ImmutableSortedBag<T> selectDuplicates();

    /**
     * Mapping produces an ImmutableList rather than a sorted bag; collectWith, collectIf,
     * flatCollect and flatCollectWith follow the same rule.
     */
    @Override
    <V> ImmutableList<V> collect(Function<? super T, ? extends V> function);

    @Override
    <P, V> ImmutableList<V> collectWith(Function2<? super T, ? super P, ? extends V> function, P parameter);

    @Override
    <V> ImmutableList<V> collectIf(
            Predicate<? super T> predicate,
            Function<? super T, ? extends V> function);

    @Override
    <V> ImmutableList<V> flatCollect(Function<? super T, ? extends Iterable<V>> function);

    @Override
    <P, V> ImmutableList<V> flatCollectWith(Function2<? super T, ? super P, ? extends Iterable<V>> function, P parameter);

    @Override
    ImmutableSortedBag<T> tap(Procedure<? super T> procedure);

    /**
     * Declared to return the edited bag as an ImmutableSortedBag; newWithout, newWithAll and
     * newWithoutAll follow the same pattern.
     */
    @Override
    ImmutableSortedBag<T> newWith(T element);

    @Override
    ImmutableSortedBag<T> newWithout(T element);

    @Override
    ImmutableSortedBag<T> newWithAll(Iterable<? extends T> elements);

    @Override
    ImmutableSortedBag<T> newWithoutAll(Iterable<? extends T> elements);

    /**
     * The IntPredicate is applied to occurrence counts; ImmutableSortedBag$_CC passes a test of i
     * > 1 to select duplicates.
     */
    @Override
    ImmutableSortedBag<T> selectByOccurrences(IntPredicate predicate);

    /**
     * distinct returns an ImmutableSortedSet, the same kind of result as selectUnique.
     */
    @Override
    ImmutableSortedSet<T> distinct();

    /**
     * take, takeWhile, drop and dropWhile all stay within ImmutableSortedBag, so slicing keeps the
     * sorted-bag type.
     */
    @Override
    ImmutableSortedBag<T> take(int count);

    @Override
    ImmutableSortedBag<T> takeWhile(Predicate<? super T> predicate);

    @Override
    ImmutableSortedBag<T> drop(int count);

    @Override
    ImmutableSortedBag<T> dropWhile(Predicate<? super T> predicate);

    @Override
    <S> ImmutableList<Pair<T, S>> zip(Iterable<S> that);

    /**
     * Index pairs come back in an ImmutableSortedSet, while zip above returns an ImmutableList of
     * pairs.
     */
    @Override
    ImmutableSortedSet<Pair<T, Integer>> zipWithIndex();

    /**
     * Counting yields a plain ImmutableBag of the mapped values, not a sorted one.
     */
    @Override
    <V, P> ImmutableBag<V> countByWith(Function2<? super T, ? super P, ? extends V> function, P parameter);

    @Override
    <V> ImmutableBag<V> countBy(Function<? super T, ? extends V> function);

    /**
     * Both groupBy and groupByEach yield an ImmutableSortedBagMultimap keyed by the values
     * function produces.
     */
    @Override
    <V> ImmutableSortedBagMultimap<V, T> groupBy(Function<? super T, ? extends V> function);

    @Override
    <V> ImmutableSortedBagMultimap<V, T> groupByEach(Function<? super T, ? extends Iterable<V>> function);

    /**
     * Both aggregations return an ImmutableMap keyed by groupBy's results.
     */
    @Override
    <K, V> ImmutableMap<K, V> aggregateBy(Function<? super T, ? extends K> groupBy, Function0<? extends V> zeroValueFactory, Function2<? super V, ? super T, ? extends V> nonMutatingAggregator);

    @Override
    <K, V> ImmutableMap<K, V> aggregateInPlaceBy(Function<? super T, ? extends K> groupBy, Function0<? extends V> zeroValueFactory, Procedure2<? super V, ? super T> mutatingAggregator);

    /**
     * Each primitive collect returns the matching immutable primitive list.
     */
    @Override
    ImmutableBooleanList collectBoolean(BooleanFunction<? super T> booleanFunction);

    @Override
    ImmutableByteList collectByte(ByteFunction<? super T> byteFunction);

    @Override
    ImmutableCharList collectChar(CharFunction<? super T> charFunction);

    @Override
    ImmutableDoubleList collectDouble(DoubleFunction<? super T> doubleFunction);

    @Override
    ImmutableFloatList collectFloat(FloatFunction<? super T> floatFunction);

    @Override
    ImmutableIntList collectInt(IntFunction<? super T> intFunction);

    @Override
    ImmutableLongList collectLong(LongFunction<? super T> longFunction);

    @Override
    ImmutableShortList collectShort(ShortFunction<? super T> shortFunction);

    /**
     * Returns ImmutableList; the static helper rebuilds the same result type through collect with
     * a counter.
     */
    @Override
    <V> ImmutableList<V> collectWithIndex(ObjectIntToObjectFunction<? super T, ? extends V> objectIntToObjectFunction);

    /**
     * The only declaration here whose result type is mutable: a MutableSortedMap from element to
     * Integer count.
     */
    @Override
    MutableSortedMap<T, Integer> toMapOfItemToCount();
}
