/*
 * Static helpers that take a PartitionImmutableSortedBag and hand back its selected or rejected
 * half, each typed as a different supertype of ImmutableSortedBag. Every method makes a single
 * interface call and returns the result unchanged. The helpers hold no state and add no copying of
 * their own, so they may be called in any order.
 */
package org.eclipse.collections.api.partition.bag.sorted;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.bag.Bag;
import org.eclipse.collections.api.bag.ImmutableBagIterable;
import org.eclipse.collections.api.bag.sorted.SortedBag;
import org.eclipse.collections.api.collection.ImmutableCollection;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;
import org.eclipse.collections.api.ordered.SortedIterable;

/**
 * Static forwarders for the covariant getters of {@link PartitionImmutableSortedBag}.
 */
@SynthesizedClass(kind = "$-CC")
public final class PartitionImmutableSortedBag$_CC<T>
{
    /**
     * The numeric suffixes are needed because Java cannot overload methods that differ only in
     * return type. The eight getRejected variants share one raw parameter list and differ only in
     * the declared result.
     */
    public static RichIterable $default$getRejected(PartitionImmutableSortedBag partition)
    {
        // The call dispatches to the partition's own override, so a null argument throws
        // NullPointerException here instead of yielding null.
        return partition.getRejected();
    }

    public static Bag $default$getRejected_2(PartitionImmutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static ImmutableBagIterable $default$getRejected_3(PartitionImmutableSortedBag partition)
    {
        // Widening ImmutableSortedBag to ImmutableBagIterable takes no cast, so this return, like
        // the others, cannot raise ClassCastException.
        return partition.getRejected();
    }

    public static SortedBag $default$getRejected_4(PartitionImmutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static ImmutableCollection $default$getRejected_5(PartitionImmutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static OrderedIterable $default$getRejected_6(PartitionImmutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static ReversibleIterable $default$getRejected_7(PartitionImmutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static SortedIterable $default$getRejected_8(PartitionImmutableSortedBag partition)
    {
        return partition.getRejected();
    }

    /**
     * The selected variants repeat the rejected ones with the same eight supertypes in the same
     * suffix order, so adding or removing a type in one list should be matched in the other.
     */
    public static RichIterable $default$getSelected(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static Bag $default$getSelected_2(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static ImmutableBagIterable $default$getSelected_3(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static SortedBag $default$getSelected_4(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static ImmutableCollection $default$getSelected_5(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static OrderedIterable $default$getSelected_6(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static ReversibleIterable $default$getSelected_7(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static SortedIterable $default$getSelected_8(PartitionImmutableSortedBag partition)
    {
        return partition.getSelected();
    }
}
