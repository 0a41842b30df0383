/*
 * Short-to-boolean map whose operations return immutable results. BooleanPredicate filters see
 * values only and return a boolean bag, while ShortBooleanPredicate filters see each key and value
 * and return a map of the same kind.
 */
package org.eclipse.collections.api.map.primitive;

import org.eclipse.collections.api.ShortIterable;
import org.eclipse.collections.api.bag.ImmutableBag;
import org.eclipse.collections.api.bag.primitive.ImmutableBooleanBag;
import org.eclipse.collections.api.block.function.primitive.BooleanToObjectFunction;
import org.eclipse.collections.api.block.predicate.primitive.BooleanPredicate;
import org.eclipse.collections.api.block.predicate.primitive.ShortBooleanPredicate;

public interface ImmutableShortBooleanMap
        extends ShortBooleanMap
{
    @Override
    <V> ImmutableBag<V> collect(BooleanToObjectFunction<? extends V> function);

    @Override
    ImmutableBooleanBag reject(BooleanPredicate predicate);

    /**
     * Filtering on both key and value returns a map, so the surviving keys are kept with their
     * values.
     */
    ImmutableShortBooleanMap reject(ShortBooleanPredicate predicate);

    @Override
    ImmutableBooleanBag select(BooleanPredicate predicate);

    ImmutableShortBooleanMap select(ShortBooleanPredicate predicate);

    /**
     * Edits return a map of the same type, so callers must use the result to see the change.
     */
    ImmutableShortBooleanMap newWithKeyValue(short key, boolean value);

    ImmutableShortBooleanMap newWithoutKey(short key);

    ImmutableShortBooleanMap newWithoutAllKeys(ShortIterable keys);
}
