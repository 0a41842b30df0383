package org.eclipse.collections.api.multimap.set;

import org.eclipse.collections.api.block.function.Function;
import org.eclipse.collections.api.block.function.Function2;
import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.multimap.bag.MutableBagMultimap;
import org.eclipse.collections.api.set.MutableSet;
import org.eclipse.collections.api.tuple.Pair;

/**
 * Multimap whose values per key are held in a MutableSet, so adding a pair that is already present
 * leaves that key's values unchanged. The methods here carry the narrowest return types.
 */
public interface MutableSetMultimap<K, V> extends UnsortedSetMultimap<K, V>, MutableSetIterableMultimap<K, V> {
    MutableSetMultimap<K, V> asSynchronized();

    MutableSetMultimap<K, V> newEmpty();

    /**
     * Keys become values and values become keys; the result keeps set semantics per key.
     */
    MutableSetMultimap<V, K> flip();

    MutableSetMultimap<K, V> rejectKeysValues(Predicate2<? super K, ? super V> predicate);

    MutableSetMultimap<K, V> rejectKeysMultiValues(Predicate2<? super K, ? super Iterable<V>> predicate);

    MutableSetMultimap<K, V> selectKeysValues(Predicate2<? super K, ? super V> predicate);

    MutableSetMultimap<K, V> selectKeysMultiValues(Predicate2<? super K, ? super Iterable<V>> predicate);

    // Covariant overrides

    @Override
    MutableSet<V> get(K key);

    @Override
    MutableSet<V> removeAll(Object key);

    @Override
    MutableSet<V> replaceValues(K key, Iterable<? extends V> values);

    <V2> MutableBagMultimap<K, V2> collectValues(Function<? super V, ? extends V2> function);

    <K2, V2> MutableBagMultimap<K2, V2> collectKeysValues(Function2<? super K, ? super V, Pair<K2, V2>> function);
}
