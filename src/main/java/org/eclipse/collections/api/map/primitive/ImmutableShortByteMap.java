/*
 * Short-to-byte map whose operations return immutable results. BytePredicate filters see values
 * only and return a byte bag, while ShortBytePredicate filters see keys too and return a map.
 */
package org.eclipse.collections.api.map.primitive;

import org.eclipse.collections.api.ShortIterable;
import org.eclipse.collections.api.bag.ImmutableBag;
import org.eclipse.collections.api.bag.primitive.ImmutableByteBag;
import org.eclipse.collections.api.block.function.primitive.ByteToObjectFunction;
import org.eclipse.collections.api.block.predicate.primitive.BytePredicate;
import org.eclipse.collections.api.block.predicate.primitive.ShortBytePredicate;

public interface ImmutableShortByteMap
        extends ShortByteMap
{
    @Override
    <V> ImmutableBag<V> collect(ByteToObjectFunction<? extends V> function);

    /**
     * Swaps roles: each byte value becomes a key and its short key becomes the value, giving a
     * byte-to-short map.
     */
    @Override
    ImmutableByteShortMap flipUniqueValues();

    @Override
    ImmutableByteBag reject(BytePredicate predicate);

    /**
     * Unlike the BytePredicate overload above, this keeps each surviving key alongside its value.
     */
    ImmutableShortByteMap reject(ShortBytePredicate predicate);

    @Override
    ImmutableByteBag select(BytePredicate predicate);

    ImmutableShortByteMap select(ShortBytePredicate predicate);

    ImmutableShortByteMap newWithKeyValue(short key, byte value);

    ImmutableShortByteMap newWithoutKey(short key);

    ImmutableShortByteMap newWithoutAllKeys(ShortIterable keys);
}
