package org.eclipse.collections.api.map.primitive;

import org.eclipse.collections.api.ByteIterable;
import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.bag.Bag;
import org.eclipse.collections.api.bag.primitive.ByteBag;
import org.eclipse.collections.api.block.function.primitive.ByteToObjectFunction;
import org.eclipse.collections.api.block.predicate.primitive.BytePredicate;
import org.eclipse.collections.api.block.predicate.primitive.ShortBytePredicate;

/**
 * Static forwarders taking the receiver as _this. BytePredicate overloads call the bag-returning
 * methods and yield a bag of values. ShortBytePredicate overloads call the map-returning reject or
 * select and yield a map.
 */
public final class ImmutableShortByteMap$_CC
{
    public static <V> RichIterable $default$collect(final ImmutableShortByteMap _this, ByteToObjectFunction byteToObjectFunction) {
        return _this.collect(byteToObjectFunction);
    }

    public static <V> Bag $default$collect_2(final ImmutableShortByteMap _this, ByteToObjectFunction byteToObjectFunction) {
        return _this.collect(byteToObjectFunction);
    }

    /**
     * The declared result widens to ByteShortMap, but flipUniqueValues returns an
     * ImmutableByteShortMap.
     */
    public static ByteShortMap $default$flipUniqueValues(final ImmutableShortByteMap _this) {
        return _this.flipUniqueValues();
    }

    public static ByteIterable $default$reject(final ImmutableShortByteMap _this, BytePredicate bytePredicate) {
        return _this.reject(bytePredicate);
    }

    public static ByteBag $default$reject_2(final ImmutableShortByteMap _this, BytePredicate bytePredicate) {
        return _this.reject(bytePredicate);
    }

    /**
     * This overload calls the map-returning reject, so that key-and-value filtering still returns a
     * map.
     */
    public static ShortByteMap $default$reject(final ImmutableShortByteMap _this, ShortBytePredicate shortBytePredicate) {
        return _this.reject(shortBytePredicate);
    }

    public static ByteIterable $default$select(final ImmutableShortByteMap _this, BytePredicate bytePredicate) {
        return _this.select(bytePredicate);
    }

    public static ByteBag $default$select_2(final ImmutableShortByteMap _this, BytePredicate bytePredicate) {
        return _this.select(bytePredicate);
    }

    public static ShortByteMap $default$select(final ImmutableShortByteMap _this, ShortBytePredicate shortBytePredicate) {
        return _this.select(shortBytePredicate);
    }
}
