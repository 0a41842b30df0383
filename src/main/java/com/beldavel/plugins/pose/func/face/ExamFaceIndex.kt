/*
 * Loads or builds an HNSW nearest-neighbour index over face embeddings for one exam package, then
 * searches it by cosine similarity. loadFaceIndex runs on the IO dispatcher and first tries a
 * cached index file. The cache is accepted only when the file's MD5 matches the digest recorded in
 * the companion JSON; any failure deletes both cache files and falls back to building. Building
 * reads the store's meta.json, loads every embed file concurrently, adds them all to a fresh
 * 512-dimension index, then saves the index and a JSON record of its digest. searchFaces merges
 * results from several indexes into one top-k list.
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
import java.nio.FloatBuffer
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Wraps one searchable index with the identifiers it serves; src holds one of the SRC_ constants,
 * with the build path setting 1 and the cache path setting 2.
 */
class ExamFaceIndex(
    val pkgId: String,
    val facesHash: String,
    val faceVer: Int,
    val src: Int, // 1 = build, 2 = cache, 3 = memory

    // 搜索索引
    val hnswIndex: HnswIndex<String, FloatArray, ExamFaceItem, Float>
) {

    /**
     * Score is 1 minus cosine distance, which is cosine similarity: distance 0.25 gives 0.75, and
     * an identical direction gives 1. The result has at most k entries, fewer if the index holds
     * fewer items.
     */
    fun searchFace(embedding: FloatArray, k: Int = 10): List<ExamSearchFace> {
        val neighbors = hnswIndex.findNearest(embedding, k)
        return neighbors.map {
            ExamSearchFace(
                usrId = it.item().usrId,
                score = 1f - it.distance()
            )
        }
    }


    companion object {

        const val TAG: String = "ExamFaceIndex"

        const val SRC_BUILD: Int = 1
        const val SRC_CACHE: Int = 2
        const val SRC_MEMORY: Int = 3

        /**
         * 构建或加载搜索索引
         */
        suspend fun loadFaceIndex(input: ExamFaceIndexInput): ExamFaceIndex = withContext(Dispatchers.IO) {
            return@withContext doLoadFaceIndex(input)
        }

        /**
         * A failed save is only logged inside saveCachedFaceIndex, so the freshly built index is
         * still returned and the next call simply rebuilds.
         */
        private suspend fun doLoadFaceIndex(input: ExamFaceIndexInput): ExamFaceIndex {
            val index = loadCachedFaceIndex(input)
            if (index != null) {
                Log.i(TAG, "loaded cached FaceIndex: ${input.indexRelPath}")
                return index
            }
            val newIndex = buildFaceIndex(input)
            saveCachedFaceIndex(newIndex, input)
            return newIndex
        }

        /**
         * 加载缓存的FaceIndex
         */
        private fun loadCachedFaceIndex(input: ExamFaceIndexInput): ExamFaceIndex? {
            val indexJson = File(input.rootFolder, input.indexJsonRelPath)
            val indexFile = File(input.rootFolder, input.indexRelPath)
            try {
                if (!indexJson.exists() || !indexFile.exists()) {
                    return null
                }
                val json = FileReader(indexJson).use {
                    JSON.GSON.fromJson(it, FaceIndexJson::class.java)
                }
                val indexMd5 = FileInputStream(indexFile).use {
                    Digests.md5Hex(it)
                }
                // Throwing here sends control to the catch block, which deletes both files so the
                // next load rebuilds instead of retrying a cache that does not match. The returned
                // object takes its identifiers from input, not from the JSON.
                if (indexMd5 != json.indexMd5) {
                    throw IllegalArgumentException("FaceIndex expect md5 ${json.indexMd5}, actual $indexMd5")
                }
                val hnswIndex = HnswIndex.load<String, FloatArray, ExamFaceItem, Float>(indexFile)
                return ExamFaceIndex(
                    pkgId = input.pkgId,
                    facesHash = input.facesHash,
                    faceVer = input.faceVer,
                    src = SRC_CACHE,
                    hnswIndex = hnswIndex
                )
            } catch (error: Throwable) {
                // Any error ends here, including a corrupt JSON, an unreadable index or a digest
                // mismatch, and the caller then builds a new index.
                Log.e(TAG, "load cached FaceIndex error: ${error.message}", error)
                // ignore error
                try {
                    if (indexJson.exists()) indexJson.delete()
                    if (indexFile.exists()) indexFile.delete()
                } catch (ignore: Throwable) {
                }
                return null
            }
        }

        /**
         * 解析MetaJson文件
         */
        private fun readMeta(file: File): ExamFaceStoreMeta {
            return FileReader(file).use {
                JSON.GSON.fromJson(it, ExamFaceStoreMeta::class.java)
            }
        }

        /**
         * 遍历全部FaceItem，构建搜索索引
         */
        private suspend fun buildFaceIndex(input: ExamFaceIndexInput): ExamFaceIndex {
            val faceStore = File(input.rootFolder, input.storeRelPath)
            if (!faceStore.exists()) {
                throw IllegalArgumentException("文件目录 $faceStore 不存在")
            }
            val metaFile = File(faceStore, "meta.json")
            if (!metaFile.exists()) {
                throw IllegalArgumentException("文件 $metaFile 不存在")
            }
            val faceStoreMeta = readMeta(metaFile)
            // coroutineScope waits for every async load. If one fails, for example because an
            // embed file is missing, the others are cancelled and the exception propagates out of
            // loadFaceIndex. Awaiting in list order keeps the items in meta.embeds order.
            val faceIndexList: List<ExamFaceItem> = coroutineScope {
                val deferred: MutableList<Deferred<ExamFaceItem>> = mutableListOf()
                faceStoreMeta.embeds.forEach {
                    deferred.add(
                        async { loadFaceItem(it, faceStore) }
                    )
                }
                deferred.map { it.await() }
            }

            // Every embedding must have 512 floats, which is 2048 bytes per embed file. The
            // capacity equals the number of loaded items, so the index is sized exactly for this
            // batch.
            val dimensions = 512
            val index: HnswIndex<String, FloatArray, ExamFaceItem, Float> = HnswIndex
                .newBuilder(
                    dimensions,
                    DistanceFunctions.FLOAT_COSINE_DISTANCE,
                    faceIndexList.size
                )
                .withM(16)
                .withEf(16)
                .build()
            index.addAll(faceIndexList)
            // On this path the identifiers come from meta.json, while the cache path and the saved
            // JSON use the values from input.
            return ExamFaceIndex(
                pkgId = faceStoreMeta.pkgId,
                facesHash = faceStoreMeta.facesHash,
                faceVer = faceStoreMeta.faceVer,
                src = SRC_BUILD,
                hnswIndex = index
            )
        }

        /**
         * 解析单个FaceItem的Embed文件
         */
        private suspend fun loadFaceItem(embed: ExamFaceEmbed, storeDir: File): ExamFaceItem = withContext(Dispatchers.IO) {
            val embedFile = File(storeDir, embed.embedRelPath)
            if (!embedFile.exists()) {
                throw IllegalArgumentException("embed file ${embed.embedRelPath} not exists")
            }
            // ByteBuffer defaults to big-endian, so embed files must store big-endian 32-bit
            // floats. Dividing remaining() by 4 truncates, so a 2050-byte file yields 512 floats
            // and the last 2 bytes are ignored.
            val buffer: ByteBuffer = ByteBuffer.wrap(embedFile.readBytes())
            val floatBuffer: FloatBuffer = buffer.asFloatBuffer()
            val floatArray = FloatArray(buffer.remaining() / 4).apply { floatBuffer.get(this) }
            return@withContext ExamFaceItem(
                usrId = embed.usrId,
                embedding = floatArray,
            )
        }

        private fun saveCachedFaceIndex(index: ExamFaceIndex, input: ExamFaceIndexInput) {
            val indexJson = File(input.rootFolder, input.indexJsonRelPath)
            val indexFile = File(input.rootFolder, input.indexRelPath)

            try {
                val cacheFolder = indexFile.parentFile
                    ?: throw RuntimeException("file $indexFile has no parent directory")
                cacheFolder.mkdirs()

                // The index is saved before hashing so the digest describes the exact bytes on
                // disk. The JSON is written last, so an interruption before that leaves no JSON,
                // and the load path then treats the cache as absent.
                index.hnswIndex.save(indexFile)

                val indexMd5 = FileInputStream(indexFile).use {
                    Digests.md5Hex(it)
                }
                val indexJsonObj = ExamFaceIndexJson(
                    pkgId = input.pkgId,
                    facesHash = input.facesHash,
                    faceVer = input.faceVer,
                    metaMd5 = input.metaMd5,
                    indexMd5 = indexMd5
                )
                indexJson.writeText(JSON.stringify(indexJsonObj))
                Log.i(TAG, "saved cached FaceIndex: ${input.indexRelPath}")
            } catch (error: Throwable) {
                // Both files are removed so a partly written index is never paired with a JSON
                // that describes other contents.
                Log.e(TAG, "write cached FaceIndex error: ${error.message}", error)
                // ignore error
                try {
                    if (indexJson.exists()) indexJson.delete()
                    if (indexFile.exists()) indexFile.delete()
                } catch (ignore: Throwable) {
                }
            }
        }

        /**
         * 搜索相似的人脸
         * @param indexes 搜索人脸
         * @param embedding 搜索向量
         * @param k 搜索个数
         * @return 搜索到的人脸
         */
        fun searchFaces(
            indexes: List<ExamFaceIndex>,
            embedding: FloatArray,
            k: Int = 10,
        ): List<ExamSearchFace> {
            // Each index contributes up to k hits, so 3 indexes with k = 10 give up to 30 items.
            // These are sorted by score in descending order and the first 10 are kept. The same
            // usrId found in several indexes is not merged. An empty indexes list returns an empty
            // list.
            val items = mutableListOf<ExamSearchFace>()
            indexes.forEach {
                items.addAll(it.searchFace(embedding, k))
            }
            if (items.size > 1) {
                items.sortByDescending { it.score }
            }

            return if (items.size > k) {
                // subList returns a view backed by items, not a separate copy.
                items.subList(0, k)
            } else {
                items
            }
        }
    }


}
