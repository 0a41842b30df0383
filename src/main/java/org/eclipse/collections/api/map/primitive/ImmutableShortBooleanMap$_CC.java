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
 * _2 method and yields a bag of values, ShortBooleanPredicate goes to the unsuffixed method and
 * yields a map.
 */
public final class ImmutableShortBooleanMap$_CC
{
    public static <V> RichIterable $default$collect(final ImmutableShortBooleanMap _this, BooleanToObjectFunction booleanToObjectFunction) {
        return _this.collect_2(booleanToObjectFunction);
    }

    public static <V> Bag $default$collect_2(final ImmutableShortBooleanMap _this, BooleanToObjectFunction booleanToObjectFunction) {
        return _this.collect_2(booleanToObjectFunction);
    }

    public static BooleanIterable $default$reject(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.reject_2(booleanPredicate);
    }

    public static BooleanBag $default$reject_2(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.reject_2(booleanPredicate);
    }

    /**
     * This overload calls reject, not reject_2. Calling reject_2 would not compile, because the
     * predicate type differs, and the result would be a bag instead of a map.
     */
    public static ShortBooleanMap $default$reject(final ImmutableShortBooleanMap _this, ShortBooleanPredicate shortBooleanPredicate) {
        return _this.reject(shortBooleanPredicate);
    }

    public static BooleanIterable $default$select(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.select_2(booleanPredicate);
    }

    public static BooleanBag $default$select_2(final ImmutableShortBooleanMap _this, BooleanPredicate booleanPredicate) {
        return _this.select_2(booleanPredicate);
    }

    /**
     * As with reject, the key-and-value predicate must go to select so that the result stays a
     * map.
     */
    public static ShortBooleanMap $default$select(final ImmutableShortBooleanMap _this, ShortBooleanPredicate shortBooleanPredicate) {
        return _this.select(shortBooleanPredicate);
    }
}
