/*
 * Static helpers that take a PartitionMutableSortedBag and return its selected half, its rejected
 * half or its immutable form, each under a different supertype of the value the partition's method
 * declares. Every method is one interface call whose result is passed back unchanged. Nothing is
 * cached or shared, so call order does not matter.
 */
package org.eclipse.collections.api.partition.bag.sorted;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.bag.Bag;
import org.eclipse.collections.api.bag.MutableBagIterable;
import org.eclipse.collections.api.bag.sorted.SortedBag;
import org.eclipse.collections.api.collection.MutableCollection;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;
import org.eclipse.collections.api.ordered.SortedIterable;
import org.eclipse.collections.api.partition.PartitionImmutableCollection;
import org.eclipse.collections.api.partition.bag.PartitionImmutableBagIterable;

/**
 * Static forwarders for the covariant methods of {@link PartitionMutableSortedBag}.
 */
@SynthesizedClass(kind = "$-CC")
public final class PartitionMutableSortedBag$_CC<T>
{
    /**
     * Suffixes _2 to _8 separate variants whose parameter lists are identical, since Java rejects
     * overloads that differ only in return type.
     */
    public static RichIterable $default$getRejected(PartitionMutableSortedBag partition)
    {
        // The reference returned is the same MutableSortedBag that getRejected gave back, so
        // changes made through it reach that object.
        return partition.getRejected();
    }

    public static Bag $default$getRejected_2(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    /**
     * Unlike the immutable helpers, the third slot here is MutableBagIterable and the fifth is
     * MutableCollection, matching the mutable getter's result.
     */
    public static MutableBagIterable $default$getRejected_3(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static SortedBag $default$getRejected_4(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static MutableCollection $default$getRejected_5(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static OrderedIterable $default$getRejected_6(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static ReversibleIterable $default$getRejected_7(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    public static SortedIterable $default$getRejected_8(PartitionMutableSortedBag partition)
    {
        return partition.getRejected();
    }

    /**
     * A null partition makes this call throw NullPointerException, and the method does no check of
     * its own.
     */
    public static RichIterable $default$getSelected(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static Bag $default$getSelected_2(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static MutableBagIterable $default$getSelected_3(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static SortedBag $default$getSelected_4(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static MutableCollection $default$getSelected_5(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static OrderedIterable $default$getSelected_6(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static ReversibleIterable $default$getSelected_7(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    public static SortedIterable $default$getSelected_8(PartitionMutableSortedBag partition)
    {
        return partition.getSelected();
    }

    /**
     * The partition's own toImmutable supplies the PartitionImmutableSortedBag. These two variants
     * only widen it to PartitionImmutableCollection or PartitionImmutableBagIterable, with no
     * cast.
     */
    public static PartitionImmutableCollection $default$toImmutable(PartitionMutableSortedBag partition)
    {
        return partition.toImmutable();
    }

    /**
     * Both toImmutable variants reach the same override, so for a given partition they differ only
     * in the declared type of what they return.
     */
    public static PartitionImmutableBagIterable $default$toImmutable_2(PartitionMutableSortedBag partition)
    {
        return partition.toImmutable();
    }
}
