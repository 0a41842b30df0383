package org.eclipse.collections.api.multimap.set;

import org.eclipse.collections.api.block.function.Function;
import org.eclipse.collections.api.block.function.Function2;
import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.multimap.bag.MutableBagMultimap;
import org.eclipse.collections.api.set.MutableSet;
import org.eclipse.collections.api.tuple.Pair;

/**
 * Multimap whose values per key are held in a MutableSet, so adding a pair that is already present
 * leaves that key's values unchanged. The _2 methods carry the narrowest return types.
 */
public interface MutableSetMultimap<K, V> extends UnsortedSetMultimap<K, V>, MutableSetIterableMultimap<K, V> {
    MutableSetMultimap<K, V> asSynchronized();

    MutableSetMultimap<K, V> newEmpty_2();

    /**
     * Keys become values and values become keys; the result keeps set semantics per key.
     */
    MutableSetMultimap<V, K> flip_2();

    MutableSetMultimap<K, V> rejectKeysValues_2(Predicate2<? super K, ? super V> predicate);

    MutableSetMultimap<K, V> rejectKeysMultiValues_2(Predicate2<? super K, ? super Iterable<V>> predicate);

    MutableSetMultimap<K, V> selectKeysValues_2(Predicate2<? super K, ? super V> predicate);

    MutableSetMultimap<K, V> selectKeysMultiValues_2(Predicate2<? super K, ? super Iterable<V>> predicate);

    // Covariant overrides

    @Override
    MutableSet<V> get(K key);

    @Override
    MutableSet<V> removeAll(Object key);

    @Override
    MutableSet<V> replaceValues(K key, Iterable<? extends V> values);

    <V2> MutableBagMultimap<K, V2> collectValues_2(Function<? super V, ? extends V2> function);

    <K2, V2> MutableBagMultimap<K2, V2> collectKeysValues_2(Function2<? super K, ? super V, Pair<K2, V2>> function);
}
