/*
 * Holds one track's crops in two sets sorted best first: up to 10 ordinary crops and 1 retained
 * crop. Every add goes through doAdd, which closes the worst crop once a set passes its cap; pick
 * removes the crop with a given timestamp and pickRetain removes the best retained one. Expired
 * and cleared crops are closed as they leave, while picked crops come back unclosed and the caller
 * owns them.
 */
package com.beldavel.plugins.pose.func.face

import android.util.Log
import com.beldavel.libs.mykcv.util.IOUtils
import java.util.TreeSet

class FaceCropTrack(
    val tid: Int,
) {
    /**
     * Order comes from FaceCrop.compareTo, so crops with equal cross and quality count as the same
     * element.
     */
    val crops = TreeSet<FaceCrop>()
    val retains = TreeSet<FaceCrop>()

    fun isEmpty(): Boolean {
        return crops.isEmpty() && retains.isEmpty()
    }

    @Synchronized
    fun add(crop: FaceCrop) {
        doAdd(crops, crop, cCropSize, tid, "crop")
    }

    @Synchronized
    fun retain(crop: FaceCrop) {
        doAdd(retains, crop, cRetainSize, tid, "retain")
    }

    @Synchronized
    fun pick(ts: Long): FaceCrop? {
        // Linear scan, because the set is sorted by rank rather than ts; if several crops share
        // ts, the best ranked one is taken.
        val crop = crops.find {
            it?.meta?.ts == ts
        }
        crop?.let {
            crops.remove(it)
        }
        return crop
    }

    @Synchronized
    fun pickRetain(): FaceCrop? {
        // The first element ranks best, e.g. a crossed crop ahead of a higher quality uncrossed
        // one.
        val crop = retains.firstOrNull()
        crop?.let {
            retains.remove(it)
        }
        return crop
    }

    @Synchronized
    fun cleanExpired(expiredTs: Long) {
        doCleanExpired(crops, expiredTs)
        doCleanExpired(retains, expiredTs)
    }

    @Synchronized
    fun clear() {
        doClear(crops)
        doClear(retains)
    }

    companion object {
        /**
         * Caps on ordinary and retained crops per track.
         */
        const val cCropSize = 10
        const val cRetainSize = 1

        /**
         * Adds, then evicts and closes the lowest ranked crop once over size; that may be the crop
         * just added. A crop that ranks equal to one in the set is not added and is closed.
         */
        fun doAdd(set: TreeSet<FaceCrop>, item: FaceCrop, size: Int, tid: Int, setName: String) {
            if (!set.add(item)) {
                IOUtils.closeQuietly(item)
                return
            }

            if (set.size > size) {
                val last = set.pollLast() // 有可能拿不到
                last?.let {
                    IOUtils.closeQuietly(it)
                    Log.i("FaceCrop", "[${tid}] discard $setName [${it.meta.ts}](${it.meta.quality}) for [${item.meta.ts}](${item.meta.quality})")
                }
            }
        }

        /**
         * Removal goes through the iterator so the set can shrink during the walk.
         */
        fun doCleanExpired(set: TreeSet<FaceCrop>, expiredTs: Long) {
            val itr = set.iterator()
            while (itr.hasNext()) {
                val it = itr.next()
                if (it.meta.ts < expiredTs) {
                    IOUtils.closeQuietly(it)
                    itr.remove()
                }
            }
        }

        fun doClear(set: TreeSet<FaceCrop>) {
            val itr = set.iterator()
            while (itr.hasNext()) {
                val it = itr.next()
                IOUtils.closeQuietly(it)
                itr.remove()
            }
        }
    }
}
