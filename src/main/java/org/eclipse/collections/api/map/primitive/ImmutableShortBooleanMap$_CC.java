package org.eclipse.collections.api.map.primitive;

import org.eclipse.collections.api.BooleanIterable;
import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.bag.Bag;
import org.eclipse.collections.api.bag.primitive.BooleanBag;
import org.eclipse.collections.api.block.function.primitive.BooleanToObjectFunction;
import org.eclipse.collections.api.block.predicate.primitive.BooleanPredicate;
import org.eclipse.collections.api.block.predicate.primitive.ShortBooleanPredicate;

/**
 * Static forwarders taking the receiver as _this. The two $default$reject overloads, and likewise
 * the two $default$select overloads, differ only in predicate type: BooleanPredicate goes to the
 * reject or select overload that yields a bag of values, ShortBooleanPredicate goes to the one that
 * yields a map.
 */
public final class ImmutableShortBooleanMap$_CC
{
    public static <V> RichIterable $default$collect(final ImmutableShortBooleanMap _this, BooleanToObjectFunction booleanToObjectFunction) {
        return _this.collect(booleanToObjectFunction);
    }

    public static <V> Bag $default$collect_2(final ImmutableShortBooleanMap _this, BooleanToObjectFunction booleanToObjectFunction) {
        return _this.collect(booleanToObjectFunction);
    }

    public static BooleanIterable $default$reject(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.reject(booleanPredicate);
    }

    public static BooleanBag $default$reject_2(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.reject(booleanPredicate);
    }

    /**
     * This overload calls the map-returning reject. The bag-returning reject takes a different
     * predicate type, so it would not accept this one, and its result would be a bag, not a map.
     */
    public static ShortBooleanMap $default$reject(final ImmutableShortBooleanMap _this, ShortBooleanPredicate shortBooleanPredicate) {
        return _this.reject(shortBooleanPredicate);
    }

    public static BooleanIterable $default$select(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.select(booleanPredicate);
    }

    public static BooleanBag $default$select_2(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.select(booleanPredicate);
    }

    /**
     * As with reject, the key-and-value predicate must go to select so that the result stays a
     * map.
     */
    public static ShortBooleanMap $default$select(final ImmutableShortBooleanMap _this, ShortBooleanPredicate shortBooleanPredicate) {
        return _this.select(shortBooleanPredicate);
    }
}
