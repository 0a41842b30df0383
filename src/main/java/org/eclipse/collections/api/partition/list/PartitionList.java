package org.eclipse.collections.api.partition.list;

import org.eclipse.collections.api.list.ListIterable;
import org.eclipse.collections.api.partition.ordered.PartitionReversibleIterable;

/**
 * PartitionList is an extension of a PartitionReversibleIterable which splits itself into a ListIterable of selected elements and a ListIterable
 * of rejected elements.
 */
public interface PartitionList<T> extends PartitionReversibleIterable<T>
{
    /**
     * Narrowed to ListIterable; the mutable and immutable list partitions narrow it further.
     */
    ListIterable<T> getSelected();

    ListIterable<T> getRejected();
}
