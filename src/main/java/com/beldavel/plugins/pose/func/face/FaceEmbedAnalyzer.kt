/*
 * Detects a face in a camera frame and turns it into an embedding, then either saves that
 * embedding to a file or scores it against face indexes held in memory. The detection and
 * embedding models are created lazily by load() on the first call to calcFaceEmbed, searchFace or
 * searchExamFace, and only on an RK3588 device. A search can only name indexes that loadFaceIndex
 * or loadExamFaceIndex first stored under their metaMd5 keys. Each analysis retains the frame,
 * takes the first detection, aligns the crop, extracts features and releases the frame in a
 * finally block. After close() the three analysis methods return null.
 */
package com.beldavel.plugins.pose.func.face

import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.myknn.model.FaceFeature
import com.beldavel.libs.myknn.rknn.RkArcFaceJni
import com.beldavel.libs.myknn.rknn.RkModelFiles
import com.beldavel.libs.myknn.rknn.RkModels
import com.beldavel.libs.myknn.rknn.RkScrfdJni
import com.beldavel.plugins.pose.func.AnalyzerContext
import com.beldavel.plugins.pose.model.asByteBuffer
import com.beldavel.plugins.pose.utils.SystemInfo
import java.io.File
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds two model handles and two index maps, shared by all callers, with one lifecycle that ends
 * in close().
 */
class FaceEmbedAnalyzer(val analyzerContext: AnalyzerContext) : AutoCloseable {
    /**
     * Volatile so that callers checking it outside loadMutex see what load() wrote; it stays null
     * when creation failed, on non-RK3588 devices and after close().
     */
    @Volatile
    private var mFaceDetJni: RkScrfdJni? = null

    @Volatile
    private var mArcFaceJni: RkArcFaceJni? = null

    /**
     * Checked at the start of each analysis method; once it is set, those methods return null
     * instead of a result object.
     */
    @Volatile
    private var closed = false

    /**
     * Stays true after a failed or skipped load, so a missing model is not retried, and each
     * analysis call then gets the "model not present" result.
     */
    @Volatile
    private var loaded = false

    /**
     * Lets only one coroutine create the models, so concurrent first calls do not build duplicate
     * native instances.
     */
    private val loadMutex = Mutex()

    /**
     * Keyed by metaMd5, the same key the searchFace callers pass in metaMd5s.
     */
    private val mIndexes: ConcurrentHashMap<String, FaceIndex> = ConcurrentHashMap()

    private val mExamIndexes: ConcurrentHashMap<String, ExamFaceIndex> = ConcurrentHashMap()

    /**
     * Double-checked: the first test skips the lock on the common path, and the second test inside
     * the lock stops a coroutine that waited from loading a second time.
     */
    private suspend fun load() {
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return
            // On other hardware no model is created, so detector and arcface stay null and every
            // analysis reports that the model is not present.
            if (!SystemInfo.isRk3588()) {
                loaded = true
                return
            }

            if (mFaceDetJni == null) {
                try {
                    mFaceDetJni = RkModels.scrfd(
                        analyzerContext.activity,
                        RkModelFiles.scrfd_320
                    )
                    Log.i(TAG, "RkScrfdJni loaded")
                } catch (ex: Throwable) {
                    mFaceDetJni = null
                    Log.e(TAG, "RkScrfdJni init error: $ex")
                    // The failure goes to the context, and the embedding model is still attempted,
                    // so one missing model does not hide the other's error.
                    analyzerContext.sendModelLoadError("人脸检测模型")
                }
            }

            if (mArcFaceJni == null) {
                try {
                    mArcFaceJni = RkModels.arcface(analyzerContext.activity)
                    Log.i(TAG, "RkArcFaceJni loaded")
                } catch (ex: Throwable) {
                    mArcFaceJni = null
                    Log.e(TAG, "RkArcFaceJni init error: $ex")
                    analyzerContext.sendModelLoadError("人脸特征模型")
                }
            }
            loaded = true
        }
    }

    /**
     * Runs on the default dispatcher; only the file write moves to the io dispatcher.
     */
    suspend fun calcFaceEmbed(
        frame: CvFrame,
        embedPath: String,
        photoPath: String,
    ): FaceEmbedResult? = withContext(analyzerContext.defaultDispatcher) {
        doCalcFaceEmbed(frame, embedPath, photoPath)
    }

    private suspend fun doCalcFaceEmbed(
        frame: CvFrame,
        embedPath: String,
        photoPath: String,
    ): FaceEmbedResult? {
        // Closed yields null, which callers can tell apart from a failed result object.
        if (this.closed) return null
        if (!this.loaded)
            load()

        val detector = mFaceDetJni
        val arcface = mArcFaceJni

        // Both models are required, so one failed load makes every call return this result.
        if (detector == null || arcface == null) {
            return FaceEmbedResult(
                success = false,
                msg = "人脸特征AI模型不存在",
                face = null
            )
        }

        // 创建嵌入文件的父目录
        val embedFile = File(embedPath)
        // A bare file name such as "face.bin" has no parent, so it throws instead of returning a
        // failed result.
        val parent = embedFile.parentFile
        if (parent == null) {
            throw RuntimeException("file $embedPath has no parent directory")
        }
        // The result of mkdirs is ignored; a directory that cannot be created shows up later as an
        // exception from writeBytes.
        parent.mkdirs()

        // Balanced by release() in the finally block on every return and on any exception.
        frame.retain()
        try {
            val img = frame.rgb()

            // 先执行人脸检测获取 DetectionResult
            val detectionResult = detector.forward(img)
            if (detectionResult.isEmpty()) {
                return FaceEmbedResult(
                    success = false,
                    msg = "未检测到人脸",
                    face = null
                )
            }

            // Only the first detection returned by the detector is embedded; any other faces in
            // the frame are ignored.
            val detection = detectionResult.items.first()

            // The aligned crop is closed by use() on every path, including the early return.
            val faceCropImg = RkScrfdJni.faceAlign(img, detection)

            faceCropImg.use { faceImg ->
                val featureRet = arcface.forward(faceImg)
                if (featureRet.isEmpty()) {
                    return FaceEmbedResult(
                        success = false,
                        msg = "未提取到人脸特征值",
                        face = detection
                    )
                }

                // Called only after a non-empty feature, so a failed extraction never creates or
                // overwrites the file.
                writeEmbedFile(featureRet, embedFile)

                return FaceEmbedResult(
                    success = true,
                    msg = "",
                    face = detection
                )
            }
        } finally {
            frame.release()
        }
    }

    /**
     * The embedding floats are converted to bytes through asByteBuffer, and writeBytes replaces
     * any existing file at that path.
     */
    private suspend fun writeEmbedFile(feature: FaceFeature, embedFile: File) = withContext(analyzerContext.ioDispatcher) {
        // 保存特征文件
        embedFile.writeBytes(FloatBuffer.wrap(feature.embedding).asByteBuffer().array())
    }

    suspend fun loadFaceIndex(input: FaceIndexInput): Int {
        // An index already in memory is not reloaded. SRC_MEMORY is returned instead of its src.
        if (mIndexes.containsKey(input.metaMd5)) {
            Log.i("FaceIndex", "FaceIndex of ${input.metaMd5} already in memory")
            return FaceIndex.SRC_MEMORY
        }

        val faceIndex = FaceIndex.loadFaceIndex(input)
        // The index loaded last is kept under metaMd5 and replaces any entry already stored under
        // that key.
        mIndexes.put(input.metaMd5, faceIndex)
        return faceIndex.src
    }

    /**
     * A score must reach threshold to count as a match, 0.5 by default.
     */
    suspend fun searchFace(
        frame: CvFrame,
        metaMd5s: Set<String>,
        threshold: Float = 0.5F,
    ): SearchFaceResult? {
        if (this.closed) return null
        if (!this.loaded)
            load()

        val detector = mFaceDetJni
        val arcface = mArcFaceJni

        if (detector == null || arcface == null) {
            return SearchFaceResult(
                success = false,
                msg = "人脸特征AI模型不存在"
            )
        }

        // 检测索引是否存在
        val faceIndexes = mutableListOf<FaceIndex>()
        // Every key must be loaded; the first missing one fails the whole search before the frame
        // is retained or the models run.
        for (metaMd5 in metaMd5s) {
            val index = mIndexes[metaMd5]
            if (index == null) {
                return SearchFaceResult(
                    success = false,
                    msg = "人脸特征索引 [$metaMd5] 不存在"
                )
            }
            faceIndexes.add(index)
        }

        // 对照片进行人脸识别
        frame.retain()
        try {
            val img = frame.rgb()
            // 先执行人脸检测获取 DetectionResult
            val detectionResult = detector.forward(img)
            if (detectionResult.isEmpty()) {
                return SearchFaceResult(
                    success = false,
                    msg = "未检测到人脸"
                )
            }

            val detection = detectionResult.items.first()

            val faceCropImg = RkScrfdJni.faceAlign(img, detection)
            faceCropImg.use { faceImg ->
                val featureRet = arcface.forward(faceImg)
                if (featureRet.isEmpty()) {
                    return SearchFaceResult(
                        success = false,
                        msg = "未提取到人脸特征值",
                        face = detection
                    )
                }

                val faceScores = FaceIndex.searchFaces(
                    faceIndexes, featureRet.embedding
                )

                // With threshold 0.5 and scores 0.61 and 0.48, only the 0.61 entry is returned in
                // matches.
                val matchedFace = faceScores.filter { it.score >= threshold }

                if (matchedFace.isEmpty()) {
                    // The first score entry is named as the closest face only when it reaches
                    // 0.32; with threshold 0.5, a score of 0.40 names its user and a score of 0.30
                    // gives the plain message.
                    val firstFace = faceScores.first()

                    return SearchFaceResult(
                        face = detection,
                        success = false,
                        msg = if (firstFace.score >= 0.32)
                            "未搜索到相似人脸 (最接近[${firstFace.userId}](${firstFace.score}))"
                        else
                            "未搜索到相似人脸"
                    )
                }

                return SearchFaceResult(
                    face = detection,
                    success = true,
                    msg = "",
                    matches = matchedFace
                )
            }
        } finally {
            frame.release()
        }
    }

    /**
     * Exam indexes live in their own map, so the same metaMd5 can be loaded both here and in
     * mIndexes without conflict.
     */
    suspend fun loadExamFaceIndex(input: ExamFaceIndexInput): Int {
        if (mExamIndexes.containsKey(input.metaMd5)) {
            Log.i("ExamFaceIndex", "ExamFaceIndex of ${input.metaMd5} already in memory")
            return ExamFaceIndex.SRC_MEMORY
        }

        val faceIndex = ExamFaceIndex.loadFaceIndex(input)
        mExamIndexes.put(input.metaMd5, faceIndex)
        return faceIndex.src
    }

    /**
     * Follows the same steps as searchFace, but over mExamIndexes and ExamFaceIndex.searchFaces,
     * and names the closest face by usrId.
     */
    suspend fun searchExamFace(
        frame: CvFrame,
        metaMd5s: Set<String>,
        threshold: Float = 0.5F,
    ): ExamSearchFaceResult? {
        if (this.closed) return null
        if (!this.loaded)
            load()

        val detector = mFaceDetJni
        val arcface = mArcFaceJni

        if (detector == null || arcface == null) {
            return ExamSearchFaceResult(
                success = false,
                msg = "人脸特征AI模型不存在"
            )
        }

        // 检测索引是否存在
        val faceIndexes = mutableListOf<ExamFaceIndex>()
        for (metaMd5 in metaMd5s) {
            val index = mExamIndexes[metaMd5]
            if (index == null) {
                return ExamSearchFaceResult(
                    success = false,
                    msg = "人脸特征索引 [$metaMd5] 不存在"
                )
            }
            faceIndexes.add(index)
        }

        // 对照片进行人脸识别
        frame.retain()
        try {
            val img = frame.rgb()
            // 先执行人脸检测获取 DetectionResult
            val detectionResult = detector.forward(img)
            if (detectionResult.isEmpty()) {
                return ExamSearchFaceResult(
                    success = false,
                    msg = "未检测到人脸"
                )
            }

            val detection = detectionResult.items.first()

            val faceCropImg = RkScrfdJni.faceAlign(img, detection)
            faceCropImg.use { faceImg ->
                val featureRet = arcface.forward(faceImg)
                if (featureRet.isEmpty()) {
                    return ExamSearchFaceResult(
                        success = false,
                        msg = "未提取到人脸特征值",
                        face = detection
                    )
                }

                val faceScores = ExamFaceIndex.searchFaces(
                    faceIndexes, featureRet.embedding
                )

                // Matches at or above threshold are kept; a score equal to threshold counts.
                val matchedFace = faceScores.filter { it.score >= threshold }

                if (matchedFace.isEmpty()) {
                    val firstFace = faceScores.first()

                    return ExamSearchFaceResult(
                        face = detection,
                        success = false,
                        msg = if (firstFace.score >= 0.32)
                            "未搜索到相似人脸 (最接近[${firstFace.usrId}](${firstFace.score}))"
                        else
                            "未搜索到相似人脸"
                    )
                }

                return ExamSearchFaceResult(
                    face = detection,
                    success = true,
                    msg = "",
                    matches = matchedFace
                )
            }
        } finally {
            frame.release()
        }
    }

    override fun close() {
        // Set first so that calls starting afterwards return null before they touch the models
        // being destroyed.
        this.closed = true
        mFaceDetJni?.destroy()
        mFaceDetJni = null
        mArcFaceJni?.destroy()
        mArcFaceJni = null
        mIndexes.clear()
        mExamIndexes.clear()
        // loaded is reset, but closed stays true, so load() is not reached again through the
        // analysis methods.
        loaded = false
    }

    companion object {
        /**
         * Used for the model load logs; the index logs use the tags "FaceIndex" and
         * "ExamFaceIndex".
         */
        const val TAG = "FaceEmbedAnalyzer"
    }
}
