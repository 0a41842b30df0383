package org.eclipse.collections.api.partition.list;

import org.eclipse.collections.api.list.MutableList;
import org.eclipse.collections.api.partition.PartitionMutableCollection;

/**
 * PartitionMutableList is an extension of a PartitionMutableCollection which splits itself into a MutableList of selected elements and a MutableList
 * of rejected elements.
 */
public interface PartitionMutableList<T> extends PartitionMutableCollection<T>, PartitionList<T>
{
    /**
     * Narrowed to MutableList, so callers can modify the selected half without casting.
     */
    MutableList<T> getSelected();

    /**
     * Same narrowing for the rejected half.
     */
    MutableList<T> getRejected();

    /**
     * Narrowed result; the companion forwarder exposes it as PartitionImmutableCollection.
     */
    PartitionImmutableList<T> toImmutable();
}
