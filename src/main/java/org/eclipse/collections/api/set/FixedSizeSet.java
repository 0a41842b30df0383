package org.eclipse.collections.api.set;

import org.eclipse.collections.api.block.procedure.Procedure;
import org.eclipse.collections.api.collection.FixedSizeCollection;

/**
 * A FixedSizeSet is a MutableSet whose size cannot change.
 */
public interface FixedSizeSet<T>
        extends MutableSet<T>, FixedSizeCollection<T>
{
    /**
     * Narrows the return type so chained calls after tap keep the FixedSizeSet type.
     */
    FixedSizeSet<T> tap(Procedure<? super T> procedure);
}
