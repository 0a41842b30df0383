package org.eclipse.collections.api.multimap.set;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.block.predicate.Predicate2;
import org.eclipse.collections.api.multimap.Multimap;

/**
 * Static bodies for the default methods of SetMultimap. Each takes the multimap as its first
 * argument and forwards to the matching covariant method, widening the result to Multimap or
 * RichIterable.
 */
@SynthesizedClass(kind = "$-CC")
public final class SetMultimap$_CC<K, V> {

    public static Multimap $default$flip(SetMultimap setMultimap) {
        return setMultimap.flip();
    }

    public static RichIterable $default$get(SetMultimap setMultimap, Object obj) {
        return setMultimap.get(obj);
    }

    public static Multimap $default$newEmpty(SetMultimap setMultimap) {
        return setMultimap.newEmpty();
    }

    /**
     * The MultiValues filter passes the predicate a key with all of its values at once.
     */
    public static Multimap $default$rejectKeysMultiValues(SetMultimap setMultimap, Predicate2 predicate2) {
        return setMultimap.rejectKeysMultiValues(predicate2);
    }

    public static Multimap $default$rejectKeysValues(SetMultimap setMultimap, Predicate2 predicate2) {
        return setMultimap.rejectKeysValues(predicate2);
    }

    public static Multimap $default$selectKeysMultiValues(SetMultimap setMultimap, Predicate2 predicate2) {
        return setMultimap.selectKeysMultiValues(predicate2);
    }

    public static Multimap $default$selectKeysValues(SetMultimap setMultimap, Predicate2 predicate2) {
        return setMultimap.selectKeysValues(predicate2);
    }
}
