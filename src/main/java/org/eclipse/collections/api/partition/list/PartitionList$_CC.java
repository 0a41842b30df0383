/*
 * Static helpers that return a PartitionList's selected or rejected ListIterable widened to
 * RichIterable, OrderedIterable or ReversibleIterable. Each does this with one interface call and
 * returns the result unchanged.
 */
package org.eclipse.collections.api.partition.list;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;

/**
 * Static forwarders for the covariant getters of {@link PartitionList}.
 */
@SynthesizedClass(kind = "$-CC")
public final class PartitionList$_CC<T>
{
    /**
     * Suffixes split variants whose raw parameter lists match, since return type alone cannot
     * overload a Java method. A null partition throws NullPointerException.
     */
    public static RichIterable $default$getRejected(PartitionList partition)
    {
        return partition.getRejected();
    }

    public static OrderedIterable $default$getRejected_2(PartitionList partition)
    {
        return partition.getRejected();
    }

    public static ReversibleIterable $default$getRejected_3(PartitionList partition)
    {
        return partition.getRejected();
    }

    public static RichIterable $default$getSelected(PartitionList partition)
    {
        return partition.getSelected();
    }

    public static OrderedIterable $default$getSelected_2(PartitionList partition)
    {
        return partition.getSelected();
    }

    public static ReversibleIterable $default$getSelected_3(PartitionList partition)
    {
        return partition.getSelected();
    }
}
