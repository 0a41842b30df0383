/*
 * Runs one Camera2 camera for the Flutter side. open() picks a preview size and a YUV frame size,
 * opens the device and builds a capture session whose repeating request feeds both the Flutter
 * surface texture and an ImageReader. Each frame goes through ImageAnalysisListener and
 * PoseCameraAnalyzer into the FrameAnalyzerHub, whose queue the analysis calls later read back by
 * timestamp. Camera callbacks, zoom changes and session rebuilds run on a private handler thread.
 * Analysis calls run as coroutines in the AnalyzerContext. The volatile closed flag makes
 * dispose() act only once and makes late open or configure callbacks close whatever they receive.
 */
package com.beldavel.plugins.pose

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.util.Log
import android.util.Size
import android.view.Surface
import com.beldavel.libs.mykcv.CvFrame
import com.beldavel.libs.mykcv.CvFrameQueue
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.RawCvFrame
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.libs.myknn.pipe.EyePatchInput
import com.beldavel.plugins.pose.executor.CameraExecutors
import com.beldavel.plugins.pose.executor.HandlerFactory
import com.beldavel.plugins.pose.executor.HandlerThreadFactory
import com.beldavel.plugins.pose.feature.AutoFocusFeature
import com.beldavel.plugins.pose.func.AnalyzerContext
import com.beldavel.plugins.pose.func.FrameAnalyzerHub
import com.beldavel.plugins.pose.func.FrameRecorder
import com.beldavel.plugins.pose.func.JumpAnalyzer
import com.beldavel.plugins.pose.func.OcrEnAnalyzer
import com.beldavel.plugins.pose.func.TakePictureRequest
import com.beldavel.plugins.pose.func.face.ExamSearchFaceResult
import com.beldavel.plugins.pose.func.face.FaceCrop
import com.beldavel.plugins.pose.func.face.FaceCropStore
import com.beldavel.plugins.pose.func.face.FaceEmbedAnalyzer
import com.beldavel.plugins.pose.func.face.SearchFaceResult
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.JumpMeasureInput
import com.beldavel.plugins.pose.model.JumpTouchInput
import com.beldavel.plugins.pose.model.SarArea
import com.beldavel.plugins.pose.model.ShoeInput
import com.beldavel.plugins.pose.recorder.CameraRecorder
import com.beldavel.plugins.pose.recorder.ImageCameraRecorder
import com.beldavel.plugins.pose.utils.CacheFiles
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.Executors

/**
 * One camera made by "create": a Camera2 session that draws the preview into the Flutter texture and
 * sends YUV_420_888 frames through [ImageAnalysisListener] and [PoseCameraAnalyzer] to the
 * [FrameAnalyzerHub], which queues them and runs the configured analysis.
 *
 * The handler answers open, setConfig, setZoomLevel and setSarArea itself; every other member answers
 * its result, here or through the hub, [JumpAnalyzer] and [OcrEnAnalyzer].
 *
 * [resolution] is the height of the wanted frame size and [ratio] its shape: 0 is 4:3, 1 is 16:9 and
 * any other value 1:1 (the camera's nearest size is taken, see [CameraUtils.chooseSize]).
 */
class PoseCamera(
    val context: AnalyzerContext,
    val activity: Activity,
    val messager: DartMessenger,
    val entry: TextureRegistry.SurfaceTextureEntry,
    val cameraName: String,
    val cameraChar: CameraCharacteristics,
    val ratio: Int,
    val cameraManager: CameraManager,
    val resolution: Int,
    queue: CvFrameQueue,
    val cameraFacing: Int,
    val analyzer: FaceEmbedAnalyzer
) {
    /**
     * This is the same queue the hub is built with.
     */
    val mQueue: CvFrameQueue = queue

    /**
     * The width is derived from resolution, which is used as the height. With resolution 720,
     * ratio 0 gives 960x720, ratio 1 gives 1280x720 and any other ratio gives 720x720. Integer
     * division truncates, so resolution 1000 with ratio 0 gives 1333x1000.
     */
    private val mTargetSize = Size(
        when (ratio) {
            0 -> resolution * 4 / 3
            1 -> resolution * 16 / 9
            else -> resolution
        },
        resolution
    )
    /**
     * Defaults to 0 when the characteristic is missing. The value goes to the orientation manager
     * and to the initialized event.
     */
    private val mSensorOrientation = cameraChar.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

    /**
     * The jump analyzer is built on the same hub, so both work on one frame queue.
     */
    private val mHub = FrameAnalyzerHub(context, queue)
    private val mJumpAnalyzer = JumpAnalyzer(context, mHub)
    private val mOcrEnAnalyzer = OcrEnAnalyzer(context)
    private val mFaceCropStore = FaceCropStore()
    /**
     * The manager is told whether the lens faces the front, together with the sensor orientation.
     */
    private val mOrientationManager = DeviceOrientationManager(
        activity, messager, cameraFacing == CameraCharacteristics.LENS_FACING_FRONT, mSensorOrientation
    )
    private val mAnalyzer = PoseCameraAnalyzer(activity, mHub, messager)
    /**
     * A single-thread executor, so any work the listener submits to it runs one task at a time, in
     * submission order.
     */
    private val mAnalysisExecutor = Executors.newSingleThreadExecutor()
    private val mImageListener = ImageAnalysisListener(
        mOrientationManager, mAnalyzer, mAnalysisExecutor, CameraExecutors.highPriorityExecutor()
    )
    private val mAutoFocus = AutoFocusFeature(cameraChar)
    /**
     * The thread starts at construction. Its looper serves the camera, session and image callbacks
     * and the work posted here. It is quit only in dispose.
     */
    private val mThread = HandlerThreadFactory.create("PoseCamera$cameraName").apply { start() }
    private val mHandler = HandlerFactory.create(mThread.looper)

    /**
     * mDevice and mSession are set by camera callbacks on the handler thread and cleared by
     * dispose.
     */
    private var mDevice: CameraDevice? = null
    private var mSession: CameraCaptureSession? = null
    private var mRequest: CaptureRequest.Builder? = null
    private var mImageReader: ImageReader? = null
    private var mPreviewSize: Size? = null
    private var mPreviewSurface: Surface? = null
    private var mCameraRecorder: CameraRecorder? = null
    private var mFrameRecorder: FrameRecorder? = null
    /**
     * The digital zoom factor, kept within getMinZoomLevel()..getMaxZoomLevel() by setZoomLevel. A
     * value of 1 crops nothing.
     */
    private var mZoom = 1f

    /**
     * Volatile so that callbacks on the handler thread see a dispose() made from another thread.
     */
    @Volatile
    private var mClosed = false

    /**
     * Opens the camera; once its session runs, the initialized event goes to Dart and the orientation
     * manager starts. Failures reach Dart as camera error events.
     */
    @SuppressLint("MissingPermission")
    fun open() {
        // Both sizes come from the same target, but the preview is sized for a SurfaceTexture and
        // the frames for a YUV_420_888 ImageReader, so the two may differ.
        val previewSize = CameraUtils.getSuitableSize(cameraChar, mTargetSize, SurfaceTexture::class.java)
        val frameSize = CameraUtils.getSuitableSize(
            cameraChar, mTargetSize, ImageReader::class.java, ImageFormat.YUV_420_888
        )
        // Without either size, open() throws synchronously instead of sending an error event.
        if (previewSize == null || frameSize == null) {
            throw CameraAccessException(CameraAccessException.CAMERA_ERROR, "no suitable camera size")
        }
        mPreviewSize = previewSize
        // Set before startSession wraps the texture in a Surface, so the preview is drawn at this
        // size.
        entry.surfaceTexture().setDefaultBufferSize(previewSize.width, previewSize.height)
        // At most 4 images can be acquired from the reader at once. Availability callbacks go to
        // the listener on the handler thread.
        mImageReader = ImageReader.newInstance(
            frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 4
        ).apply {
            setOnImageAvailableListener(mImageListener, mHandler)
        }
        cameraManager.openCamera(cameraName, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                // dispose() may have run while the open was pending. The late device is closed and
                // no session is started.
                if (mClosed) {
                    device.close()
                    return
                }
                mDevice = device
                // There is no recorder surface yet. Passing true as first makes the configured
                // session send the initialized event.
                startSession(null, true)
            }

            override fun onDisconnected(device: CameraDevice) {
                // Disconnection and errors are only reported to Dart; the device is not closed
                // here, and the error code is passed on as a number.
                messager.sendCameraErrorEvent("The camera was disconnected.")
            }

            override fun onError(device: CameraDevice, error: Int) {
                messager.sendCameraErrorEvent("The camera failed with error $error.")
            }
        }, mHandler)
    }

    /**
     * (Re)builds the capture session on the preview, the frame reader and the recorder's surface, and
     * starts its repeating request.
     */
    private fun startSession(recorderSurface: Surface?, first: Boolean) {
        // Does nothing until open() has produced both a device and a reader.
        val device = mDevice ?: return
        val reader = mImageReader ?: return
        // Camera2 allows one active session per device. Adding or removing the recorder surface
        // therefore means closing this session and configuring a new one.
        mSession?.close()
        // The preview Surface is made once, reused by every rebuild and released in dispose.
        val preview = mPreviewSurface ?: Surface(entry.surfaceTexture()).also { mPreviewSurface = it }
        // listOfNotNull drops the recorder surface when there is none, leaving just the preview
        // and the reader.
        val surfaces = listOfNotNull(preview, reader.surface, recorderSurface)
        device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session configured after dispose() is closed and never stored.
                if (mClosed) {
                    session.close()
                    return
                }
                mSession = session
                try {
                    // Every session uses TEMPLATE_RECORD and targets all of its surfaces. That
                    // includes the reader, so frames keep reaching analysis during recording.
                    val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                    surfaces.forEach { builder.addTarget(it) }
                    // Autofocus settings are applied first; applyZoom then sets the crop region
                    // and starts the repeating request. Any exception here ends as an error event,
                    // and no request repeats.
                    mAutoFocus.updateBuilder(builder)
                    mRequest = builder
                    applyZoom()
                } catch (e: Exception) {
                    messager.sendCameraErrorEvent(e.message ?: "cannot start the camera")
                    return
                }
                // Only the first session after open sends the initialized event. The rebuilds for
                // starting and stopping a recording pass false.
                if (first) {
                    val size = mPreviewSize!!
                    // The aspect value is width over height, so 1280x720 gives about 1.78. Flash
                    // availability defaults to false when unreported.
                    messager.sendCameraInitializedEvent(
                        size.width.toDouble() / size.height,
                        cameraChar.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false,
                        mSensorOrientation,
                        mOrientationManager.mNaturalOrientation,
                        mOrientationManager.getUIOrientation(),
                        cameraFacing,
                        size.width,
                        size.height
                    )
                    // The orientation manager is started on the UI thread.
                    activity.runOnUiThread { mOrientationManager.start() }
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                messager.sendCameraErrorEvent("Failed to configure the camera session.")
            }
        }, mHandler)
    }

    /** Sets the crop region of the current zoom and re-issues the repeating request. */
    private fun applyZoom() {
        // Before a session exists there is nothing to update. The stored mZoom is applied later,
        // when onConfigured calls this method.
        val builder = mRequest ?: return
        val session = mSession ?: return
        val active = cameraChar.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        // If the camera reports no active array size, the request repeats without a crop region.
        if (active != null) {
            // A centred crop of the active array. For a 4000x3000 array at zoom 2, w=2000 and
            // h=1500, so l=left+1000 and t=top+750.
            val w = (active.width() / mZoom).toInt()
            val h = (active.height() / mZoom).toInt()
            val l = active.left + (active.width() - w) / 2
            val t = active.top + (active.height() - h) / 2
            builder.set(CaptureRequest.SCALER_CROP_REGION, Rect(l, t, l + w, t + h))
        }
        // No capture callback is passed; the handler given is the camera thread's.
        session.setRepeatingRequest(builder.build(), null, mHandler)
    }

    fun setConfig(config: AnalyzerConfig) {
        // Passed straight to the hub.
        mHub.setConfig(config)
    }

    /** The picture is taken from the next analysed frame (or the queued frame of tid) as a JPEG. */
    fun takePicture(result: MethodChannel.Result, tid: Long?, option: ResizeOption?, path: String?) {
        // The JPEG file is created up front. result travels inside the request, so this method
        // returns without answering it.
        val file = CacheFiles.createTmpFile(activity, CacheFiles.DIR_CAP, "CAP", ".jpg", path)
        mHub.setCapture(TakePictureRequest(result, file, option, tid, messager, context.mScope))
    }

    /**
     * With imageFrame true the camera's own frames are recorded through a camera recorder on the
     * session; otherwise the analysed frames are painted, with their time, by a [FrameRecorder].
     */
    fun startVideoRecording(result: MethodChannel.Result, filePath: String?, imageFrame: Boolean?) {
        // Only one recording may run at a time, of either kind.
        if (mCameraRecorder != null || mFrameRecorder != null) {
            messager.error(result, "videoRecordingFailed", "A video is already being recorded", null)
            return
        }
        val file = CacheFiles.createTmpFile(activity, CacheFiles.DIR_REC, "REC", ".mp4", filePath)
        if (imageFrame == true) {
            // The recorder is created and started first. Then a session rebuild, posted to the
            // handler thread, adds the recorder's surface.
            val recorder = ImageCameraRecorder(cameraChar, mOrientationManager, mTargetSize, mHandler)
            recorder.create(file.absolutePath)
            mCameraRecorder = recorder
            recorder.start()
            mHandler.post { startSession(recorder.getSurface(), false) }
        } else {
            // Frame recording needs the reader's size, so calling this before open() has made the
            // reader fails with CAM_002.
            val reader = mImageReader ?: throw MykException(ErrorCode.CAM_002)
            // Takes the recording size, the source frame size and the display rotation read at the
            // moment recording starts.
            val recorder = FrameRecorder(
                mTargetSize, Size(reader.width, reader.height), mOrientationManager.getDisplayRotation(), activity
            )
            recorder.create(file.absolutePath)
            recorder.start()
            mFrameRecorder = recorder
            // From here until clearRecorder, the analyzer has this recorder to pass analysed
            // frames to.
            mAnalyzer.setRecorder(recorder)
        }
        // Answers null once recording has started.
        messager.finish(result, null)
    }

    /** Stops the recording and answers the video's path. */
    fun stopVideoRecording(result: MethodChannel.Result) {
        // Both fields are read into locals so the when branches test fixed values.
        val cameraRecorder = mCameraRecorder
        val frameRecorder = mFrameRecorder
        val path = when {
            cameraRecorder != null -> {
                // The recorder is stopped, its path is read and then it is closed. A rebuild
                // posted to the handler thread drops the recorder surface from the session.
                cameraRecorder.stop()
                val path = cameraRecorder.getPath()
                cameraRecorder.close()
                mCameraRecorder = null
                mHandler.post { startSession(null, false) }
                path
            }
            frameRecorder != null -> {
                // The recorder is stopped before it is detached from the analyzer.
                frameRecorder.stop()
                val path = frameRecorder.path
                mAnalyzer.clearRecorder()
                mFrameRecorder = null
                path
            }
            else -> {
                messager.error(result, "videoRecordingFailed", "No video is being recorded", null)
                return
            }
        }
        // Answers the path of the recorded file.
        messager.finish(result, path)
    }

    fun getMaxZoomLevel(): Float {
        // Falls back to 1 when the camera does not report a maximum, which keeps zoom fixed at 1.
        return cameraChar.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
    }

    fun getMinZoomLevel(): Float {
        return 1f
    }

    /** A zoom outside the camera's range is clamped to it. */
    fun setZoomLevel(result: MethodChannel.Result, zoom: Float) {
        // For example, with a maximum of 8, a request of 10 becomes 8 and 0.5 becomes 1. The
        // stored value is used by every later session rebuild.
        mZoom = zoom.coerceIn(getMinZoomLevel(), getMaxZoomLevel())
        // Applied on the handler thread, where any failure is only logged.
        mHandler.post {
            try {
                applyZoom()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }
    }

    /** Resolves the frame of ts (exactly, when ts is given), answering CAM_003 when there is none. */
    private fun frameOf(result: MethodChannel.Result, ts: Long?): CvFrame? {
        // With ts null, the hub picks the frame itself. With ts given, a frame whose timestamp
        // differs counts as missing.
        val frame = mHub.resolveFrame(ts)
        if (frame == null || (ts != null && frame.ts() != ts)) {
            messager.error(result, ErrorCode.CAM_003)
            return null
        }
        return frame
    }

    /** Runs block on the frame of ts, kept retained until block ends. */
    private fun withFrame(result: MethodChannel.Result, ts: Long?, block: suspend (CvFrame) -> Unit) {
        // The frame is retained on the caller's thread before launch and released in finally. It
        // therefore stays held from lookup until block ends, even if block throws.
        val frame = frameOf(result, ts) ?: return
        frame.retain()
        context.launch {
            try {
                block(frame)
            } finally {
                frame.release()
            }
        }
    }

    /** Reads the text in each box of the frame of ts; path is not used. */
    fun ocrEn(result: MethodChannel.Result, ts: Long, detBox: List<DetBoxInput>, path: String?) {
        // Any failure in OCR is logged and answered as COM_003. On success the answer is the
        // analyzer's output as JSON.
        withFrame(result, ts) { frame ->
            try {
                messager.finish(result, JSON.stringify(mOcrEnAnalyzer.doOcrEn(frame, detBox, ts)))
            } catch (e: Throwable) {
                Log.e(TAG, e.message, e)
                messager.error(result, ErrorCode.COM_003)
            }
        }
    }

    fun detectPoses(result: MethodChannel.Result, ts: Long, detBox: List<DetBoxInput>, useMlKit: Boolean) {
        // result and messager are passed on, so the answer comes from the callee, not from this
        // method.
        context.launch { mHub.detectPoses(result, ts, detBox, useMlKit, messager) }
    }

    fun cropJumpArea(result: MethodChannel.Result, area: JumpArea, tid: Long?, path: String?) {
        // The output file is created before the frame is resolved. A missing frame is answered
        // with CAM_003 inside withFrame.
        val file = CacheFiles.createTmpFile(activity, CacheFiles.DIR_CAP, "JUMP", ".jpg", path)
        withFrame(result, tid) { frame -> mJumpAnalyzer.cropJumpArea(result, frame, area, file, messager) }
    }

    fun measureJump(result: MethodChannel.Result, input: JumpMeasureInput) {
        context.launch { mJumpAnalyzer.measureJump(result, input, mHub, messager) }
    }

    fun measureJumpTouch(result: MethodChannel.Result, input: JumpTouchInput) {
        context.launch { mHub.measureJumpTouch(result, input, messager) }
    }

    fun measureShoe(result: MethodChannel.Result, input: ShoeInput, area: JumpArea) {
        context.launch { mJumpAnalyzer.onMeasureShoe(result, input, area, messager) }
    }

    fun recogJumpMat(result: MethodChannel.Result, tid: Long?, path: String?) {
        withFrame(result, tid) { frame -> mJumpAnalyzer.recogJumpMat(result, frame, path, messager) }
    }

    fun detectSarBoards(result: MethodChannel.Result, ts: Long?) {
        context.launch { mHub.detectSarBoards(result, ts, messager) }
    }

    fun recogSarBlob(result: MethodChannel.Result, crop: Rect2d, box: Rect2d, tid: Long?, path: String?) {
        // A null path is passed on as an empty string, as in detectRope, detectBackhand and
        // detectPole.
        context.launch { mHub.recogSarBlob(result, crop, box, tid, path ?: "", messager) }
    }

    fun cropSarBoard(result: MethodChannel.Result, area: JumpArea, ts: Long?, path: String?) {
        val file = CacheFiles.createTmpFile(activity, CacheFiles.DIR_CAP, "SAR", ".jpg", path)
        withFrame(result, ts) { frame -> mHub.cropSarBoard(result, frame, area, file, messager) }
    }

    fun setSarArea(area: SarArea) {
        mHub.setSarArea(area)
    }

    fun startSarBox(result: MethodChannel.Result, bids: Set<Int>, tid: Long?) {
        withFrame(result, tid) { frame -> mHub.startSarBox(result, frame, bids, messager) }
    }

    fun stopSarBox(result: MethodChannel.Result, bids: Set<Int>) {
        // Needs no frame, so it runs directly on the caller's thread.
        mHub.stopSarBox(result, bids, messager)
    }

    fun detectEyePatch(result: MethodChannel.Result, input: EyePatchInput, tid: Long?) {
        context.launch { mHub.detectEyePatch(result, input, tid, messager) }
    }

    fun detectRope(result: MethodChannel.Result, input: DetBoxInput, tid: Long?, path: String?) {
        context.launch { mHub.detectRope(result, input, tid, path ?: "", messager) }
    }

    fun detectBackhand(result: MethodChannel.Result, input: DetBoxInput, tid: Long?, path: String?) {
        context.launch { mHub.detectBackhand(result, input, tid, path ?: "", messager) }
    }

    fun detectPole(result: MethodChannel.Result, tid: Long?, path: String?) {
        context.launch { mHub.detectPole(result, tid, path ?: "", messager) }
    }

    fun detectPerson(result: MethodChannel.Result, tid: Long?) {
        context.launch { mHub.detectPerson(result, tid, messager) }
    }

    /** Adds the crop to its track, and a copy to the track's retained best crop (saveRetainFaceCrop). */
    fun addFaceCrop(crop: FaceCrop) {
        // Copied first, since the store may close the crop it is given.
        val retained = FaceCrop(crop.meta, crop.img.copy())
        mFaceCropStore.add(crop)
        mFaceCropStore.retain(retained)
    }

    /**
     * The same store lookup that cropFrame uses for the face searches.
     */
    fun pickFaceCrop(tid: Int, ts: Long): FaceCrop? {
        return mFaceCropStore.pick(tid, ts)
    }

    fun pickRetainFaceCrop(tid: Int): FaceCrop? {
        return mFaceCropStore.pickRetain(tid)
    }

    /**
     * Searches the loaded face indexes with the crop of track tid at ts, which leaves the store; the
     * crop is written to path when one is given. Null when the store has no such crop.
     */
    suspend fun searchFaceCrop(tid: Int, ts: Long, md5s: Set<String>, path: String?): SearchFaceResult? {
        // Null when the store has no crop. The frame is released after the search, whether or not
        // the search throws.
        val frame = cropFrame(tid, ts, path) ?: return null
        try {
            return analyzer.searchFace(frame, md5s)
        } finally {
            frame.release()
        }
    }

    /** As [searchFaceCrop], in the exam indexes. */
    suspend fun searchExamFaceCrop(tid: Int, ts: Long, md5s: Set<String>, path: String?): ExamSearchFaceResult? {
        val frame = cropFrame(tid, ts, path) ?: return null
        try {
            return analyzer.searchExamFace(frame, md5s)
        } finally {
            frame.release()
        }
    }

    /**
     * Writes the crop image to path only when path is non-empty. The image is then wrapped as a
     * frame stamped with the crop's own timestamp, not with ts.
     */
    private fun cropFrame(tid: Int, ts: Long, path: String?): CvFrame? {
        val crop = mFaceCropStore.pick(tid, ts) ?: return null
        if (!path.isNullOrEmpty()) {
            MykCvJni.imwrite(crop.img, path)
        }
        return RawCvFrame.ofCvImg(crop.img, crop.meta.ts)
    }

    /**
     * Stops the camera and closes all this camera owns (not the shared face analyzer), releases the
     * texture and tells Dart that the camera is closing.
     */
    fun dispose() {
        // Second and later calls return at once.
        if (mClosed) return
        // Set first, so callbacks still pending on the handler thread close what they receive
        // instead of storing it.
        mClosed = true
        // Teardown order: orientation updates stop first, the session closes before its device,
        // then the reader and listener that feed frames are closed, then recorders and analysers,
        // and the thread goes last.
        mOrientationManager.stop()
        CameraUtils.closeQuietly(mSession)
        mSession = null
        mDevice?.close()
        mDevice = null
        CameraUtils.closeQuietly(mImageReader)
        mImageReader = null
        CameraUtils.closeQuietly(mImageListener)
        CameraUtils.closeQuietly(mCameraRecorder)
        mCameraRecorder = null
        mFrameRecorder = null
        CameraUtils.closeQuietly(mAnalyzer)
        CameraUtils.closeQuietly(mHub)
        CameraUtils.closeQuietly(mJumpAnalyzer)
        CameraUtils.closeQuietly(mOcrEnAnalyzer)
        CameraUtils.closeQuietly(mFaceCropStore)
        // shutdown lets tasks already submitted finish but accepts no new ones.
        mAnalysisExecutor.shutdown()
        // quitSafely lets messages that are already due run before the looper stops.
        mThread.quitSafely()
        mPreviewSurface?.release()
        // The texture is released after its Surface, and the closing event goes to Dart last.
        entry.release()
        messager.sendCameraClosingEvent()
    }

    companion object {
        const val TAG = "PoseCamera"
    }
}
