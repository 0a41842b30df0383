package org.eclipse.collections.api.partition.bag.sorted;

import org.eclipse.collections.api.bag.sorted.ImmutableSortedBag;
import org.eclipse.collections.api.partition.bag.PartitionImmutableBagIterable;

/**
 * PartitionImmutableSortedBag is a PartitionImmutableBagIterable which splits itself into an ImmutableSortedBag of
 * selected elements and an ImmutableSortedBag of rejected elements.
 */
public interface PartitionImmutableSortedBag<T>
        extends PartitionSortedBag<T>, PartitionImmutableBagIterable<T>
{
    /**
     * Narrows the SortedBag return of PartitionSortedBag, so callers get an ImmutableSortedBag
     * without casting.
     */
    ImmutableSortedBag<T> getSelected();

    /**
     * Same narrowing for the rejected half.
     */
    ImmutableSortedBag<T> getRejected();
}
