/*
 * Declares the query operations of a primitive-keyed, object-valued map, with result types
 * narrowed to immutable collections. Each override keeps the parameters of PrimitiveObjectMap and
 * only narrows the return type. Code written against the wider type still compiles, and callers
 * holding this interface get immutable bags, maps, sets and multimaps without casts. The static
 * forwarders in ImmutablePrimitiveObjectMap$_CC route both the wide and the narrowed calls to
 * these declarations.
 */
package org.eclipse.collections.api.map.primitive;

import org.eclipse.collections.api.bag.ImmutableBag;
import org.eclipse.collections.api.bag.primitive.ImmutableBooleanBag;
import org.eclipse.collections.api.bag.primitive.ImmutableByteBag;
import org.eclipse.collections.api.bag.primitive.ImmutableCharBag;
import org.eclipse.collections.api.bag.primitive.ImmutableDoubleBag;
import org.eclipse.collections.api.bag.primitive.ImmutableFloatBag;
import org.eclipse.collections.api.bag.primitive.ImmutableIntBag;
import org.eclipse.collections.api.bag.primitive.ImmutableLongBag;
import org.eclipse.collections.api.bag.primitive.ImmutableShortBag;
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
import org.eclipse.collections.api.block.function.primitive.ShortFunction;
import org.eclipse.collections.api.block.predicate.Predicate;
import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.block.procedure.Procedure2;
import org.eclipse.collections.api.map.ImmutableMap;
import org.eclipse.collections.api.multimap.bag.ImmutableBagMultimap;
import org.eclipse.collections.api.partition.bag.PartitionImmutableBag;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.tuple.Pair;

/**
 * Map from primitive keys to object values whose query methods return immutable results. Each
 * override narrows an inherited return type, so the forwarding class can send the wider and
 * narrower calls to one method.
 */
public interface ImmutablePrimitiveObjectMap<V>
        extends PrimitiveObjectMap<V>
{
    <K, VV> ImmutableMap<K, VV> aggregateBy(
            Function<? super V, ? extends K> groupBy,
            Function0<? extends VV> zeroValueFactory,
            Function2<? super VV, ? super V, ? extends VV> nonMutatingAggregator);

    <K, VV> ImmutableMap<K, VV> aggregateInPlaceBy(
            Function<? super V, ? extends K> groupBy,
            Function0<? extends VV> zeroValueFactory,
            Procedure2<? super VV, ? super V> mutatingAggregator);

    /**
     * Results are bags rather than sets because several values may map to the same result: values
     * mapping to 1, 1 and 2 yield a bag of size 3.
     */
    @Override
    <VV> ImmutableBag<VV> collect(Function<? super V, ? extends VV> function);

    /**
     * The primitive collect methods return primitive bags, so each mapped value is stored unboxed
     * and duplicates keep their counts.
     */
    @Override
    ImmutableBooleanBag collectBoolean(BooleanFunction<? super V> booleanFunction);

    @Override
    ImmutableByteBag collectByte(ByteFunction<? super V> byteFunction);

    @Override
    ImmutableCharBag collectChar(CharFunction<? super V> charFunction);

    @Override
    ImmutableDoubleBag collectDouble(DoubleFunction<? super V> doubleFunction);

    @Override
    ImmutableFloatBag collectFloat(FloatFunction<? super V> floatFunction);

    @Override
    <VV> ImmutableBag<VV> collectIf(Predicate<? super V> predicate, Function<? super V, ? extends VV> function);

    @Override
    ImmutableIntBag collectInt(IntFunction<? super V> intFunction);

    @Override
    ImmutableLongBag collectLong(LongFunction<? super V> longFunction);

    @Override
    ImmutableShortBag collectShort(ShortFunction<? super V> shortFunction);

    @Override
    <P, VV> ImmutableBag<VV> collectWith(Function2<? super V, ? super P, ? extends VV> function, P parameter);

    /**
     * The Iterable for each value is flattened into one bag, and the element type VV comes from
     * that Iterable, not from V.
     */
    @Override
    <VV> ImmutableBag<VV> flatCollect(Function<? super V, ? extends Iterable<VV>> function);

    /**
     * This narrows the result to ImmutableBag as well. The forwarders $default$flatCollectWith
     * and $default$flatCollectWith_2 both reach its implementation, $default$flatCollectWith_3.
     */
    @Override
    <P, VV> ImmutableBag<VV> flatCollectWith(Function2<? super V, ? super P, ? extends Iterable<VV>> function, P parameter);

    /**
     * Keys come from function, and each key holds a bag of the values that produced it.
     */
    @Override
    <VV> ImmutableBagMultimap<VV, V> groupBy(Function<? super V, ? extends VV> function);

    @Override
    <VV> ImmutableBagMultimap<VV, V> groupByEach(Function<? super V, ? extends Iterable<VV>> function);

    /**
     * The result holds one value per key, in an ImmutableMap keyed by function's result.
     */
    @Override
    <VV> ImmutableMap<VV, V> groupByUniqueKey(Function<? super V, ? extends VV> function);

    /**
     * The partition result holds two immutable bags: the values that satisfy predicate and the
     * rest.
     */
    @Override
    PartitionImmutableBag<V> partition(Predicate<? super V> predicate);

    @Override
    <P> PartitionImmutableBag<V> partitionWith(Predicate2<? super V, ? super P> predicate, P parameter);

    @Override
    ImmutableBag<V> reject(Predicate<? super V> predicate);

    @Override
    <P> ImmutableBag<V> rejectWith(Predicate2<? super V, ? super P> predicate, P parameter);

    @Override
    ImmutableBag<V> select(Predicate<? super V> predicate);

    /**
     * clazz both filters values by runtime type and sets the element type S of the returned bag.
     */
    @Override
    <S> ImmutableBag<S> selectInstancesOf(Class<S> clazz);

    @Override
    <P> ImmutableBag<V> selectWith(Predicate2<? super V, ? super P> predicate, P parameter);

    /**
     * Pairs each value with the element at the same position of that, in iteration order, and
     * stops at the shorter side: three values zipped with a two-element list give two pairs.
     */
    @Override
    @Deprecated
    <S> ImmutableBag<Pair<V, S>> zip(Iterable<S> that);

    /**
     * A set still keeps every value because the indices differ: values a and a become (a, 0) and
     * (a, 1), two distinct pairs, and the indices follow iteration order.
     */
    @Override
    @Deprecated
    ImmutableSet<Pair<V, Integer>> zipWithIndex();

    /**
     * Double and float sums share an ImmutableObjectDoubleMap result, as the next method shows.
     */
    @Override
    <VV> ImmutableObjectDoubleMap<VV> sumByDouble(
            Function<? super V, ? extends VV> groupBy,
            DoubleFunction<? super V> function);

    @Override
    <VV> ImmutableObjectDoubleMap<VV> sumByFloat(
            Function<? super V, ? extends VV> groupBy,
            FloatFunction<? super V> function);

    /**
     * Int and long sums share an ImmutableObjectLongMap result, so each group total is held as a
     * long.
     */
    @Override
    <VV> ImmutableObjectLongMap<VV> sumByInt(
            Function<? super V, ? extends VV> groupBy,
            IntFunction<? super V> function);

    @Override
    <VV> ImmutableObjectLongMap<VV> sumByLong(
            Function<? super V, ? extends VV> groupBy,
            LongFunction<? super V> function);
}
