/*
 * Static helpers that take a PartitionMutableList and return its selected or rejected MutableList,
 * or its immutable form, under wider types. Every method is one interface call that passes the
 * result back unchanged, with no state of its own.
 */
package org.eclipse.collections.api.partition.list;

import com.android.tools.r8.annotations.SynthesizedClass;

import org.eclipse.collections.api.RichIterable;
import org.eclipse.collections.api.collection.MutableCollection;
import org.eclipse.collections.api.list.ListIterable;
import org.eclipse.collections.api.ordered.OrderedIterable;
import org.eclipse.collections.api.ordered.ReversibleIterable;
import org.eclipse.collections.api.partition.PartitionImmutableCollection;

/**
 * Static forwarders for the covariant methods of {@link PartitionMutableList}.
 */
@SynthesizedClass(kind = "$-CC")
public final class PartitionMutableList$_CC<T>
{
    /**
     * Suffixes distinguish variants with the same raw parameter, since Java forbids overloads that
     * differ only in return type. The second slot here is MutableCollection, where the immutable
     * helpers use ImmutableCollection.
     */
    public static RichIterable $default$getRejected(PartitionMutableList partition)
    {
        // The caller receives the same MutableList reference that getRejected returned, so edits
        // through it reach that list.
        return partition.getRejected();
    }

    public static MutableCollection $default$getRejected_2(PartitionMutableList partition)
    {
        return partition.getRejected();
    }

    public static ListIterable $default$getRejected_3(PartitionMutableList partition)
    {
        return partition.getRejected();
    }

    public static OrderedIterable $default$getRejected_4(PartitionMutableList partition)
    {
        return partition.getRejected();
    }

    public static ReversibleIterable $default$getRejected_5(PartitionMutableList partition)
    {
        return partition.getRejected();
    }

    public static RichIterable $default$getSelected(PartitionMutableList partition)
    {
        return partition.getSelected();
    }

    public static MutableCollection $default$getSelected_2(PartitionMutableList partition)
    {
        return partition.getSelected();
    }

    public static ListIterable $default$getSelected_3(PartitionMutableList partition)
    {
        return partition.getSelected();
    }

    public static OrderedIterable $default$getSelected_4(PartitionMutableList partition)
    {
        return partition.getSelected();
    }

    public static ReversibleIterable $default$getSelected_5(PartitionMutableList partition)
    {
        return partition.getSelected();
    }

    /**
     * Only one toImmutable variant exists here, and it widens the PartitionImmutableList that the
     * partition supplies to PartitionImmutableCollection without a cast.
     */
    public static PartitionImmutableCollection $default$toImmutable(PartitionMutableList partition)
    {
        return partition.toImmutable();
    }
}
