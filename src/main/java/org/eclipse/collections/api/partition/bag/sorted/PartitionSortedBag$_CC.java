/*
 * Static helpers that return the selected or rejected SortedBag of a PartitionSortedBag, each
 * typed as one of five supertypes. Each makes one interface call and returns its result unchanged,
 * keeping no state.
 */
package org.eclipse.collections.api.partition.bag.sorted;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.bag.Bag;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;
import org.eclipse.collections.api.ordered.SortedIterable;

/**
 * Static forwarders for the covariant getters of {@link PartitionSortedBag}.
 */
@SynthesizedClass(kind = "$-CC")
public final class PartitionSortedBag$_CC<T>
{
    /**
     * The suffixes only tell apart methods with the same raw parameter, because Java does not
     * allow overloads that differ by return type alone.
     */
    public static RichIterable $default$getRejected(PartitionSortedBag partition)
    {
        // Dispatch reaches the implementation's override, so mutable and immutable sorted-bag
        // partitions can both be passed here. A null partition throws NullPointerException.
        return partition.getRejected();
    }

    public static Bag $default$getRejected_2(PartitionSortedBag partition)
    {
        return partition.getRejected();
    }

    public static OrderedIterable $default$getRejected_3(PartitionSortedBag partition)
    {
        return partition.getRejected();
    }

    public static ReversibleIterable $default$getRejected_4(PartitionSortedBag partition)
    {
        return partition.getRejected();
    }

    public static SortedIterable $default$getRejected_5(PartitionSortedBag partition)
    {
        return partition.getRejected();
    }

    /**
     * The selected variants mirror the rejected ones in type and suffix order.
     */
    public static RichIterable $default$getSelected(PartitionSortedBag partition)
    {
        return partition.getSelected();
    }

    public static Bag $default$getSelected_2(PartitionSortedBag partition)
    {
        return partition.getSelected();
    }

    public static OrderedIterable $default$getSelected_3(PartitionSortedBag partition)
    {
        return partition.getSelected();
    }

    public static ReversibleIterable $default$getSelected_4(PartitionSortedBag partition)
    {
        return partition.getSelected();
    }

    public static SortedIterable $default$getSelected_5(PartitionSortedBag partition)
    {
        return partition.getSelected();
    }
}
