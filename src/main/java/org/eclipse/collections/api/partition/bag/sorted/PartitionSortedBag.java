package org.eclipse.collections.api.partition.bag.sorted;

import org.eclipse.collections.api.bag.sorted.SortedBag;
import org.eclipse.collections.api.partition.bag.PartitionBag;
import org.eclipse.collections.api.partition.ordered.PartitionReversibleIterable;
import org.eclipse.collections.api.partition.ordered.PartitionSortedIterable;

/**
 * PartitionSortedBag is an extension of a PartitionBag which splits itself into a SortedBag of selected
 * elements and a SortedBag of rejected elements.
 */
public interface PartitionSortedBag<T>
        extends PartitionBag<T>, PartitionReversibleIterable<T>, PartitionSortedIterable<T>
{
    /**
     * Narrows the selected half to SortedBag; the immutable and mutable sub-interfaces narrow it
     * further.
     */
    SortedBag<T> getSelected();

    /**
     * The rejected half is a SortedBag as well.
     */
    SortedBag<T> getRejected();
}
