/*
 * Static forwarders take the receiver as an explicit first argument and call its tap, so each
 * supertype's tap signature resolves to FixedSizeSet's single tap. They hold no state and need no
 * call order.
 */
package org.eclipse.collections.api.set;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.block.procedure.Procedure;
import org.eclipse.collections.api.collection.FixedSizeCollection;
import org.eclipse.collections.api.collection.MutableCollection;

/**
 * Default bodies of the inherited tap overloads, each delegating to FixedSizeSet's tap.
 */
@SynthesizedClass(kind = "$-CC")
public final class FixedSizeSet$_CC<T>

{
    /**
     * Passes the procedure through unchanged, so null handling and exceptions come from the
     * receiver's tap.
     */
    public static RichIterable $default$tap(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static FixedSizeCollection $default$tap_2(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static MutableCollection $default$tap_3(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static MutableSet $default$tap_4(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static MutableSetIterable $default$tap_5(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    public static SetIterable $default$tap_6(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }

    /**
     * The numeric suffixes keep these names distinct, because Java cannot overload methods that
     * differ only in return type.
     */
    public static UnsortedSetIterable $default$tap_7(FixedSizeSet _this, Procedure procedure) {
        return _this.tap(procedure);
    }
}
