/*
 * Holds static forwarding bodies for the default methods that MutableSetMultimap inherits from its
 * supertypes. Each method takes the multimap as its first argument and calls the same-named method
 * on it, so the call reaches whatever implementation the receiver's class supplies, and the result
 * is widened to the type that supertype declares. No state is shared and no call order is
 * required. Because every variant of an operation ends in one interface call, an implementation
 * overrides a single method per operation and all of its variants follow.
 */
package org.eclipse.collections.api.multimap.set;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.block.function.Function;
import org.eclipse.collections.api.block.function.Function2;
import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.collection.MutableCollection;
import org.eclipse.collections.api.multimap.Multimap;
import org.eclipse.collections.api.multimap.MutableMultimap;
import org.eclipse.collections.api.multimap.bag.MutableBagIterableMultimap;
import org.eclipse.collections.api.multimap.bag.UnsortedBagMultimap;
import org.eclipse.collections.api.set.MutableSetIterable;
import org.eclipse.collections.api.set.SetIterable;
import org.eclipse.collections.api.set.UnsortedSetIterable;

/**
 * The class has no fields and only static methods, so nothing here needs an instance. The numeric
 * suffixes exist because Java cannot declare two methods with the same name and parameters that
 * differ only in return type; for example, get appears five times, returning RichIterable,
 * MutableCollection, MutableSetIterable, SetIterable and UnsortedSetIterable.
 */
@SynthesizedClass(kind = "$-CC")
public final class MutableSetMultimap$_CC<K, V> {

    /**
     * All four collectKeysValues variants return the same MutableBagMultimap from
     * collectKeysValues. The result is a bag multimap, so two pairs mapped to the same key and
     * value are both kept.
     */
    public static Multimap $default$collectKeysValues(MutableSetMultimap mutableSetMultimap, Function2 function2) {
        // A null multimap throws NullPointerException here, before the function is touched; the
        // function is passed on unchanged, so how a null function is handled is decided by the
        // receiver's collectKeysValues.
        return mutableSetMultimap.collectKeysValues(function2);
    }

    public static MutableMultimap $default$collectKeysValues_2(MutableSetMultimap mutableSetMultimap, Function2 function2) {
        return mutableSetMultimap.collectKeysValues(function2);
    }

    public static UnsortedBagMultimap $default$collectKeysValues_4(MutableSetMultimap mutableSetMultimap, Function2 function2) {
        return mutableSetMultimap.collectKeysValues(function2);
    }

    public static MutableBagIterableMultimap $default$collectKeysValues_3(MutableSetMultimap mutableSetMultimap, Function2 function2) {
        return mutableSetMultimap.collectKeysValues(function2);
    }

    /**
     * The collectValues variants differ only in declared return type. Each returns the bag
     * multimap from collectValues, so values that collect to equal results under one key are all
     * kept.
     */
    public static Multimap $default$collectValues(MutableSetMultimap mutableSetMultimap, Function function) {
        // The function maps each value and leaves keys as they are; its signature in
        // MutableSetMultimap is Function<? super V, ? extends V2>, so the value type may change
        // while the key type K is kept.
        return mutableSetMultimap.collectValues(function);
    }

    public static MutableMultimap $default$collectValues_2(MutableSetMultimap mutableSetMultimap, Function function) {
        return mutableSetMultimap.collectValues(function);
    }

    public static UnsortedBagMultimap $default$collectValues_3(MutableSetMultimap mutableSetMultimap, Function function) {
        return mutableSetMultimap.collectValues(function);
    }

    /**
     * All flip variants return the same flip result, typed as each supertype expects.
     */
    public static Multimap $default$flip(MutableSetMultimap mutableSetMultimap) {
        // flip is declared in MutableSetMultimap as returning MutableSetMultimap<V, K>, so keys
        // and values trade places; these raw-typed helpers drop the generic parameters, and each
        // caller gets back a multimap typed only as Multimap.
        return mutableSetMultimap.flip();
    }

    /**
     * SetMultimap, the read-only supertype, declares flip as returning SetMultimap<V, K>, and this
     * variant supplies exactly that type.
     */
    public static SetMultimap $default$flip_4(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.flip();
    }

    public static MutableSetIterableMultimap $default$flip_3(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.flip();
    }

    public static MutableMultimap $default$flip_2(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.flip();
    }

    /**
     * The key is taken as Object here, although MutableSetMultimap declares get(K key); with raw
     * types the compiler accepts any key, and a key of the wrong type reaches the implementation
     * unchecked.
     */
    public static UnsortedSetIterable $default$get_5(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.get(obj);
    }

    public static SetIterable $default$get_4(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.get(obj);
    }

    public static MutableSetIterable $default$get_3(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.get(obj);
    }

    /**
     * MutableCollection is the widest mutable result among the five get variants; the object
     * returned is the one the receiver's get gives, only its static type differs.
     */
    public static MutableCollection $default$get_2(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.get(obj);
    }

    public static RichIterable $default$get(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.get(obj);
    }

    /**
     * Every newEmpty variant forwards to newEmpty, so overriding that one method changes all of
     * them.
     */
    public static Multimap $default$newEmpty(MutableSetMultimap mutableSetMultimap) {
        // Like the other variants, each newEmpty helper calls the receiver's newEmpty exactly
        // once, so an implementation that returns a fresh instance per call gives each caller its
        // own multimap.
        return mutableSetMultimap.newEmpty();
    }

    public static UnsortedSetMultimap $default$newEmpty_5(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.newEmpty();
    }

    public static SetMultimap $default$newEmpty_4(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.newEmpty();
    }

    public static MutableSetIterableMultimap $default$newEmpty_3(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.newEmpty();
    }

    public static MutableMultimap $default$newEmpty_2(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.newEmpty();
    }

    /**
     * rejectKeysMultiValues passes the predicate a key together with an Iterable<V> of values, as
     * its signature in MutableSetMultimap shows, whereas rejectKeysValues below passes one key and
     * one value at a time.
     */
    public static Multimap $default$rejectKeysMultiValues(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysMultiValues(predicate2);
    }

    public static MutableMultimap $default$rejectKeysMultiValues_2(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysMultiValues(predicate2);
    }

    public static UnsortedSetMultimap $default$rejectKeysMultiValues_5(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysMultiValues(predicate2);
    }

    public static SetMultimap $default$rejectKeysMultiValues_4(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysMultiValues(predicate2);
    }

    public static MutableSetIterableMultimap $default$rejectKeysMultiValues_3(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysMultiValues(predicate2);
    }

    /**
     * The predicate is typed Predicate2<? super K, ? super V>, so a predicate written for
     * supertypes of the key and value, such as Predicate2<Object, Object>, is accepted as well.
     */
    public static Multimap $default$rejectKeysValues(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysValues(predicate2);
    }

    public static UnsortedSetMultimap $default$rejectKeysValues_5(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysValues(predicate2);
    }

    public static SetMultimap $default$rejectKeysValues_4(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysValues(predicate2);
    }

    public static MutableSetIterableMultimap $default$rejectKeysValues_3(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysValues(predicate2);
    }

    public static MutableMultimap $default$rejectKeysValues_2(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.rejectKeysValues(predicate2);
    }

    /**
     * Five variants return the receiver's selectKeysMultiValues result as Multimap,
     * UnsortedSetMultimap, SetMultimap, MutableSetIterableMultimap and MutableMultimap, one for
     * each supertype that declares the method.
     */
    public static Multimap $default$selectKeysMultiValues(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysMultiValues(predicate2);
    }

    public static UnsortedSetMultimap $default$selectKeysMultiValues_5(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysMultiValues(predicate2);
    }

    public static SetMultimap $default$selectKeysMultiValues_4(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysMultiValues(predicate2);
    }

    public static MutableSetIterableMultimap $default$selectKeysMultiValues_3(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysMultiValues(predicate2);
    }

    public static MutableMultimap $default$selectKeysMultiValues_2(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysMultiValues(predicate2);
    }

    /**
     * selectKeysValues mirrors rejectKeysValues in its arguments: the same Predicate2 over a key
     * and a single value, forwarded without wrapping.
     */
    public static Multimap $default$selectKeysValues(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysValues(predicate2);
    }

    public static UnsortedSetMultimap $default$selectKeysValues_5(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysValues(predicate2);
    }

    public static SetMultimap $default$selectKeysValues_4(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysValues(predicate2);
    }

    public static MutableSetIterableMultimap $default$selectKeysValues_3(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysValues(predicate2);
    }

    public static MutableMultimap $default$selectKeysValues_2(MutableSetMultimap mutableSetMultimap, Predicate2 predicate2) {
        return mutableSetMultimap.selectKeysValues(predicate2);
    }

    /**
     * removeAll takes an Object key in MutableSetMultimap's own declaration as well, so here,
     * unlike get, the parameter type matches; the two variants differ only in returning
     * RichIterable or MutableSetIterable.
     */
    public static RichIterable $default$removeAll(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.removeAll(obj);
    }

    public static MutableSetIterable $default$removeAll_2(MutableSetMultimap mutableSetMultimap, Object obj) {
        return mutableSetMultimap.removeAll(obj);
    }

    /**
     * The values iterable is passed straight through, so it is read, or not, only by the
     * receiver's replaceValues; the result type is widened to RichIterable here and to
     * MutableSetIterable in the variant below.
     */
    public static RichIterable $default$replaceValues(MutableSetMultimap mutableSetMultimap, Object obj, Iterable iterable) {
        return mutableSetMultimap.replaceValues(obj, iterable);
    }

    public static MutableSetIterable $default$replaceValues_2(MutableSetMultimap mutableSetMultimap, Object obj, Iterable iterable) {
        return mutableSetMultimap.replaceValues(obj, iterable);
    }

    /**
     * Both asSynchronized variants return whatever the receiver's asSynchronized gives, typed as
     * MutableSetIterableMultimap here and as MutableMultimap below.
     */
    public static MutableSetIterableMultimap $default$asSynchronized_2(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.asSynchronized();
    }

    public static MutableMultimap $default$asSynchronized(MutableSetMultimap mutableSetMultimap) {
        return mutableSetMultimap.asSynchronized();
    }
}
