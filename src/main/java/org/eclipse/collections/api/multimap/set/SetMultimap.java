package org.eclipse.collections.api.multimap.set;

import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.multimap.Multimap;
import org.eclipse.collections.api.set.SetIterable;

/**
 * Read-only view of a multimap whose values per key form a set. The methods here give SetMultimap
 * return types, and get narrows its result to SetIterable.
 */
public interface SetMultimap<K, V> extends Multimap<K, V> {
    SetMultimap<K, V> newEmpty();

    SetMultimap<V, K> flip();

    SetMultimap<K, V> rejectKeysValues(Predicate2<? super K, ? super V> predicate);

    SetMultimap<K, V> rejectKeysMultiValues(Predicate2<? super K, ? super Iterable<V>> predicate);

    SetMultimap<K, V> selectKeysValues(Predicate2<? super K, ? super V> predicate);

    SetMultimap<K, V> selectKeysMultiValues(Predicate2<? super K, ? super Iterable<V>> predicate);

    // Covariant overrides

    @Override
    SetIterable<V> get(K key);
}
