/*
 * Answers one take-picture call exactly once. Whichever of takePicture or cancel runs first sets
 * finish and replies through the messenger, and any later call returns at once. Given a frame, the
 * capture runs in the given scope on the IO dispatcher. There the frame's BGR image is resized if
 * an option is set and written to the file, and the path or an error goes back to the result.
 */
package com.beldavel.plugins.pose.func

import android.util.Log
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.plugins.pose.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TakePictureRequest(
    val result: MethodChannel.Result,
    val file: File,
    val option: ResizeOption?,
    val ts: Long?,
    val messenger: DartMessenger,
    val mScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
){
    @Volatile
    var finish: Boolean = false

    fun takePicture(frame: CvFrame?) {
        if(finish) return
        // Set before replying so a later cancel or repeat call finds it and returns.
        finish = true

        if(frame == null) {
            // A null frame gets an immediate error reply with no work launched.
            messenger.error(result, "takePictureFailed", "unable to take picture, camera may be closed", null)
        } else {
            mScope.launch {
                doCapture(frame)
            }
        }
    }

    private suspend fun doCapture(frame: CvFrame) = withContext(ioDispatcher) {
        // The frame is kept alive across the write and released in the outer finally, even on
        // failure.
        frame.retain()
        try {
            val src = frame.bgr()
            val img = option?.let { MykCvJni.resize(src, it ) } ?: src
            val path = file.absolutePath
            try {
                MykCvJni.imwrite(img, path)
                messenger.finish(result, path)
            } finally {
                // Only the resized copy is closed; src came from the frame and is left to it.
                if(img != src){
                    img.close()
                }
            }
        } catch (e: Throwable) {
            Log.e("FrameAnalyzer", e.message, e)
            // Failures from bgr, resize or imwrite all end in this one error reply.
            messenger.error(result, "takePictureFailed", e.message, null)
        } finally {
            frame.release()
        }
    }

    fun cancel() {
        if(finish){
            return
        }
        finish = true
        messenger.error(result, "captureCancel", "capture canceled", null)
    }

}
