/*
 * Forwards nearly every call to the same-named instance method on _this and hands back that result
 * under a wider declared type, so one ImmutableSortedBag operation can answer for RichIterable,
 * ImmutableCollection, Bag, OrderedIterable, ReversibleIterable, SortedIterable and similar views.
 * ImmutableSortedBag's own declarations fix what each forwarded call actually returns. The last
 * group of methods builds results from other operations instead: duplicates through
 * selectByOccurrences, indexed mapping through collect with a captured counter, parameter-bound
 * flat mapping through flatCollect, and counting through a lazy view collected into a bag. The
 * unique-sorted-set variant only throws UnsupportedOperationException. The class keeps no fields,
 * so each call depends solely on its arguments.
 */
package org.eclipse.collections.api.bag.sorted;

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
import org.eclipse.collections.api.collection.ImmutableCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableBooleanCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableByteCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableCharCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableDoubleCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableFloatCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableIntCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableLongCollection;
import org.eclipse.collections.api.collection.primitive.ImmutableShortCollection;
import org.eclipse.collections.api.list.ImmutableList;
import org.eclipse.collections.api.list.ListIterable;
import org.eclipse.collections.api.list.primitive.BooleanList;
import org.eclipse.collections.api.list.primitive.ByteList;
import org.eclipse.collections.api.list.primitive.CharList;
import org.eclipse.collections.api.list.primitive.DoubleList;
import org.eclipse.collections.api.list.primitive.FloatList;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.list.primitive.ShortList;
import org.eclipse.collections.api.map.MapIterable;
import org.eclipse.collections.api.map.MutableMapIterable;
import org.eclipse.collections.api.map.sorted.SortedMapIterable;
import org.eclipse.collections.api.multimap.ImmutableMultimap;
import org.eclipse.collections.api.multimap.Multimap;
import org.eclipse.collections.api.multimap.bag.BagMultimap;
import org.eclipse.collections.api.multimap.bag.ImmutableBagIterableMultimap;
import org.eclipse.collections.api.multimap.ordered.OrderedIterableMultimap;
import org.eclipse.collections.api.multimap.ordered.ReversibleIterableMultimap;
import org.eclipse.collections.api.multimap.ordered.SortedIterableMultimap;
import org.eclipse.collections.api.multimap.sortedbag.SortedBagMultimap;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;
import org.eclipse.collections.api.ordered.SortedIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedBooleanIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedByteIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedCharIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedDoubleIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedFloatIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedIntIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedLongIterable;
import org.eclipse.collections.api.ordered.primitive.OrderedShortIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleBooleanIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleByteIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleCharIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleDoubleIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleFloatIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleIntIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleLongIterable;
import org.eclipse.collections.api.ordered.primitive.ReversibleShortIterable;
import org.eclipse.collections.api.partition.PartitionImmutableCollection;
import org.eclipse.collections.api.partition.PartitionIterable;
import org.eclipse.collections.api.partition.bag.PartitionBag;
import org.eclipse.collections.api.partition.bag.PartitionImmutableBagIterable;
import org.eclipse.collections.api.partition.bag.sorted.PartitionSortedBag;
import org.eclipse.collections.api.partition.ordered.PartitionOrderedIterable;
import org.eclipse.collections.api.partition.ordered.PartitionReversibleIterable;
import org.eclipse.collections.api.partition.ordered.PartitionSortedIterable;
import org.eclipse.collections.api.set.ImmutableSetIterable;
import org.eclipse.collections.api.set.SetIterable;
import org.eclipse.collections.api.set.sorted.ImmutableSortedSet;
import org.eclipse.collections.api.set.sorted.SortedSetIterable;

/**
 * Static bodies of the default methods of {@link ImmutableSortedBag}, taking the receiver as first argument.
 */
@SynthesizedClass(kind = "$-CC")
public final class ImmutableSortedBag$_CC<T> {
    /**
     * Passes all three arguments straight to aggregateBy, which ImmutableSortedBag declares to
     * return an ImmutableMap. The map is returned here typed as MapIterable, and the grouping and
     * folding with nonMutatingAggregator happen inside the implementation.
     */
    public static MapIterable defaultAggregateBy(ImmutableSortedBag _this, Function groupBy, Function0 zeroValueFactory, Function2 nonMutatingAggregator) {
        return _this.aggregateBy(groupBy, zeroValueFactory, nonMutatingAggregator);
    }

    /**
     * Same forwarding for aggregateInPlaceBy: the ImmutableMap comes back as MapIterable, and
     * zeroValueFactory and mutatingAggregator reach the implementation unchanged.
     */
    public static MapIterable defaultAggregateInPlaceBy(ImmutableSortedBag _this, Function groupBy, Function0 zeroValueFactory, Procedure2 mutatingAggregator) {
        return _this.aggregateInPlaceBy(groupBy, zeroValueFactory, mutatingAggregator);
    }

    /**
     * ImmutableSortedBag declares collect to return an ImmutableList. This method and the four
     * after it all return that same list, differing only in the interface the caller sees, and no
     * mapping logic lives here.
     */
    public static RichIterable defaultCollectAsRichIterable(ImmutableSortedBag _this, Function function) {
        return _this.collect(function);
    }

    /**
     * ImmutableList already is an ImmutableCollection, so the collect result satisfies this wider
     * type without any conversion or copy made here.
     */
    public static ImmutableCollection defaultCollectAsImmutableCollection(ImmutableSortedBag _this, Function function) {
        return _this.collect(function);
    }

    /**
     * Same collect call, exposing the ImmutableList as ListIterable; indexed access on the result
     * works because collect is declared to produce a list.
     */
    public static ListIterable defaultCollectAsListIterable(ImmutableSortedBag _this, Function function) {
        return _this.collect(function);
    }

    /**
     * Same collect call, typed as OrderedIterable.
     */
    public static OrderedIterable defaultCollectAsOrderedIterable(ImmutableSortedBag _this, Function function) {
        return _this.collect(function);
    }

    /**
     * Same collect call, typed as ReversibleIterable.
     */
    public static ReversibleIterable defaultCollectAsReversibleIterable(ImmutableSortedBag _this, Function function) {
        return _this.collect(function);
    }

    /**
     * collectBoolean is declared to return ImmutableBooleanList. This method and the next four
     * hand back that one list as BooleanIterable, ImmutableBooleanCollection, BooleanList,
     * OrderedBooleanIterable and ReversibleBooleanIterable respectively.
     */
    public static BooleanIterable defaultCollectBoolean(ImmutableSortedBag _this, BooleanFunction function) {
        return _this.collectBoolean(function);
    }

    public static ImmutableBooleanCollection defaultCollectBooleanAsImmutableBooleanCollection(ImmutableSortedBag _this, BooleanFunction function) {
        return _this.collectBoolean(function);
    }

    /**
     * Returning a BooleanList needs no conversion, because an ImmutableBooleanList is what
     * collectBoolean produces.
     */
    public static BooleanList defaultCollectBooleanAsBooleanList(ImmutableSortedBag _this, BooleanFunction function) {
        return _this.collectBoolean(function);
    }

    /**
     * OrderedBooleanIterable, and ReversibleBooleanIterable below, are also met directly by the
     * ImmutableBooleanList result.
     */
    public static OrderedBooleanIterable defaultCollectBooleanAsOrderedBooleanIterable(ImmutableSortedBag _this, BooleanFunction function) {
        return _this.collectBoolean(function);
    }

    public static ReversibleBooleanIterable defaultCollectBooleanAsReversibleBooleanIterable(ImmutableSortedBag _this, BooleanFunction function) {
        return _this.collectBoolean(function);
    }

    /**
     * The byte group repeats the boolean pattern: collectByte produces an ImmutableByteList, and
     * each of these five methods returns that list under a different interface. Results therefore
     * behave identically whichever variant was called.
     */
    public static ByteIterable defaultCollectByte(ImmutableSortedBag _this, ByteFunction function) {
        return _this.collectByte(function);
    }

    public static ImmutableByteCollection defaultCollectByteAsImmutableByteCollection(ImmutableSortedBag _this, ByteFunction function) {
        return _this.collectByte(function);
    }

    public static ByteList defaultCollectByteAsByteList(ImmutableSortedBag _this, ByteFunction function) {
        return _this.collectByte(function);
    }

    public static OrderedByteIterable defaultCollectByteAsOrderedByteIterable(ImmutableSortedBag _this, ByteFunction function) {
        return _this.collectByte(function);
    }

    public static ReversibleByteIterable defaultCollectByteAsReversibleByteIterable(ImmutableSortedBag _this, ByteFunction function) {
        return _this.collectByte(function);
    }

    /**
     * Char variants: collectChar yields an ImmutableCharList, returned unchanged under five
     * declared types.
     */
    public static CharIterable defaultCollectChar(ImmutableSortedBag _this, CharFunction function) {
        return _this.collectChar(function);
    }

    public static ImmutableCharCollection defaultCollectCharAsImmutableCharCollection(ImmutableSortedBag _this, CharFunction function) {
        return _this.collectChar(function);
    }

    public static CharList defaultCollectCharAsCharList(ImmutableSortedBag _this, CharFunction function) {
        return _this.collectChar(function);
    }

    public static OrderedCharIterable defaultCollectCharAsOrderedCharIterable(ImmutableSortedBag _this, CharFunction function) {
        return _this.collectChar(function);
    }

    public static ReversibleCharIterable defaultCollectCharAsReversibleCharIterable(ImmutableSortedBag _this, CharFunction function) {
        return _this.collectChar(function);
    }

    /**
     * Double variants: collectDouble yields an ImmutableDoubleList, with the function mapping each
     * element to a double. The list is passed back as is.
     */
    public static DoubleIterable defaultCollectDouble(ImmutableSortedBag _this, DoubleFunction function) {
        return _this.collectDouble(function);
    }

    public static ImmutableDoubleCollection defaultCollectDoubleAsImmutableDoubleCollection(ImmutableSortedBag _this, DoubleFunction function) {
        return _this.collectDouble(function);
    }

    public static DoubleList defaultCollectDoubleAsDoubleList(ImmutableSortedBag _this, DoubleFunction function) {
        return _this.collectDouble(function);
    }

    public static OrderedDoubleIterable defaultCollectDoubleAsOrderedDoubleIterable(ImmutableSortedBag _this, DoubleFunction function) {
        return _this.collectDouble(function);
    }

    public static ReversibleDoubleIterable defaultCollectDoubleAsReversibleDoubleIterable(ImmutableSortedBag _this, DoubleFunction function) {
        return _this.collectDouble(function);
    }

    /**
     * Float variants: collectFloat yields an ImmutableFloatList, passed back under the five float
     * interfaces.
     */
    public static FloatIterable defaultCollectFloat(ImmutableSortedBag _this, FloatFunction function) {
        return _this.collectFloat(function);
    }

    public static ImmutableFloatCollection defaultCollectFloatAsImmutableFloatCollection(ImmutableSortedBag _this, FloatFunction function) {
        return _this.collectFloat(function);
    }

    public static FloatList defaultCollectFloatAsFloatList(ImmutableSortedBag _this, FloatFunction function) {
        return _this.collectFloat(function);
    }

    public static OrderedFloatIterable defaultCollectFloatAsOrderedFloatIterable(ImmutableSortedBag _this, FloatFunction function) {
        return _this.collectFloat(function);
    }

    public static ReversibleFloatIterable defaultCollectFloatAsReversibleFloatIterable(ImmutableSortedBag _this, FloatFunction function) {
        return _this.collectFloat(function);
    }

    /**
     * Both predicate and function go straight to collectIf, whose ImmutableList result is returned
     * here as RichIterable. The four variants below make the identical call with narrower declared
     * types.
     */
    public static RichIterable defaultCollectIf(ImmutableSortedBag _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    /**
     * The ImmutableList from collectIf is already an ImmutableCollection, so no copy is made.
     */
    public static ImmutableCollection defaultCollectIfAsImmutableCollection(ImmutableSortedBag _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    public static ListIterable defaultCollectIfAsListIterable(ImmutableSortedBag _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    public static OrderedIterable defaultCollectIfAsOrderedIterable(ImmutableSortedBag _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    public static ReversibleIterable defaultCollectIfAsReversibleIterable(ImmutableSortedBag _this, Predicate predicate, Function function) {
        return _this.collectIf(predicate, function);
    }

    /**
     * Int variants: collectInt yields an ImmutableIntList, returned unchanged under the five int
     * interfaces.
     */
    public static IntIterable defaultCollectInt(ImmutableSortedBag _this, IntFunction function) {
        return _this.collectInt(function);
    }

    public static ImmutableIntCollection defaultCollectIntAsImmutableIntCollection(ImmutableSortedBag _this, IntFunction function) {
        return _this.collectInt(function);
    }

    public static IntList defaultCollectIntAsIntList(ImmutableSortedBag _this, IntFunction function) {
        return _this.collectInt(function);
    }

    public static OrderedIntIterable defaultCollectIntAsOrderedIntIterable(ImmutableSortedBag _this, IntFunction function) {
        return _this.collectInt(function);
    }

    public static ReversibleIntIterable defaultCollectIntAsReversibleIntIterable(ImmutableSortedBag _this, IntFunction function) {
        return _this.collectInt(function);
    }

    /**
     * Long variants: collectLong yields an ImmutableLongList, returned unchanged under the five
     * long interfaces.
     */
    public static LongIterable defaultCollectLong(ImmutableSortedBag _this, LongFunction function) {
        return _this.collectLong(function);
    }

    public static ImmutableLongCollection defaultCollectLongAsImmutableLongCollection(ImmutableSortedBag _this, LongFunction function) {
        return _this.collectLong(function);
    }

    public static LongList defaultCollectLongAsLongList(ImmutableSortedBag _this, LongFunction function) {
        return _this.collectLong(function);
    }

    public static OrderedLongIterable defaultCollectLongAsOrderedLongIterable(ImmutableSortedBag _this, LongFunction function) {
        return _this.collectLong(function);
    }

    public static ReversibleLongIterable defaultCollectLongAsReversibleLongIterable(ImmutableSortedBag _this, LongFunction function) {
        return _this.collectLong(function);
    }

    /**
     * Short variants: collectShort yields an ImmutableShortList, returned unchanged under the five
     * short interfaces.
     */
    public static ShortIterable defaultCollectShort(ImmutableSortedBag _this, ShortFunction function) {
        return _this.collectShort(function);
    }

    public static ImmutableShortCollection defaultCollectShortAsImmutableShortCollection(ImmutableSortedBag _this, ShortFunction function) {
        return _this.collectShort(function);
    }

    public static ShortList defaultCollectShortAsShortList(ImmutableSortedBag _this, ShortFunction function) {
        return _this.collectShort(function);
    }

    public static OrderedShortIterable defaultCollectShortAsOrderedShortIterable(ImmutableSortedBag _this, ShortFunction function) {
        return _this.collectShort(function);
    }

    public static ReversibleShortIterable defaultCollectShortAsReversibleShortIterable(ImmutableSortedBag _this, ShortFunction function) {
        return _this.collectShort(function);
    }

    /**
     * parameter is handed unchanged to collectWith, which pairs it with each element when calling
     * function. The ImmutableList result appears here as RichIterable, and the four methods below
     * differ only in that declared type.
     */
    public static RichIterable defaultCollectWith(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.collectWith(function, parameter);
    }

    /**
     * Same collectWith call, typed as ImmutableCollection, which ImmutableList already satisfies.
     */
    public static ImmutableCollection defaultCollectWithAsImmutableCollection(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.collectWith(function, parameter);
    }

    public static ListIterable defaultCollectWithAsListIterable(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.collectWith(function, parameter);
    }

    public static OrderedIterable defaultCollectWithAsOrderedIterable(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.collectWith(function, parameter);
    }

    public static ReversibleIterable defaultCollectWithAsReversibleIterable(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.collectWith(function, parameter);
    }

    /**
     * collectWithIndex is declared to return ImmutableList, returned here as ListIterable. Unlike
     * defaultCollectWithIndexAsImmutableList further down, this method and the next two leave the
     * indexing entirely to the implementation.
     */
    public static ListIterable defaultCollectWithIndex(ImmutableSortedBag _this, ObjectIntToObjectFunction function) {
        return _this.collectWithIndex(function);
    }

    public static OrderedIterable defaultCollectWithIndexAsOrderedIterable(ImmutableSortedBag _this, ObjectIntToObjectFunction function) {
        return _this.collectWithIndex(function);
    }

    public static ReversibleIterable defaultCollectWithIndexAsReversibleIterable(ImmutableSortedBag _this, ObjectIntToObjectFunction function) {
        return _this.collectWithIndex(function);
    }

    /**
     * countBy is declared to return ImmutableBag and is typed as Bag here.
     * defaultCountByAsImmutableBag does not call countBy; it builds its own bag from a lazy view.
     */
    public static Bag defaultCountBy(ImmutableSortedBag _this, Function function) {
        return _this.countBy(function);
    }

    /**
     * countByWith receives function and parameter unchanged, and its ImmutableBag result is typed
     * as Bag.
     */
    public static Bag defaultCountByWith(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.countByWith(function, parameter);
    }

    /**
     * distinct is declared to return ImmutableSortedSet, so this method and the three following
     * return a sorted set with one entry per distinct element. The declared types are
     * OrderedIterable, ReversibleIterable, SortedIterable and SortedSetIterable.
     */
    public static OrderedIterable defaultDistinct(ImmutableSortedBag _this) {
        return _this.distinct();
    }

    /**
     * distinct again; the ImmutableSortedSet result meets ReversibleIterable directly.
     */
    public static ReversibleIterable defaultDistinctAsReversibleIterable(ImmutableSortedBag _this) {
        return _this.distinct();
    }

    public static SortedIterable defaultDistinctAsSortedIterable(ImmutableSortedBag _this) {
        return _this.distinct();
    }

    /**
     * SortedSetIterable fits directly because the runtime result is the ImmutableSortedSet from
     * distinct.
     */
    public static SortedSetIterable defaultDistinctAsSortedSetIterable(ImmutableSortedBag _this) {
        return _this.distinct();
    }

    /**
     * drop is declared to return ImmutableSortedBag, typed as SortedBag here. Any check on count,
     * such as a negative value, is made by the implementation, not by this method.
     */
    public static SortedBag defaultDrop(ImmutableSortedBag _this, int count) {
        return _this.drop(count);
    }

    /**
     * Same drop call, typed as ReversibleIterable.
     */
    public static ReversibleIterable defaultDropAsReversibleIterable(ImmutableSortedBag _this, int count) {
        return _this.drop(count);
    }

    /**
     * dropWhile returns an ImmutableSortedBag, passed back here as SortedBag. The three methods
     * below return that same result as OrderedIterable, ReversibleIterable and SortedIterable.
     */
    public static SortedBag defaultDropWhile(ImmutableSortedBag _this, Predicate predicate) {
        return _this.dropWhile(predicate);
    }

    public static OrderedIterable defaultDropWhileAsOrderedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.dropWhile(predicate);
    }

    public static ReversibleIterable defaultDropWhileAsReversibleIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.dropWhile(predicate);
    }

    public static SortedIterable defaultDropWhileAsSortedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.dropWhile(predicate);
    }

    /**
     * flatCollect expects function to yield an Iterable for each element and returns one
     * ImmutableList of all produced values. That list is typed as RichIterable here, and the four
     * variants below only change the declared type.
     */
    public static RichIterable defaultFlatCollect(ImmutableSortedBag _this, Function function) {
        return _this.flatCollect(function);
    }

    public static ImmutableCollection defaultFlatCollectAsImmutableCollection(ImmutableSortedBag _this, Function function) {
        return _this.flatCollect(function);
    }

    public static ListIterable defaultFlatCollectAsListIterable(ImmutableSortedBag _this, Function function) {
        return _this.flatCollect(function);
    }

    public static OrderedIterable defaultFlatCollectAsOrderedIterable(ImmutableSortedBag _this, Function function) {
        return _this.flatCollect(function);
    }

    public static ReversibleIterable defaultFlatCollectAsReversibleIterable(ImmutableSortedBag _this, Function function) {
        return _this.flatCollect(function);
    }

    /**
     * flatCollectWith passes parameter alongside each element to function. Its ImmutableList is
     * returned as RichIterable here and under narrower types in the four methods that follow.
     */
    public static RichIterable defaultFlatCollectWith(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.flatCollectWith(function, parameter);
    }

    public static ImmutableCollection defaultFlatCollectWithAsImmutableCollection(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.flatCollectWith(function, parameter);
    }

    public static ListIterable defaultFlatCollectWithAsListIterable(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.flatCollectWith(function, parameter);
    }

    public static OrderedIterable defaultFlatCollectWithAsOrderedIterable(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.flatCollectWith(function, parameter);
    }

    public static ReversibleIterable defaultFlatCollectWithAsReversibleIterable(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.flatCollectWith(function, parameter);
    }

    /**
     * groupBy is declared to return an ImmutableSortedBagMultimap keyed by the values function
     * produces. Each of the eight groupBy methods returns that multimap under one of its
     * supertypes, from ImmutableMultimap through SortedBagMultimap.
     */
    public static ImmutableMultimap defaultGroupBy(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    public static Multimap defaultGroupByAsMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    /**
     * The sorted-bag multimap from groupBy is returned as BagMultimap; the bag-typed variants rely
     * on the same single call.
     */
    public static BagMultimap defaultGroupByAsBagMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    public static ImmutableBagIterableMultimap defaultGroupByAsImmutableBagIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    public static OrderedIterableMultimap defaultGroupByAsOrderedIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    public static ReversibleIterableMultimap defaultGroupByAsReversibleIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    public static SortedIterableMultimap defaultGroupByAsSortedIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    public static SortedBagMultimap defaultGroupByAsSortedBagMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupBy(function);
    }

    /**
     * groupByEach differs from groupBy in that function yields an Iterable of keys per element.
     * The result is still an ImmutableSortedBagMultimap, returned under the same eight supertypes
     * as the groupBy family.
     */
    public static ImmutableMultimap defaultGroupByEach(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static Multimap defaultGroupByEachAsMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static BagMultimap defaultGroupByEachAsBagMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static ImmutableBagIterableMultimap defaultGroupByEachAsImmutableBagIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static OrderedIterableMultimap defaultGroupByEachAsOrderedIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static ReversibleIterableMultimap defaultGroupByEachAsReversibleIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static SortedIterableMultimap defaultGroupByEachAsSortedIterableMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    public static SortedBagMultimap defaultGroupByEachAsSortedBagMultimap(ImmutableSortedBag _this, Function function) {
        return _this.groupByEach(function);
    }

    /**
     * newWith returns an ImmutableSortedBag per its declaration, typed here as
     * ImmutableCollection. The element is handed over with no null or ordering check in this
     * method.
     */
    public static ImmutableCollection defaultNewWith(ImmutableSortedBag _this, Object element) {
        return _this.newWith(element);
    }

    /**
     * newWithAll receives elements unchanged; its ImmutableSortedBag result is typed as
     * ImmutableCollection.
     */
    public static ImmutableCollection defaultNewWithAll(ImmutableSortedBag _this, Iterable elements) {
        return _this.newWithAll(elements);
    }

    /**
     * newWithout forwards element and returns the resulting ImmutableSortedBag as
     * ImmutableCollection. What happens when element is absent is up to the implementation.
     */
    public static ImmutableCollection defaultNewWithout(ImmutableSortedBag _this, Object element) {
        return _this.newWithout(element);
    }

    /**
     * newWithoutAll forwards elements and returns its ImmutableSortedBag result as
     * ImmutableCollection.
     */
    public static ImmutableCollection defaultNewWithoutAll(ImmutableSortedBag _this, Iterable elements) {
        return _this.newWithoutAll(elements);
    }

    /**
     * partition is declared to return a PartitionImmutableSortedBag, holding the elements that
     * pass predicate and those that fail it. This method and the seven after it return that one
     * object under different partition interfaces.
     */
    public static PartitionImmutableCollection defaultPartition(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static PartitionIterable defaultPartitionAsPartitionIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static PartitionBag defaultPartitionAsPartitionBag(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static PartitionImmutableBagIterable defaultPartitionAsPartitionImmutableBagIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    /**
     * PartitionSortedBag is met by PartitionImmutableSortedBag without conversion.
     */
    public static PartitionSortedBag defaultPartitionAsPartitionSortedBag(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static PartitionOrderedIterable defaultPartitionAsPartitionOrderedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static PartitionReversibleIterable defaultPartitionAsPartitionReversibleIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    public static PartitionSortedIterable defaultPartitionAsPartitionSortedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.partition(predicate);
    }

    /**
     * partitionWith passes parameter with each element to predicate and returns a
     * PartitionImmutableSortedBag. The six methods after this one return the same object under
     * narrower partition types.
     */
    public static PartitionImmutableCollection defaultPartitionWith(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    public static PartitionIterable defaultPartitionWithAsPartitionIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    public static PartitionBag defaultPartitionWithAsPartitionBag(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    public static PartitionImmutableBagIterable defaultPartitionWithAsPartitionImmutableBagIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    public static PartitionSortedBag defaultPartitionWithAsPartitionSortedBag(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    public static PartitionOrderedIterable defaultPartitionWithAsPartitionOrderedIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    public static PartitionReversibleIterable defaultPartitionWithAsPartitionReversibleIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.partitionWith(predicate, parameter);
    }

    /**
     * reject is declared to return an ImmutableSortedBag of the elements failing predicate. This
     * method and the seven following return it typed as RichIterable, Bag, ImmutableBagIterable,
     * SortedBag, ImmutableCollection, OrderedIterable, ReversibleIterable and SortedIterable.
     */
    public static RichIterable defaultReject(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static Bag defaultRejectAsBag(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static ImmutableBagIterable defaultRejectAsImmutableBagIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static SortedBag defaultRejectAsSortedBag(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static ImmutableCollection defaultRejectAsImmutableCollection(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static OrderedIterable defaultRejectAsOrderedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static ReversibleIterable defaultRejectAsReversibleIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    public static SortedIterable defaultRejectAsSortedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.reject(predicate);
    }

    /**
     * rejectWith passes parameter alongside each element to predicate. Its ImmutableSortedBag
     * result is handed back under the same eight types as the reject family.
     */
    public static RichIterable defaultRejectWith(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static Bag defaultRejectWithAsBag(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static ImmutableBagIterable defaultRejectWithAsImmutableBagIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static SortedBag defaultRejectWithAsSortedBag(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static ImmutableCollection defaultRejectWithAsImmutableCollection(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static OrderedIterable defaultRejectWithAsOrderedIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static ReversibleIterable defaultRejectWithAsReversibleIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    public static SortedIterable defaultRejectWithAsSortedIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.rejectWith(predicate, parameter);
    }

    /**
     * select mirrors reject with the predicate's sense inverted, keeping the elements that pass.
     * Its ImmutableSortedBag is returned under the same eight types.
     */
    public static RichIterable defaultSelect(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static Bag defaultSelectAsBag(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static ImmutableBagIterable defaultSelectAsImmutableBagIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static SortedBag defaultSelectAsSortedBag(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static ImmutableCollection defaultSelectAsImmutableCollection(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static OrderedIterable defaultSelectAsOrderedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static ReversibleIterable defaultSelectAsReversibleIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    public static SortedIterable defaultSelectAsSortedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.select(predicate);
    }

    /**
     * selectByOccurrences takes an IntPredicate tested against occurrence counts and returns an
     * ImmutableSortedBag. defaultSelectDuplicatesAsImmutableSortedBag below relies on it to find
     * duplicates.
     */
    public static Bag defaultSelectByOccurrences(ImmutableSortedBag _this, IntPredicate predicate) {
        return _this.selectByOccurrences(predicate);
    }

    public static ImmutableBagIterable defaultSelectByOccurrencesAsImmutableBagIterable(ImmutableSortedBag _this, IntPredicate predicate) {
        return _this.selectByOccurrences(predicate);
    }

    /**
     * The ImmutableSortedBag from selectByOccurrences is returned as SortedBag.
     */
    public static SortedBag defaultSelectByOccurrencesAsSortedBag(ImmutableSortedBag _this, IntPredicate predicate) {
        return _this.selectByOccurrences(predicate);
    }

    /**
     * selectDuplicates returns an ImmutableSortedBag, typed as Bag here. The
     * ImmutableSortedBag-typed variant further down does not call selectDuplicates; it filters
     * through selectByOccurrences instead.
     */
    public static Bag defaultSelectDuplicates(ImmutableSortedBag _this) {
        return _this.selectDuplicates();
    }

    public static ImmutableBagIterable defaultSelectDuplicatesAsImmutableBagIterable(ImmutableSortedBag _this) {
        return _this.selectDuplicates();
    }

    public static SortedBag defaultSelectDuplicatesAsSortedBag(ImmutableSortedBag _this) {
        return _this.selectDuplicates();
    }

    /**
     * selectInstancesOf keeps the elements that are instances of clazz and returns an
     * ImmutableSortedBag of that type. This method and the seven after it expose that bag under
     * eight different types.
     */
    public static RichIterable defaultSelectInstancesOf(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    public static Bag defaultSelectInstancesOfAsBag(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    public static ImmutableBagIterable defaultSelectInstancesOfAsImmutableBagIterable(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    /**
     * selectInstancesOf yields ImmutableSortedBag<S>, so the SortedBag type fits directly.
     */
    public static SortedBag defaultSelectInstancesOfAsSortedBag(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    public static ImmutableCollection defaultSelectInstancesOfAsImmutableCollection(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    public static OrderedIterable defaultSelectInstancesOfAsOrderedIterable(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    public static ReversibleIterable defaultSelectInstancesOfAsReversibleIterable(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    public static SortedIterable defaultSelectInstancesOfAsSortedIterable(ImmutableSortedBag _this, Class clazz) {
        return _this.selectInstancesOf(clazz);
    }

    /**
     * selectUnique is declared to return ImmutableSortedSet, so the set types here fit without
     * conversion. By contrast, defaultSelectUniqueAsImmutableSortedSet throws instead of calling
     * selectUnique.
     */
    public static ImmutableSetIterable defaultSelectUnique(ImmutableSortedBag _this) {
        return _this.selectUnique();
    }

    public static SetIterable defaultSelectUniqueAsSetIterable(ImmutableSortedBag _this) {
        return _this.selectUnique();
    }

    /**
     * SortedSetIterable fits because selectUnique's ImmutableSortedSet already is one.
     */
    public static SortedSetIterable defaultSelectUniqueAsSortedSetIterable(ImmutableSortedBag _this) {
        return _this.selectUnique();
    }

    /**
     * selectWith passes parameter alongside each element to predicate. Its ImmutableSortedBag
     * result is handed back under the same eight types as the select family.
     */
    public static RichIterable defaultSelectWith(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static Bag defaultSelectWithAsBag(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static ImmutableBagIterable defaultSelectWithAsImmutableBagIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static SortedBag defaultSelectWithAsSortedBag(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static ImmutableCollection defaultSelectWithAsImmutableCollection(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static OrderedIterable defaultSelectWithAsOrderedIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static ReversibleIterable defaultSelectWithAsReversibleIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    public static SortedIterable defaultSelectWithAsSortedIterable(ImmutableSortedBag _this, Predicate2 predicate, Object parameter) {
        return _this.selectWith(predicate, parameter);
    }

    /**
     * take is declared to return ImmutableSortedBag, and count goes through unchanged. A count of
     * zero, a negative count or one beyond the size is handled by the implementation.
     */
    public static SortedBag defaultTake(ImmutableSortedBag _this, int count) {
        return _this.take(count);
    }

    /**
     * Same take call, typed as ReversibleIterable.
     */
    public static ReversibleIterable defaultTakeAsReversibleIterable(ImmutableSortedBag _this, int count) {
        return _this.take(count);
    }

    /**
     * takeWhile returns an ImmutableSortedBag, returned here as SortedBag. The three methods below
     * expose the same result as OrderedIterable, ReversibleIterable and SortedIterable.
     */
    public static SortedBag defaultTakeWhile(ImmutableSortedBag _this, Predicate predicate) {
        return _this.takeWhile(predicate);
    }

    public static OrderedIterable defaultTakeWhileAsOrderedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.takeWhile(predicate);
    }

    public static ReversibleIterable defaultTakeWhileAsReversibleIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.takeWhile(predicate);
    }

    public static SortedIterable defaultTakeWhileAsSortedIterable(ImmutableSortedBag _this, Predicate predicate) {
        return _this.takeWhile(predicate);
    }

    /**
     * tap hands procedure to the implementation and is declared to return an ImmutableSortedBag.
     * This method and the seven following return that bag under eight interfaces.
     */
    public static RichIterable defaultTap(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static Bag defaultTapAsBag(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static ImmutableBagIterable defaultTapAsImmutableBagIterable(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static SortedBag defaultTapAsSortedBag(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static ImmutableCollection defaultTapAsImmutableCollection(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static OrderedIterable defaultTapAsOrderedIterable(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static ReversibleIterable defaultTapAsReversibleIterable(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static SortedIterable defaultTapAsSortedIterable(ImmutableSortedBag _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    /**
     * toMapOfItemToCount is declared to return a MutableSortedMap<T, Integer> from each element to
     * its count. All three variants therefore hand back a sorted map, typed as MapIterable,
     * MutableMapIterable or SortedMapIterable.
     */
    public static MapIterable defaultToMapOfItemToCount(ImmutableSortedBag _this) {
        return _this.toMapOfItemToCount();
    }

    public static MutableMapIterable defaultToMapOfItemToCountAsMutableMapIterable(ImmutableSortedBag _this) {
        return _this.toMapOfItemToCount();
    }

    public static SortedMapIterable defaultToMapOfItemToCountAsSortedMapIterable(ImmutableSortedBag _this) {
        return _this.toMapOfItemToCount();
    }

    /**
     * toReversed is declared to return ImmutableSortedBag, typed as SortedBag here and as
     * ReversibleIterable in the next method.
     */
    public static SortedBag defaultToReversed(ImmutableSortedBag _this) {
        return _this.toReversed();
    }

    /**
     * Same toReversed call, typed as ReversibleIterable.
     */
    public static ReversibleIterable defaultToReversedAsReversibleIterable(ImmutableSortedBag _this) {
        return _this.toReversed();
    }

    /**
     * zip returns an ImmutableList of Pair values combining the elements of _this with those of
     * that. The five zip methods expose that list under different types.
     */
    public static RichIterable defaultZip(ImmutableSortedBag _this, Iterable that) {
        return _this.zip(that);
    }

    public static ImmutableCollection defaultZipAsImmutableCollection(ImmutableSortedBag _this, Iterable that) {
        return _this.zip(that);
    }

    public static ListIterable defaultZipAsListIterable(ImmutableSortedBag _this, Iterable that) {
        return _this.zip(that);
    }

    public static OrderedIterable defaultZipAsOrderedIterable(ImmutableSortedBag _this, Iterable that) {
        return _this.zip(that);
    }

    public static ReversibleIterable defaultZipAsReversibleIterable(ImmutableSortedBag _this, Iterable that) {
        return _this.zip(that);
    }

    /**
     * zipWithIndex is declared to return an ImmutableSortedSet of Pair<T, Integer>. That is why it
     * can be returned here as RichIterable, and below as ImmutableCollection, OrderedIterable,
     * ReversibleIterable, SortedIterable, ImmutableSetIterable, SetIterable and SortedSetIterable,
     * without conversion.
     */
    public static RichIterable defaultZipWithIndex(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    public static ImmutableCollection defaultZipWithIndexAsImmutableCollection(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    public static OrderedIterable defaultZipWithIndexAsOrderedIterable(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    public static ReversibleIterable defaultZipWithIndexAsReversibleIterable(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    public static SortedIterable defaultZipWithIndexAsSortedIterable(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    /**
     * ImmutableSetIterable and the plain set types fit because zipWithIndex produces an
     * ImmutableSortedSet of pairs.
     */
    public static ImmutableSetIterable defaultZipWithIndexAsImmutableSetIterable(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    public static SetIterable defaultZipWithIndexAsSetIterable(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    public static SortedSetIterable defaultZipWithIndexAsSortedSetIterable(ImmutableSortedBag _this) {
        return _this.zipWithIndex();
    }

    /**
     * Builds the duplicate selection from selectByOccurrences rather than calling
     * selectDuplicates. The result is whatever ImmutableSortedBag the implementation's
     * selectByOccurrences returns for the count test below.
     */
    public static ImmutableSortedBag defaultSelectDuplicatesAsImmutableSortedBag(ImmutableSortedBag _this) {
        // The predicate receives an occurrence count and passes it only when it exceeds one. With
        // counts a=3, b=1 and c=2, it is true for 3 and 2 and false for 1, so b is left out and a
        // and c stay.
        return _this.selectByOccurrences((i) -> { return i > 1; });
    }

    /**
     * Never returns: every call throws UnsupportedOperationException without reading _this. By
     * contrast, defaultSelectUnique and its two variants above forward to selectUnique.
     */
    public static ImmutableSortedSet defaultSelectUniqueAsImmutableSortedSet(ImmutableSortedBag _this) {
        throw new UnsupportedOperationException("Adding default implementation so as to not break compatibility");
    }

    /**
     * Rebuilds indexed mapping on top of collect instead of calling collectWithIndex. The index
     * each element receives therefore depends on collect visiting elements one at a time in its
     * iteration order.
     */
    public static ImmutableList defaultCollectWithIndexAsImmutableList(ImmutableSortedBag _this, ObjectIntToObjectFunction function) {
        // running index shared with the lambda, advanced once per element
        int[] index = new int[]{0};
        // A one-element array serves as a mutable counter, because a lambda may only capture
        // effectively final locals. The array reference stays fixed while its slot changes, and
        // being local, the count restarts at zero on every call.
        return _this.collect((each) -> {
            // Post-increment passes the current value before advancing it. For three visited
            // elements x, y and z, function sees (x, 0), (y, 1) and (z, 2), and index[0] ends at
            // 3.
            return function.valueOf(each, index[0]++);
        });
    }

    /**
     * Adapts the two-argument function into the one-argument form flatCollect expects by binding
     * parameter into a lambda, then returns flatCollect's ImmutableList directly.
     */
    public static ImmutableList defaultFlatCollectWithAsImmutableList(ImmutableSortedBag _this, Function2 function, Object parameter) {
        // Each element is passed to function together with the bound parameter; the lambda
        // captures parameter and function, both effectively final method arguments.
        return _this.flatCollect((each) -> {
           // The raw Function2 returns Object, so the cast to Iterable is needed to meet
           // flatCollect's signature. A function result that is not an Iterable fails here with
           // ClassCastException when the lambda runs.
           return (Iterable) function.apply(each, parameter);
        });
    }

    /**
     * Counts without calling countBy. asLazy defers the mapping, collect maps each element through
     * function, toBag gathers the mapped values into a bag that records how often each value
     * occurs, and toImmutable returns an immutable form of it.
     */
    public static ImmutableBag defaultCountByAsImmutableBag(ImmutableSortedBag _this, Function function) {
        // Example: with function taking a string's length and elements "aa", "b" and "cc", the
        // mapped values are 2, 1 and 2, so the bag holds 2 twice and 1 once.
        return _this.asLazy().collect(function).toBag().toImmutable();
    }

    /**
     * Same lazy counting path as the method above, except that collectWith gives function each
     * element together with parameter before the values are gathered into an immutable bag.
     */
    public static ImmutableBag defaultCountByWithAsImmutableBag(ImmutableSortedBag _this, Function2 function, Object parameter) {
        return _this.asLazy().collectWith(function, parameter).toBag().toImmutable();
    }
}
