/*
 * Runs ML Kit Latin text recognition on rectangular regions of a frame and returns each region's
 * recognized lines in full-frame coordinates. doOcrEn moves work onto the context's default
 * dispatcher, and process creates the recognizer once through load. Each box is then cropped,
 * turned into a bitmap and recognized in turn, with the listener callbacks bridged into a
 * suspended call. After close, later calls return empty lists.
 */
package com.beldavel.plugins.pose.func

import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.geometry.Point2d
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.OcrBoxOutput
import com.beldavel.plugins.pose.model.OcrDetBox
import com.beldavel.plugins.pose.utils.ClassUtils
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class OcrEnAnalyzer(val analyzerContext: AnalyzerContext) : AutoCloseable {
    companion object {
        const val TAG = "OcrEnAnalyzer"
    }

    @Volatile
    private var closed = false

    @Volatile
    private var loaded = false

    @Volatile
    private var mRecognizer: TextRecognizer? = null
    private val loadMutex = Mutex()

    suspend fun doOcrEn(frame: CvFrame, boxes: List<DetBoxInput>, ts: Long) =
        withContext(analyzerContext.defaultDispatcher) { process(frame, boxes, ts) }

    private suspend fun load() {
        // This check skips locking; the mutex and the second check below stop two concurrent first
        // calls from creating two clients.
        if (loaded) return
        loadMutex.lock()
        try {
            if (!loaded) {
                val tr = "com.google.mlkit.vision.text.TextRecognition"
                // If the ML Kit class is absent, no client is created, but loaded still becomes
                // true, so the check is not repeated and process returns empty lists.
                if (ClassUtils.isPresent(tr) && mRecognizer == null) {
                    mRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    Log.i(TAG, "Image TextRecognizer loaded")
                }
                loaded = true
            }
        } finally {
            loadMutex.unlock()
        }
    }

    private suspend fun process(
        frame: CvFrame?,
        boxes: List<DetBoxInput>,
        ts: Long
    ): List<OcrBoxOutput> {
        if (frame == null || boxes.isEmpty()) {
            return emptyList()
        }
        // This is checked before load, so a closed analyzer does not create a new client.
        if (closed) return emptyList()
        if (!loaded) load()
        val recognizer = mRecognizer ?: run {
            Log.w(TAG, "mRecognizer not exist, please check dependencies first")
            return emptyList()
        }
        // Boxes are recognized one at a time in list order, so outputs line up with boxes by
        // index; a failure in any box throws out of the whole call.
        return boxes.map { doOcrBox(recognizer, frame, it, ts) }
    }

    private suspend fun doOcrBox(
        recognizer: TextRecognizer,
        frame: CvFrame,
        box: DetBoxInput,
        ts: Long
    ): OcrBoxOutput = withContext(analyzerContext.defaultDispatcher) {
        val left = box.crop.left
        val top = box.crop.top
        val crop = MykCvJni.crop(frame.rgb(), box.crop)
        val bitmap = MykCvJni.toBitmap(crop)
        val image = InputImage.fromBitmap(bitmap, 0)
        suspendCoroutine<OcrBoxOutput> { cont ->
            Log.i(TAG, "start ocr ${box.crop}")
            recognizer.process(image)
                .addOnSuccessListener { text ->
                    Log.i(TAG, "finish ocr ${box.crop}")
                    val elements = text.textBlocks.flatMap { it.lines }
                    val lines = elements.map {
                        val cornerPoints = it.cornerPoints
                        // Corner points are relative to the crop; adding its left and top maps
                        // them into frame coordinates, e.g. a crop at (100, 50) with corner (10,
                        // 5) gives (110, 55).
                        val box = if (cornerPoints != null && cornerPoints.isNotEmpty()) {
                            it.cornerPoints!!.map { item -> Point2d(item.x + left, item.y + top) }
                        } else emptyList()
                        OcrDetBox(box, it.text, it.confidence)
                    }
                    cont.resume(OcrBoxOutput(box.tid, lines))
                }
                .addOnFailureListener {
                    cont.resumeWithException(it)
                }
                .addOnCompleteListener {
                    // Release the cropped image and bitmap once recognition is done
                    bitmap.recycle()
                    crop.close()
                }
        }
    }

    override fun close() {
        // Resetting loaded does not lead to reloading, because closed makes process return before
        // load.
        closed = true
        mRecognizer?.close()
        mRecognizer = null
        loaded = false
    }
}
