/*
 * Loads a nearest-neighbour index of face embeddings for one organisation, either from a cached
 * index file checked against an MD5 recorded in a JSON descriptor, or by building it from the
 * per-user embedding files listed in a store's meta.json. loadFaceIndex runs on the IO dispatcher,
 * tries the cache first, and on a miss builds an HNSW index and writes it and its descriptor back
 * to the cache paths. The src field records which of these paths produced the instance.
 * searchFaces queries several such indexes and merges their hits into one list ranked by
 * similarity score.
 */
package com.beldavel.plugins.pose.func.face

import android.util.Log
import com.github.jelmerk.knn.DistanceFunctions
import com.github.jelmerk.knn.hnsw.HnswIndex
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.plugins.pose.utils.Digests
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Holds one HNSW index keyed by user id, plus the organisation id, faces hash and version it was
 * loaded for.
 */
class FaceIndex(
    val orgId: Long,
    val facesHash: String,
    val faceVer: Int,
    val src: Int,
    val hnswIndex: HnswIndex<Long, FloatArray, FaceItem, Float>
) {

    companion object {

        const val TAG = "FaceIndex"

        /**
         * Values stored in src: buildFaceIndex sets SRC_BUILD and loadCachedFaceIndex sets
         * SRC_CACHE.
         */
        const val SRC_BUILD = 1
        const val SRC_CACHE = 2
        const val SRC_MEMORY = 3

        suspend fun loadFaceIndex(input: FaceIndexInput): FaceIndex {
            return withContext(Dispatchers.IO) {
                doLoadFaceIndex(input)
            }
        }

        /**
         * Build errors propagate to the caller, while cache read and write errors are only logged,
         * so a bad cache costs a rebuild and never a failure.
         */
        private suspend fun doLoadFaceIndex(input: FaceIndexInput): FaceIndex {
            val cachedFaceIndex = loadCachedFaceIndex(input)
            if (cachedFaceIndex != null) {
                Log.i(TAG, "loaded cached FaceIndex: ${input.indexRelPath}")
                return cachedFaceIndex
            }
            val faceIndex = buildFaceIndex(input)
            saveCachedFaceIndex(faceIndex, input)
            return faceIndex
        }

        private suspend fun buildFaceIndex(input: FaceIndexInput): FaceIndex {
            val faceStoreDir = File(input.rootFolder, input.storeRelPath)
            if (!faceStoreDir.exists()) {
                throw IllegalArgumentException("文件目录 $faceStoreDir 不存在")
            }
            val faceStoreMetaFile = File(faceStoreDir, "meta.json")
            if (!faceStoreMetaFile.exists()) {
                throw IllegalArgumentException("文件 $faceStoreMetaFile 不存在")
            }
            val faceStoreMeta: FaceStoreMeta = readMeta(faceStoreMetaFile)
            // Every embedding file is read in its own coroutine. Awaiting in list order keeps
            // faceItems in meta order, and if one load throws, coroutineScope cancels the rest and
            // rethrows.
            val faceItems = coroutineScope {
                faceStoreMeta.embeds
                    .map { embed ->
                        async {
                            loadFaceItem(embed, faceStoreDir)
                        }
                    }
                    .map { it.await() }
            }
            // Capacity is exactly the number of faces, so the index is full once addAll returns.
            // With cosine distance, searchFace can turn a distance into a similarity as 1 minus
            // distance.
            val hnswIndex: HnswIndex<Long, FloatArray, FaceItem, Float> = HnswIndex.newBuilder(
                512,
                DistanceFunctions.FLOAT_COSINE_DISTANCE,
                faceItems.size,
            )
                .withM(16)
                .withEf(16)
                .build()
            hnswIndex.addAll(faceItems)
            return FaceIndex(faceStoreMeta.orgId, faceStoreMeta.facesHash, faceStoreMeta.faceVer, SRC_BUILD, hnswIndex)
        }

        private fun readMeta(faceStoreMetaFile: File): FaceStoreMeta {
            return FileReader(faceStoreMetaFile).use { reader ->
                JSON.GSON.fromJson(reader, FaceStoreMeta::class.java)
            }
        }

        private suspend fun loadFaceItem(embed: FaceEmbed, storeDir: File): FaceItem {
            return withContext(Dispatchers.IO) {
                val embedFile = File(storeDir, embed.embedRelPath)
                if (!embedFile.exists()) {
                    throw IllegalArgumentException("embed file ${embed.embedRelPath} not exists")
                }
                val bytes = embedFile.readBytes()
                // ByteBuffer reads big-endian by default, so files must hold big-endian floats. A
                // 2048-byte file gives 512 floats. Bytes past the last multiple of 4 are dropped
                // by the integer division.
                val buf = ByteBuffer.wrap(bytes).asFloatBuffer()
                val data = FloatArray(bytes.size / Float.SIZE_BYTES)
                buf.get(data)
                FaceItem(embed.userId, data)
            }
        }

        /**
         * Returns null when either cache file is absent. orgId, facesHash and faceVer come from
         * input, not from the JSON, and only the index MD5 is compared.
         */
        private fun loadCachedFaceIndex(input: FaceIndexInput): FaceIndex? {
            val indexJsonFile = File(input.rootFolder, input.indexJsonRelPath)
            val indexFile = File(input.rootFolder, input.indexRelPath)
            try {
                if (indexJsonFile.exists() && indexFile.exists()) {
                    val indexJson = FileReader(indexJsonFile).use { reader ->
                        JSON.GSON.fromJson(reader, FaceIndexJson::class.java)
                    }
                    val indexMd5 = FileInputStream(indexFile).use { stream ->
                        Digests.md5Hex(stream)
                    }
                    // A mismatch is thrown so the catch below deletes both files and the next load
                    // rebuilds the index.
                    if (indexMd5 != indexJson.indexMd5) {
                        throw IllegalArgumentException("FaceIndex expect md5 ${indexJson.indexMd5}, actual $indexMd5")
                    }
                    val hnswIndex: HnswIndex<Long, FloatArray, FaceItem, Float> = HnswIndex.load<Long, FloatArray, FaceItem, Float>(indexFile)
                    return FaceIndex(input.orgId, input.facesHash, input.faceVer, SRC_CACHE, hnswIndex)
                }
                return null
            } catch (t: Throwable) {
                Log.e(TAG, "load cached FaceIndex error: ${t.message}", t)
                try {
                    if (indexJsonFile.exists()) {
                        indexJsonFile.delete()
                    }
                    if (indexFile.exists()) {
                        indexFile.delete()
                    }
                } catch (t: Throwable) {
                    // ignore
                }
                return null
            }
        }

        /**
         * The index is saved and hashed before the descriptor is written, so the stored MD5
         * matches the bytes on disk. If any step fails, both files are deleted rather than left
         * half written.
         */
        private fun saveCachedFaceIndex(faceIndex: FaceIndex, input: FaceIndexInput) {
            val indexJsonFile = File(input.rootFolder, input.indexJsonRelPath)
            val indexFile = File(input.rootFolder, input.indexRelPath)
            try {
                val indexDir = indexFile.parentFile ?: throw RuntimeException("file $indexFile has no parent directory")
                indexDir.mkdirs()
                faceIndex.hnswIndex.save(indexFile)
                val indexMd5 = FileInputStream(indexFile).use { stream ->
                    Digests.md5Hex(stream)
                }
                val indexJson = FaceIndexJson(input.orgId, input.facesHash, input.faceVer, input.metaMd5, indexMd5)
                indexJsonFile.writeText(JSON.stringify(indexJson))
                Log.i(TAG, "saved cached FaceIndex: ${input.indexRelPath}")
            } catch (t: Throwable) {
                Log.e(TAG, "write cached FaceIndex error: ${t.message}", t)
                try {
                    if (indexJsonFile.exists()) {
                        indexJsonFile.delete()
                    }
                    if (indexFile.exists()) {
                        indexFile.delete()
                    }
                } catch (t: Throwable) {
                    // ignore
                }
            }
        }

        /**
         * Each index contributes up to k hits. For example, three indexes with k = 10 give up to
         * 30 hits, which are sorted by descending score and cut to the best 10. The same user can
         * appear more than once if several indexes contain them.
         */
        fun searchFaces(indexes: List<FaceIndex>, embedding: FloatArray, k: Int = 10): List<SearchFace> {
            val faces = mutableListOf<SearchFace>()
            indexes.forEach {
                faces.addAll(it.searchFace(embedding, k))
            }
            if (faces.size > 1) {
                faces.sortByDescending { it.score }
            }
            if (faces.size > k) {
                return faces.subList(0, k.coerceAtLeast(0))
            }
            return faces
        }

    }

    fun searchFace(embedding: FloatArray, k: Int = 10): List<SearchFace> {
        val searchResult = hnswIndex.findNearest(embedding, k)
        return searchResult.map {
            // Cosine distance 0.2 becomes score 0.8, and an identical direction scores 1.
            val score = 1f - it.distance()
            SearchFace(it.item().userId, score)
        }
    }

}
