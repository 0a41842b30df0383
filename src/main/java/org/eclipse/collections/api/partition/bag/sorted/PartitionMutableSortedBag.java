package org.eclipse.collections.api.partition.bag.sorted;

import org.eclipse.collections.api.bag.sorted.MutableSortedBag;
import org.eclipse.collections.api.partition.bag.PartitionMutableBagIterable;

/**
 * PartitionMutableSortedBag is a PartitionMutableBagIterable which splits itself into a MutableSortedBag of
 * selected elements and a MutableSortedBag of rejected elements.
 */
public interface PartitionMutableSortedBag<T>
        extends PartitionSortedBag<T>, PartitionMutableBagIterable<T>
{
    /**
     * Narrowed to MutableSortedBag, so callers can modify the selected half without casting.
     */
    MutableSortedBag<T> getSelected();

    /**
     * Same narrowing for the rejected half.
     */
    MutableSortedBag<T> getRejected();

    /**
     * Returns the immutable counterpart; the companion forwarders expose it as
     * PartitionImmutableCollection or PartitionImmutableBagIterable.
     */
    PartitionImmutableSortedBag<T> toImmutable();
}
