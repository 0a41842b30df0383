/*
 * Static helpers that return the selected or rejected ImmutableList of a PartitionImmutableList
 * under five wider types. Every method is a single interface call with its result passed back
 * unchanged, so there is no shared state or required call order.
 */
package org.eclipse.collections.api.partition.list;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.collection.ImmutableCollection;
import org.eclipse.collections.api.list.ListIterable;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;

/**
 * Static forwarders for the covariant getters of {@link PartitionImmutableList}.
 */
@SynthesizedClass(kind = "$-CC")
public final class PartitionImmutableList$_CC<T>
{
    /**
     * Suffixes keep apart variants with identical raw parameters, since Java cannot overload on
     * return type alone. The order is RichIterable, ImmutableCollection, ListIterable,
     * OrderedIterable, ReversibleIterable.
     */
    public static RichIterable $default$getRejected(PartitionImmutableList partition)
    {
        // A null partition throws NullPointerException on this call.
        return partition.getRejected();
    }

    public static ImmutableCollection $default$getRejected_2(PartitionImmutableList partition)
    {
        return partition.getRejected();
    }

    public static ListIterable $default$getRejected_3(PartitionImmutableList partition)
    {
        return partition.getRejected();
    }

    public static OrderedIterable $default$getRejected_4(PartitionImmutableList partition)
    {
        return partition.getRejected();
    }

    public static ReversibleIterable $default$getRejected_5(PartitionImmutableList partition)
    {
        return partition.getRejected();
    }

    /**
     * The selected variants use the same five types in the same order as the rejected ones.
     */
    public static RichIterable $default$getSelected(PartitionImmutableList partition)
    {
        return partition.getSelected();
    }

    public static ImmutableCollection $default$getSelected_2(PartitionImmutableList partition)
    {
        return partition.getSelected();
    }

    public static ListIterable $default$getSelected_3(PartitionImmutableList partition)
    {
        return partition.getSelected();
    }

    public static OrderedIterable $default$getSelected_4(PartitionImmutableList partition)
    {
        return partition.getSelected();
    }

    public static ReversibleIterable $default$getSelected_5(PartitionImmutableList partition)
    {
        return partition.getSelected();
    }
}
