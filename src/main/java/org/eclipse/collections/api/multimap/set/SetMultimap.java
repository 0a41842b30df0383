package org.eclipse.collections.api.multimap.set;

import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.multimap.Multimap;
import org.eclipse.collections.api.set.SetIterable;

/**
 * Read-only view of a multimap whose values per key form a set. The _5 methods give SetMultimap
 * return types, and get narrows its result to SetIterable.
 */
public interface SetMultimap<K, V> extends Multimap<K, V> {
    SetMultimap<K, V> newEmpty_5();

    SetMultimap<V, K> flip_4();

    SetMultimap<K, V> rejectKeysValues_5(Predicate2<? super K, ? super V> predicate);

    SetMultimap<K, V> rejectKeysMultiValues_5(Predicate2<? super K, ? super Iterable<V>> predicate);

    SetMultimap<K, V> selectKeysValues_5(Predicate2<? super K, ? super V> predicate);

    SetMultimap<K, V> selectKeysMultiValues_5(Predicate2<? super K, ? super Iterable<V>> predicate);

    // Covariant overrides

    @Override
    SetIterable<V> get(K key);
}
