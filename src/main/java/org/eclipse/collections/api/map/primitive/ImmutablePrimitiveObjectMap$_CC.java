/*
 * Static forwarders that let callers holding an ImmutablePrimitiveObjectMap under a wider
 * interface type reach the map's own query methods. Each method takes the receiver as _this and
 * calls the same-named interface method on it, so dispatch goes to whichever class implements the
 * map, and a null _this throws NullPointerException at that call. Most operations come in pairs:
 * one is declared with a RichIterable-level result and a _2 variant with a Bag-level result. Both
 * land on one method whose immutable return type satisfies either declaration. No state is held,
 * so calls need no particular order.
 */
package org.eclipse.collections.api.map.primitive;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.BooleanIterable;
import org.eclipse.collections.api.ByteIterable;
import org.eclipse.collections.api.CharIterable;
import org.eclipse.collections.api.DoubleIterable;
import org.eclipse.collections.api.FloatIterable;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.LongIterable;
import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.ShortIterable;
import org.eclipse.collections.api.bag.Bag;
import org.eclipse.collections.api.bag.ImmutableBag;
import org.eclipse.collections.api.bag.primitive.BooleanBag;
import org.eclipse.collections.api.bag.primitive.ByteBag;
import org.eclipse.collections.api.bag.primitive.CharBag;
import org.eclipse.collections.api.bag.primitive.DoubleBag;
import org.eclipse.collections.api.bag.primitive.FloatBag;
import org.eclipse.collections.api.bag.primitive.IntBag;
import org.eclipse.collections.api.bag.primitive.LongBag;
import org.eclipse.collections.api.bag.primitive.ShortBag;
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
import org.eclipse.collections.api.map.MapIterable;
import org.eclipse.collections.api.map.UnsortedMapIterable;
import org.eclipse.collections.api.multimap.Multimap;
import org.eclipse.collections.api.multimap.bag.BagMultimap;
import org.eclipse.collections.api.partition.PartitionIterable;
import org.eclipse.collections.api.partition.bag.PartitionBag;
import org.eclipse.collections.api.set.UnsortedSetIterable;

/**
 * The class type parameter V is never used, because static methods cannot see it, so each method
 * declares its own V.
 */
@SynthesizedClass(kind = "$-CC")
public final class ImmutablePrimitiveObjectMap$_CC<V>
{
    /**
     * The result is declared as MapIterable, but aggregateBy returns an ImmutableMap.
     */
    public static <V> MapIterable $default$aggregateBy(final ImmutablePrimitiveObjectMap _this, Function function, Function0 function1, Function2 function2) {
        // Going by the interface's parameter names, function yields each value's group key,
        // function1 makes the starting value for a new key, and function2 combines that value with
        // each element to produce the next one.
        return _this.aggregateBy(function, function1, function2);
    }

    /**
     * The mutating aggregator is passed along unchanged. Any effect it has on the accumulated
     * values happens inside aggregateInPlaceBy.
     */
    public static <V> MapIterable $default$aggregateInPlaceBy(final ImmutablePrimitiveObjectMap _this, Function function, Function0 function1, Procedure2 procedure) {
        // Procedure2 returns nothing, so the aggregator can only record its work by changing the
        // object that function1 supplied; that object has to be mutable for the result to hold
        // anything.
        return _this.aggregateInPlaceBy(function, function1, procedure);
    }

    /**
     * The RichIterable variant and the Bag variant below both call collect. If only one is
     * retargeted, the same call gives different results depending on the caller's static type.
     */
    public static <V> RichIterable $default$collect(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.collect(function);
    }

    /**
     * This reaches the same method as $default$collect and differs only in its declared return
     * type, which the ImmutableBag from collect satisfies.
     */
    public static <V> Bag $default$collect_2(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.collect(function);
    }

    /**
     * Every primitive collect pair below follows this pattern: the Iterable variant and the _2 Bag
     * variant call one method, and its ImmutableXBag result fits both declarations.
     */
    public static <V> BooleanIterable $default$collectBoolean(final ImmutablePrimitiveObjectMap _this, BooleanFunction booleanFunction) {
        return _this.collectBoolean(booleanFunction);
    }

    /**
     * Returns what collectBoolean returns, an ImmutableBooleanBag, so the caller can use bag
     * operations such as occurrence counts without a cast.
     */
    public static <V> BooleanBag $default$collectBoolean_2(final ImmutablePrimitiveObjectMap _this, BooleanFunction booleanFunction) {
        return _this.collectBoolean(booleanFunction);
    }

    public static <V> ByteIterable $default$collectByte(final ImmutablePrimitiveObjectMap _this, ByteFunction byteFunction) {
        return _this.collectByte(byteFunction);
    }

    public static <V> ByteBag $default$collectByte_2(final ImmutablePrimitiveObjectMap _this, ByteFunction byteFunction) {
        return _this.collectByte(byteFunction);
    }

    public static <V> CharIterable $default$collectChar(final ImmutablePrimitiveObjectMap _this, CharFunction charFunction) {
        return _this.collectChar(charFunction);
    }

    public static <V> CharBag $default$collectChar_2(final ImmutablePrimitiveObjectMap _this, CharFunction charFunction) {
        return _this.collectChar(charFunction);
    }

    public static <V> DoubleIterable $default$collectDouble(final ImmutablePrimitiveObjectMap _this, DoubleFunction doubleFunction) {
        return _this.collectDouble(doubleFunction);
    }

    public static <V> DoubleBag $default$collectDouble_2(final ImmutablePrimitiveObjectMap _this, DoubleFunction doubleFunction) {
        return _this.collectDouble(doubleFunction);
    }

    /**
     * Float results stay float here, unlike sumByFloat further down, which reports its sums in a
     * double-valued map.
     */
    public static <V> FloatIterable $default$collectFloat(final ImmutablePrimitiveObjectMap _this, FloatFunction floatFunction) {
        return _this.collectFloat(floatFunction);
    }

    public static <V> FloatBag $default$collectFloat_2(final ImmutablePrimitiveObjectMap _this, FloatFunction floatFunction) {
        return _this.collectFloat(floatFunction);
    }

    /**
     * collectIf applies function only to the values that pass predicate; values that fail add
     * nothing to the resulting bag.
     */
    public static <V> RichIterable $default$collectIf(final ImmutablePrimitiveObjectMap _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    public static <V> Bag $default$collectIf_2(final ImmutablePrimitiveObjectMap _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    /**
     * Duplicates survive because the result is a bag: two values that both map to 7 give a bag in
     * which 7 occurs twice, with size 2.
     */
    public static <V> IntIterable $default$collectInt(final ImmutablePrimitiveObjectMap _this, IntFunction intFunction) {
        return _this.collectInt(intFunction);
    }

    public static <V> IntBag $default$collectInt_2(final ImmutablePrimitiveObjectMap _this, IntFunction intFunction) {
        return _this.collectInt(intFunction);
    }

    public static <V> LongIterable $default$collectLong(final ImmutablePrimitiveObjectMap _this, LongFunction longFunction) {
        return _this.collectLong(longFunction);
    }

    public static <V> LongBag $default$collectLong_2(final ImmutablePrimitiveObjectMap _this, LongFunction longFunction) {
        return _this.collectLong(longFunction);
    }

    public static <V> ShortIterable $default$collectShort(final ImmutablePrimitiveObjectMap _this, ShortFunction shortFunction) {
        return _this.collectShort(shortFunction);
    }

    public static <V> ShortBag $default$collectShort_2(final ImmutablePrimitiveObjectMap _this, ShortFunction shortFunction) {
        return _this.collectShort(shortFunction);
    }

    /**
     * object is passed to function as its second argument for each value, so one stateless
     * Function2 can be reused with different parameters.
     */
    public static <V> RichIterable $default$collectWith(final ImmutablePrimitiveObjectMap _this, Function2 function, Object object) {
        return _this.collectWith(function, object);
    }

    public static <V> Bag $default$collectWith_2(final ImmutablePrimitiveObjectMap _this, Function2 function, Object object) {
        return _this.collectWith(function, object);
    }

    /**
     * function returns an Iterable for each value, and the elements of all of them are combined
     * into one bag, so a value mapped to an empty Iterable adds nothing.
     */
    public static <V> RichIterable $default$flatCollect(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.flatCollect(function);
    }

    public static <V> Bag $default$flatCollect_2(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.flatCollect(function);
    }

    /**
     * flatCollectWith comes back to these forwarders, so both call the implementation,
     * $default$flatCollectWith_3.
     */
    public static <V, P> RichIterable $default$flatCollectWith(final ImmutablePrimitiveObjectMap _this, Function2 function, Object object) {
        return $default$flatCollectWith_3(_this, function, object);
    }

    /**
     * This is the Bag variant of the pair; it reaches the same implementation, whose ImmutableBag
     * result satisfies Bag directly.
     */
    public static <V, P> Bag $default$flatCollectWith_2(final ImmutablePrimitiveObjectMap _this, Function2 function, Object object) {
        return $default$flatCollectWith_3(_this, function, object);
    }

    /**
     * Groups values by function's result into an ImmutableBagMultimap, so equal values under one
     * key are each kept.
     */
    public static <V> Multimap $default$groupBy(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.groupBy(function);
    }

    public static <V> BagMultimap $default$groupBy_2(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.groupBy(function);
    }

    /**
     * Every element of the Iterable returned for a value becomes a key for that value, so one
     * value can be listed under several keys, or under none if the Iterable is empty.
     */
    public static <V> Multimap $default$groupByEach(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.groupByEach(function);
    }

    public static <V> BagMultimap $default$groupByEach_2(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.groupByEach(function);
    }

    /**
     * Unlike groupBy, the result maps each key to a single value rather than to a collection.
     */
    public static <V> MapIterable $default$groupByUniqueKey(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.groupByUniqueKey(function);
    }

    /**
     * The narrowed variant is declared as UnsortedMapIterable. Both variants reach
     * groupByUniqueKey, which returns an ImmutableMap.
     */
    public static <V> UnsortedMapIterable $default$groupByUniqueKey_2(final ImmutablePrimitiveObjectMap _this, Function function) {
        return _this.groupByUniqueKey(function);
    }

    /**
     * Both partition forwarders reach partition, whose result is a PartitionImmutableBag.
     */
    public static <V> PartitionIterable $default$partition(final ImmutablePrimitiveObjectMap _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static <V> PartitionBag $default$partition_2(final ImmutablePrimitiveObjectMap _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    /**
     * object becomes the second argument to predicate2 for every value, and the result splits the
     * values into those that satisfy it and those that do not.
     */
    public static <V, P> PartitionIterable $default$partitionWith(final ImmutablePrimitiveObjectMap _this, Predicate2 predicate2, Object object) {
        return _this.partitionWith(predicate2, object);
    }

    public static <V, P> PartitionBag $default$partitionWith_2(final ImmutablePrimitiveObjectMap _this, Predicate2 predicate2, Object object) {
        return _this.partitionWith(predicate2, object);
    }

    /**
     * reject keeps the values for which predicate is false and select further down keeps those for
     * which it is true, so for one predicate the two results together hold every value.
     */
    public static <V> RichIterable $default$reject(final ImmutablePrimitiveObjectMap _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static <V> Bag $default$reject_2(final ImmutablePrimitiveObjectMap _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static <V, P> RichIterable $default$rejectWith(final ImmutablePrimitiveObjectMap _this, Predicate2 predicate2, Object object) {
        return _this.rejectWith(predicate2, object);
    }

    public static <V, P> Bag $default$rejectWith_2(final ImmutablePrimitiveObjectMap _this, Predicate2 predicate2, Object object) {
        return _this.rejectWith(predicate2, object);
    }

    public static <V> RichIterable $default$select(final ImmutablePrimitiveObjectMap _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static <V> Bag $default$select_2(final ImmutablePrimitiveObjectMap _this, Predicate predicate) {
        return _this.select(predicate);
    }

    /**
     * Only values that are instances of cls are kept, and the result is typed by S, so its
     * elements need no cast.
     */
    public static <V, S> RichIterable $default$selectInstancesOf(final ImmutablePrimitiveObjectMap _this, Class cls) {
        return _this.selectInstancesOf(cls);
    }

    public static <V, S> Bag $default$selectInstancesOf_2(final ImmutablePrimitiveObjectMap _this, Class cls) {
        return _this.selectInstancesOf(cls);
    }

    /**
     * The With variants pass object as the second argument of predicate2 for each value, so the
     * predicate needs no captured state.
     */
    public static <V, P> RichIterable $default$selectWith(final ImmutablePrimitiveObjectMap _this, Predicate2 predicate2, Object object) {
        return _this.selectWith(predicate2, object);
    }

    public static <V, P> Bag $default$selectWith_2(final ImmutablePrimitiveObjectMap _this, Predicate2 predicate2, Object object) {
        return _this.selectWith(predicate2, object);
    }

    /**
     * The sumBy forwarders call the methods of the same name. The interface result, an immutable
     * object-to-primitive map, is widened here to ObjectDoubleMap or ObjectLongMap.
     */
    public static <V, VV> ObjectDoubleMap<VV> $default$sumByDouble(final ImmutablePrimitiveObjectMap _this, Function function, DoubleFunction doubleFunction) {
        return _this.sumByDouble(function, doubleFunction);
    }

    /**
     * Float sums are reported in an ObjectDoubleMap, which matches the declared
     * ImmutableObjectDoubleMap result of sumByFloat.
     */
    public static <V, VV> ObjectDoubleMap<VV> $default$sumByFloat(final ImmutablePrimitiveObjectMap _this, Function function, FloatFunction floatFunction) {
        return _this.sumByFloat(function, floatFunction);
    }

    /**
     * Int sums are reported in an ObjectLongMap, which matches sumByInt's declared
     * ImmutableObjectLongMap result.
     */
    public static <V, VV> ObjectLongMap<VV> $default$sumByInt(final ImmutablePrimitiveObjectMap _this, Function function, IntFunction intFunction) {
        return _this.sumByInt(function, intFunction);
    }

    public static <V, VV> ObjectLongMap<VV> $default$sumByLong(final ImmutablePrimitiveObjectMap _this, Function function, LongFunction longFunction) {
        return _this.sumByLong(function, longFunction);
    }

    /**
     * The deprecated zip forwarders still route to zip, so callers of the old method receive the
     * same bag of pairs.
     */
    @Deprecated
    public static <V, S> RichIterable $default$zip(final ImmutablePrimitiveObjectMap _this, Iterable iterable) {
        return _this.zip(iterable);
    }

    @Deprecated
    public static <V, S> Bag $default$zip_2(final ImmutablePrimitiveObjectMap _this, Iterable iterable) {
        return _this.zip(iterable);
    }

    /**
     * Both zipWithIndex variants reach zipWithIndex, which is declared to return an
     * ImmutableSet.
     */
    @Deprecated
    public static <V> RichIterable $default$zipWithIndex(final ImmutablePrimitiveObjectMap _this) {
        return _this.zipWithIndex();
    }

    @Deprecated
    public static <V> UnsortedSetIterable $default$zipWithIndex_2(final ImmutablePrimitiveObjectMap _this) {
        // The declared type is UnsortedSetIterable, which the ImmutableSet returned by
        // zipWithIndex satisfies.
        return _this.zipWithIndex();
    }

    /**
     * The flatCollectWith forwarders come here. This calls flatCollect, so the result is an
     * ImmutableBag. The one parameter object is captured once and passed to every call of
     * function. The cast to Iterable is needed because function is raw, so apply returns Object.
     */
    public static <V, P, VV> ImmutableBag $default$flatCollectWith_3(final ImmutablePrimitiveObjectMap _this, Function2 function, Object object) {
        // Binds the extra parameter so the two-argument function can be passed to flatCollect.
        return _this.flatCollect(each -> (Iterable) function.apply(each, object));
    }
}
