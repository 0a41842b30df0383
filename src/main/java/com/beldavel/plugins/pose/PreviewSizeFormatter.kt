/*
 * Formats a Size as width x height, for example 1280x720.
 */
package com.beldavel.plugins.pose

import android.util.Size

object PreviewSizeFormatter : (Size) -> CharSequence {
    override fun invoke(size: Size): CharSequence {
        return size.run { "${width}x${height}" }
    }
}
