package org.eclipse.collections.api.partition.list;

import org.eclipse.collections.api.list.ImmutableList;
import org.eclipse.collections.api.partition.PartitionImmutableCollection;

/**
 * PartitionImmutableList is an extension of a PartitionImmutableCollection which splits itself into an ImmutableList of selected elements and an ImmutableList
 * of rejected elements.
 */
public interface PartitionImmutableList<T> extends PartitionImmutableCollection<T>, PartitionList<T>
{
    /**
     * Narrowed from ListIterable, so callers get an ImmutableList without casting.
     */
    ImmutableList<T> getSelected();

    /**
     * Same narrowing for the rejected half.
     */
    ImmutableList<T> getRejected();
}
