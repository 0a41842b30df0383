/*
 * Routes calls from the "plugins.beldavel.com/pose" method channel by method name to handlers that
 * check and parse the arguments, then either reply directly or pass the work to a PoseCamera, the
 * FaceEmbedAnalyzer or the MyknnManager. Cameras come from "create", which runs only once
 * permissions are granted. They are stored under their surface texture id, and camera-bound calls
 * find them through the "cameraId" argument. Slow work runs as coroutines in one scope on
 * Dispatchers.Default. Replies sent through finish and error are posted to the main looper.
 * stopListening detaches the channel, disposes every camera, closes the face analyzer and cancels
 * the scope, in that order.
 */
package com.beldavel.plugins.pose

import android.app.Activity
import android.hardware.camera2.CameraAccessException
import android.os.Handler
import android.os.Looper
import com.beldavel.libs.mykcv.CvFrameQueue
import com.beldavel.libs.mykcv.CvImg
import com.beldavel.libs.mykcv.MykCvJni
import com.beldavel.libs.mykcv.core.ResizeOption
import com.beldavel.libs.mykcv.geometry.Rect2d
import com.beldavel.libs.mykcv.jump.JumpArea
import com.beldavel.libs.mykcv.util.IOUtils
import com.beldavel.libs.mykcv.util.JSON
import com.beldavel.libs.myknn.pipe.EyePatchInput
import com.beldavel.plugins.pose.func.AnalyzerContext
import com.beldavel.plugins.pose.func.MyknnManager
import com.beldavel.plugins.pose.func.face.ExamFaceIndexInput
import com.beldavel.plugins.pose.func.face.FaceCropMeta
import com.beldavel.plugins.pose.func.face.FaceEmbedAnalyzer
import com.beldavel.plugins.pose.func.face.FaceIndexInput
import com.beldavel.plugins.pose.model.DetBoxInput
import com.beldavel.plugins.pose.model.JumpMeasureInput
import com.beldavel.plugins.pose.model.JumpTouchInput
import com.beldavel.plugins.pose.model.SarArea
import com.beldavel.plugins.pose.model.ShoeInput
import com.beldavel.plugins.pose.utils.CacheFiles
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Owns the channel registration, the camera map and the coroutine scope for one plugin attachment.
 * The activity serves as the context for camera and permission work and cache files. The messenger
 * carries both this channel and each camera's DartMessenger.
 */
class PoseMethodCallHandler(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
    private val cameraPermissions: CameraPermissions,
    private val permissionsRegistry: CameraPermissions.PermissionsRegistry,
    private val textureRegistry: TextureRegistry
) : MethodChannel.MethodCallHandler {
    /**
     * finish and error post through this handler, so a reply built inside a coroutine on
     * Dispatchers.Default still reaches the Flutter Result on the main thread.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())
    /**
     * Registered in init below. Registration also needs the other properties, so it has to follow
     * all of their initializers, and Kotlin runs initializers and init blocks in the order they
     * are written.
     */
    private val channel = MethodChannel(messenger, "plugins.beldavel.com/pose")
    /**
     * Keyed by the texture entry id that createCamera returns to Dart as "cameraId". Entries are
     * added only in createCamera and removed only in dispose and stopListening. Coroutines
     * launched here never read the map; they receive the camera they need as an argument.
     */
    private val mCameras = mutableMapOf<Long, PoseCamera>()
    /**
     * The parent is a plain Job, so any exception that escapes a launched block cancels the whole
     * scope and every task still running in it. For that reason the blocks written inline in this
     * class catch their failures and turn them into error replies. Once stopListening cancels the
     * scope, new launches no longer run.
     */
    private val mScope = CoroutineScope(Job() + Dispatchers.Default)
    /**
     * Bundles the activity, the messenger and this same scope so that the analyzers and every
     * PoseCamera share them.
     */
    private val analyzerContext = AnalyzerContext(activity, messenger, mScope)

    /**
     * A single instance is handed to every PoseCamera built in createCamera, and it also serves
     * the face index and search calls. stopListening closes it only after all cameras have been
     * disposed.
     */
    internal val mFaceEmbedAnalyzer = FaceEmbedAnalyzer(analyzerContext)
    /**
     * Serves the getMyknnInfo and fetchMyknnModels calls and is built on the same shared context.
     */
    private val mMyknnManager = MyknnManager(analyzerContext)

    init {
        // From this point Dart calls are delivered to onMethodCall.
        channel.setMethodCallHandler(this)
    }

    /**
     * Each branch wraps its handler in try/catch, so an exception thrown before a handler returns
     * becomes an error reply through handleException. Examples are a Gson parse failure, a failed
     * !! or a CameraAccessException. Exceptions thrown later inside launched coroutines never
     * reach these catches. A name with no branch gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "availableCameras" -> try {
                // Posted through finish like other successful replies. A failure to query the
                // cameras is mapped by handleException, where a CameraAccessException becomes
                // CAM_004.
                finish(
                    result,
                    CameraUtils.getAvailableCameras(activity)
                )
            } catch (e: Exception) {
                handleException(e, result)
            }
            "create" -> {
                // The camera is built only inside the permission callback, after this branch has
                // already returned. The callback therefore needs its own try/catch, because the
                // outer when has none for "create".
                cameraPermissions.requestPermissions(
                    activity,
                    permissionsRegistry,
                    object : CameraPermissions.ResultCallback {
                        override fun onResult(errorCode: String?, errorDescription: String?) {
                            // A null errorCode means permission was granted. Any other value is
                            // passed on to Dart unchanged, together with its description.
                            if (errorCode == null) {
                                try {
                                    createCamera(call, result)
                                } catch (e: Exception) {
                                    handleException(e, result)
                                }
                            } else {
                                error(result, errorCode, errorDescription)
                            }
                        }
                    }
                )
            }
            "initialize" -> try {
                initialize(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "takePicture" -> try {
                takePicture(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "startVideoRecording" -> try {
                startVideoRecording(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "stopVideoRecording" -> try {
                stopVideoRecording(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "prepareForVideoRecording" -> result.success(null)
            "dispose" -> try {
                dispose(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "getMaxZoomLevel" -> try {
                getMaxZoomLevel(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "getMinZoomLevel" -> try {
                getMinZoomLevel(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "setZoomLevel" -> try {
                setZoomLevel(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "setSarArea" -> try {
                setSarArea(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "startSarBox" -> try {
                startSarBox(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "stopSarBox" -> try {
                stopSarBox(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectSarBoards" -> try {
                detectSarBoards(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "recogSarBlob" -> try {
                recogSarBlob(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "cropSarBoard" -> try {
                cropSarBoard(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "measureJump" -> try {
                measureJump(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "measureJumpTouch" -> try {
                measureJumpTouch(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "recogJumpMat" -> try {
                recogJumpMat(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "cropJumpArea" -> try {
                cropJumpArea(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectPoses" -> try {
                detectPoses(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectRope" -> try {
                detectRope(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectBackhand" -> try {
                detectBackhand(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectPole" -> try {
                detectPole(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectPerson" -> try {
                detectPerson(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "detectEyePatch" -> try {
                detectEyePatch(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "measureShoe" -> try {
                measureShoe(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "ocrEn" -> try {
                ocrEn(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "fetchMyknnModels" -> try {
                fetchMyknnModels(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "getMyknnInfo" -> try {
                getMyknnInfo(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "calcFaceEmbed" -> try {
                calcFaceEmbed(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "loadFaceIndex" -> try {
                loadFaceIndex(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "searchFace" -> try {
                searchFace(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "addFaceCrop" -> try {
                addFaceCrop(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "searchFaceCrop" -> try {
                searchFaceCrop(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "saveRetainFaceCrop" -> try {
                saveRetainFaceCrop(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "saveFaceCrop" -> try {
                saveFaceCrop(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "loadExamFaceIndex" -> try {
                loadExamFaceIndex(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "searchExamFace" -> try {
                searchExamFace(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "searchExamFaceCrop" -> try {
                searchExamFaceCrop(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            "config" -> try {
                config(call, result)
            } catch (e: Exception) {
                handleException(e, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 结束方法调用
     * */
    internal fun finish(result: MethodChannel.Result, payload: Any?) {
        // Flutter accepts only one reply per Result. Every path through a handler must end in
        // exactly one finish or error, or else hand the Result to a callee that replies. Posting
        // delays delivery, so the reply arrives after the calling code has moved on.
        mMainHandler.post {
            result.success(payload)
        }
    }

    /**
     * 通过对象向Dart端返回一个错误码
     * */
    fun error(
        result: MethodChannel.Result,
        errorCode: String,
        errorMessage: String?,
        errorDetails: Any? = null
    ) {
        // Takes a free-form code. handleException uses this overload for codes carried by
        // exceptions and for the generic "RuntimeError".
        mMainHandler.post {
            result.error(errorCode, errorMessage, errorDetails)
        }
    }

    /**
     * 通过对象向Dart端返回一个错误码
     * */
    fun error(
        result: MethodChannel.Result,
        ec: ErrorCode,
        message: String? = null
    ) {
        mMainHandler.post {
            // The enum constant's name becomes the error code. When no message is given, the
            // constant's desc is used: error(result, ErrorCode.ARG_001) sends "ARG_001" with
            // ARG_001's desc.
            result.error(
                ec.name,
                message ?: ec.desc,
                null
            )
        }
    }

    /**
     * Returns null only after it has already sent an error, so callers must stop at once with `?:
     * return` and never reply again. The id is read as a Number because Flutter's codec may
     * deliver a Dart int as Integer or Long. toLong turns both into the map key, for example
     * Integer 3 becomes 3L.
     */
    private fun getCamera(call: MethodCall, result: MethodChannel.Result): PoseCamera? {
        val cameraId = call.argument<Number>("cameraId")
        if (cameraId == null) {
            error(
                result,
                ErrorCode.ARG_001
            )
            return null
        }
        // An id that is well formed but unknown gives CAM_001, for example an id that dispose has
        // already removed.
        val camera = mCameras[cameraId.toLong()]
        if (camera == null) {
            error(
                result,
                ErrorCode.CAM_001
            )
            return null
        }
        return camera
    }

    /**
     * 初始化摄像头
     *
     * @param result 请求处理结果
     * */
    @Throws(CameraAccessException::class)
    private fun initialize(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        // 先打开摄像头，再返回结果
        camera.open()
        // Sent only after open returns. If open throws CameraAccessException, this line is skipped
        // and onMethodCall replies with CAM_004 instead.
        finish(result, null)
    }

    /**配置算法模式、检测框和最小回调间隔*/
    private fun config(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        // A missing config map is treated as empty, so every default applies: mode "none", no
        // boxes and minDt 0.
        val config = call.argument<Map<String, Any?>>("config") ?: HashMap()
        val sMode = config["mode"] as String? ?: "none"
        val aMode = AnalyzerMode.ofString(sMode)
        val sDetBox = config["boxes"] as List<Int>?
        val detBox: List<DetBoxInput>? = when {
            // A flat list whose size is a multiple of 5 is parsed into boxes. Any other size, or
            // no list at all, leaves boxes null without failing the call: 10 entries are
            // accepted, 7 are dropped.
            sDetBox != null && sDetBox.size % 5 == 0 -> {
                DetBoxInput.parse(sDetBox)
            }
            else -> null
        }
        // minDt has to arrive as an integer. When it is absent the value is 0, and a value that is
        // not an Int fails the cast and reaches handleException.
        val minDt = config["minDt"] as Int? ?: 0
        // Mode, boxes and minimum interval are always sent together in one AnalyzerConfig, so a
        // call that sets only the mode also sends null boxes and a minDt of 0.
        camera.setConfig(
            AnalyzerConfig(
                mode = aMode,
                boxes = detBox,
                minDt = minDt
            )
        )
        // Replies once setConfig has returned. Nothing here waits for a frame to be analysed under
        // the new settings.
        finish(result, null)
    }

    /**
     * 拍照并保存图片到本地
     * */
    private fun takePicture(call: MethodCall, result: MethodChannel.Result) {
        // The frame timestamp "ts" and the output "path" are optional and passed on as nullable.
        // This handler sends no reply of its own; the Result goes to the camera.
        val camera = getCamera(call, result) ?: return
        val tid = call.argument<Number>("ts")
        val optJson = call.argument<String>("option")
        // An empty option string is handled the same as a missing one, and either way the picture
        // is taken with a null ResizeOption.
        val option: ResizeOption? = if (optJson.isNullOrEmpty()) {
            null
        } else {
            JSON.GSON.fromJson(optJson, ResizeOption::class.java)
        }
        camera.takePicture(
            result = result,
            tid = tid?.toLong(),
            option = option,
            path = call.argument<String>("path")
        )
    }

    /**
     * 开始记录视频
     * */
    private fun startVideoRecording(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        // The Result is handed over here. "origin" is passed on as a nullable Boolean with no
        // default.
        camera.startVideoRecording(
            result = result,
            filePath = call.argument<String>("path"),
            imageFrame = call.argument<Boolean>("origin")
        )
    }

    /**
     * 停止记录视频
     * */
    private fun stopVideoRecording(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        // The camera receives the Result, and this handler adds no reply.
        camera.stopVideoRecording(result)
    }

    /**
     * 获取最大变焦比例
     * */
    private fun getMaxZoomLevel(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        // The camera's value is sent back unchanged as the payload.
        finish(result, camera.getMaxZoomLevel())
    }

    /**
     * 获取最小变焦比例
     * */
    private fun getMinZoomLevel(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        finish(result, camera.getMinZoomLevel())
    }

    /**
     * 设置变焦比例
     * */
    private fun setZoomLevel(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        val zoom = call.argument<Double>("zoom")
        // A missing zoom fails with ARG_001 before the camera is touched.
        if (zoom == null) {
            error(
                result,
                ErrorCode.ARG_001
            )
            return
        }
        // Dart sends a double, and it is narrowed to Float here.
        camera.setZoomLevel(result, zoom.toFloat())
        finish(result, null)
    }

    /**英文文字识别*/
    private fun ocrEn(call: MethodCall, result: MethodChannel.Result) {
        // Checks run in order: first the camera, then "ts", then "boxes". Unlike config, a bad box
        // list here is an error. A 10-entry list passes, while an empty or 7-entry list is
        // rejected with ARG_001.
        val camera = getCamera(call, result) ?: return
        val tid = call.argument<Number>("ts")?.toLong()
        val dBox = call.argument<List<Int>?>("boxes")
        val path = call.argument<String>("path")
        when {
            tid == null -> {
                error(result, ErrorCode.ARG_001, "argument 'ts' missing")
            }
            dBox.isNullOrEmpty() || dBox.size % 5 != 0 -> {
                error(result, ErrorCode.ARG_001, "argument 'boxes' invalid")
            }
            else -> {
                // The branch above already rejected null, so dBox cannot be null here; the !! only
                // restates that for the compiler.
                val detBox = DetBoxInput.parse(dBox!!)
                // "path" is optional. The camera receives the Result and sends the reply.
                camera.ocrEn(
                    result = result,
                    ts = tid,
                    detBox = detBox,
                    path = path
                )
            }
        }
    }

    /**姿态检测*/
    private fun detectPoses(call: MethodCall, result: MethodChannel.Result) {
        // Same ts and boxes checks as ocrEn. "useMlkit" defaults to false when absent.
        val camera = getCamera(call, result) ?: return
        val tid = call.argument<Number>("ts")?.toLong()
        val dBox = call.argument<List<Int>?>("boxes")
        val fromMlKit = call.argument<Boolean>("useMlkit") ?: false
        when {
            tid == null -> {
                error(result, ErrorCode.ARG_001, "argument 'ts' missing")
            }
            dBox.isNullOrEmpty() || dBox.size % 5 != 0 -> {
                error(result, ErrorCode.ARG_001, "argument 'boxes' invalid")
            }
            else -> {
                val detBox = DetBoxInput.parse(dBox!!)
                camera.detectPoses(
                    result = result,
                    ts = tid,
                    detBox = detBox,
                    useMlKit = fromMlKit
                )
            }
        }
    }

    /**
     * Only "area" is required. "ts" and "path" are read after it is parsed and may be null.
     */
    private fun cropJumpArea(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        val input = call.argument<String>("area")
        when {
            input.isNullOrEmpty() -> {
                error(result, ErrorCode.ARG_001, "argument 'area' invalid")
            }
            else -> {
                // Malformed JSON throws during parsing, before the camera is called, and
                // onMethodCall reports it.
                val area: JumpArea = JSON.GSON.fromJson(input, JumpArea::class.java)
                camera.cropJumpArea(
                    result = result,
                    area = area,
                    tid = call.argument<Number>("ts")?.toLong(),
                    path = call.argument<String>("path")
                )
            }
        }
    }

    /**跳远距离检测*/
    private fun measureJump(call: MethodCall, result: MethodChannel.Result) {
        // The whole measurement input arrives as one JSON string and is parsed into
        // JumpMeasureInput. The camera receives the Result and sends the reply.
        val camera = getCamera(call, result) ?: return
        val sInput = call.argument<String>("input")
        when {
            sInput.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'input' invalid"
                )
            }
            else -> {
                val input: JumpMeasureInput =
                    JSON.GSON.fromJson(sInput, JumpMeasureInput::class.java)
                camera.measureJump(result, input)
            }
        }
    }

    /**跳跃触碰测量*/
    private fun measureJumpTouch(call: MethodCall, result: MethodChannel.Result) {
        // Same pattern as measureJump, with the JSON parsed into JumpTouchInput.
        val camera = getCamera(call, result) ?: return
        val sInput = call.argument<String>("input")
        when {
            sInput.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'input' invalid"
                )
            }
            else -> {
                val input: JumpTouchInput =
                    JSON.GSON.fromJson(sInput, JumpTouchInput::class.java)
                camera.measureJumpTouch(result, input)
            }
        }
    }

    /**鞋子测量*/
    private fun measureShoe(call: MethodCall, result: MethodChannel.Result) {
        // "input" is checked and parsed before "area" is even read. When both are bad, only the
        // input error is sent. The returns in the error branches keep each call to a single reply.
        val camera = getCamera(call, result) ?: return
        val sInput = call.argument<String>("input")
        when {
            sInput.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'input' invalid"
                )
                return
            }
            else -> {
                val input: ShoeInput =
                    JSON.GSON.fromJson(sInput, ShoeInput::class.java)
                val sArea = call.argument<String>("area")
                when {
                    sArea.isNullOrEmpty() -> {
                        error(
                            result,
                            ErrorCode.ARG_001,
                            "argument 'area' invalid"
                        )
                        return
                    }
                    else -> {
                        val area: JumpArea = JSON.GSON.fromJson(sArea, JumpArea::class.java)
                        camera.measureShoe(result, input, area)
                    }
                }
            }
        }
    }

    /**
     * Needs no arguments beyond the camera. "ts" is optional.
     */
    private fun detectSarBoards(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        camera.detectSarBoards(
            result = result,
            ts = call.argument<Number>("ts")?.toLong()
        )
    }

    /**
     * crop and box are both required JSON rectangles, checked in that order. Each val is assigned
     * only in an else branch, and every error branch returns, which lets the compiler confirm both
     * are set before use.
     */
    private fun recogSarBlob(call: MethodCall, result: MethodChannel.Result) {
        val camera = getCamera(call, result) ?: return
        val sCrop = call.argument<String>("crop")
        val crop: Rect2d
        when {
            sCrop.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'crop' invalid"
                )
                return
            }
            else -> {
                crop = JSON.GSON.fromJson(sCrop, Rect2d::class.java)
            }
        }
        val sBox = call.argument<String>("box")
        val box: Rect2d
        when {
            sBox.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'box' invalid"
                )
                return
            }
            else -> {
                box = JSON.GSON.fromJson(sBox, Rect2d::class.java)
            }
        }
        // "ts" and "path" are optional, and the camera owns the reply.
        camera.recogSarBlob(
            result = result,
            crop = crop,
            box = box,
            tid = call.argument<Number>("ts")?.toLong(),
            path = call.argument<String>("path")
        )
    }

    /**按给定区域裁剪沙区板画面*/
    private fun cropSarBoard(call: MethodCall, result: MethodChannel.Result) {
        // The area uses the same JumpArea JSON shape as cropJumpArea and measureShoe.
        val camera = getCamera(call, result) ?: return
        val sArea = call.argument<String>("area")
        val area: JumpArea
        when {
            sArea.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'area' invalid"
                )
                return
            }
            else -> {
                area = JSON.GSON.fromJson(sArea, JumpArea::class.java)
            }
        }
        camera.cropSarBoard(
            result = result,
            area = area,
            ts = call.argument<Number>("ts")?.toLong(),
            path = call.argument<String>("path")
        )
    }

    /**
     * 设置沙区
     * */
    private fun setSarArea(call: MethodCall, result: MethodChannel.Result) {
        // Parses a SarArea and stores it on the camera.
        val camera = getCamera(call, result) ?: return
        val sArea = call.argument<String>("area")
        val area: SarArea
        when {
            sArea.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'area' invalid"
                )
                return
            }
            else -> {
                area = JSON.GSON.fromJson(sArea, SarArea::class.java)
            }
        }
        camera.setSarArea(area)
        // The reply is sent right after the area is stored, with null as payload. Storing it does
        // not start any detection.
        finish(result, null)
    }

    /**
     * 开始检测沙区
     * */
    private fun startSarBox(call: MethodCall, result: MethodChannel.Result) {
        // The "bids" list becomes a set, so duplicates collapse: [1, 2, 2] turns into {1, 2}. Only
        // a missing list is rejected. An empty list passes and reaches the camera as an empty set.
        val camera = getCamera(call, result) ?: return
        // 画面时间戳
        val tid = call.argument<Number>("ts")
        // 沙区编号
        val bids = call.argument<List<Int>>("bids")?.toSet()
        when {
            bids == null -> {
                error(result, ErrorCode.ARG_001, "argument 'bids' invalid")
            }
            else -> {
                camera.startSarBox(
                    result = result,
                    bids = bids,
                    tid = tid?.toLong()
                )
            }
        }
    }

    /**
     * 停止检测沙区
     * */
    private fun stopSarBox(call: MethodCall, result: MethodChannel.Result) {
        // Same set conversion as startSarBox, without a timestamp. An empty set is still passed
        // on.
        val camera = getCamera(call, result) ?: return
        // 沙区编号
        val bids = call.argument<List<Int>>("bids")?.toSet()
        when {
            bids == null -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'bids' invalid"
                )
            }
            else -> {
                camera.stopSarBox(
                    result = result,
                    bids = bids
                )
            }
        }
    }

    /**
     * 获取Myknn信息
     * */
    private fun getMyknnInfo(call: MethodCall, result: MethodChannel.Result) {
        // Runs synchronously on the calling thread. The info is serialized to a JSON string before
        // it is sent.
        val info = mMyknnManager.getMyknnInfo()
        finish(result, JSON.stringify(info))
    }

    /**
     * 下载Myknn模型
     * */
    private fun fetchMyknnModels(call: MethodCall, result: MethodChannel.Result) {
        // jobId is required and must arrive as an Int. It is checked before anything is launched.
        val jobId = call.argument<Int>("jobId")
        if (jobId == null) {
            error(
                result,
                ErrorCode.ARG_001,
                "argument 'jobId' invalid"
            )
            return
        }
        // The fetch runs in the shared scope. The result is the progress object as a JSON string.
        // Failures go through handleException, so a MykException keeps its own code.
        mScope.launch {
            try {
                val progress = mMyknnManager.fetchMyknnModels(jobId)
                finish(result, JSON.stringify(progress))
            } catch (e: Exception) {
                handleException(exception = e, result = result)
            }
        }
    }

    /**人脸向量特征计算*/
    private fun calcFaceEmbed(call: MethodCall, result: MethodChannel.Result) {
        // photoPath is checked first, then embedPath, and an empty string counts as missing. Once
        // both pass, the computation and its reply are left to runCalcFaceEmbed inside the
        // coroutine.
        val photoPath = call.argument<String>("photoPath")
        val embedPath = call.argument<String>("embedPath")
        when {
            photoPath.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'photoPath' invalid"
                )
                return
            }
            embedPath.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'embedPath' invalid"
                )
                return
            }
            else -> {
                mScope.launch {
                    runCalcFaceEmbed(
                        photoPath = photoPath,
                        embedPath = embedPath,
                        result = result
                    )
                }
            }
        }
    }

    /**
     * 加载人脸向量索引
     * */
    private fun loadFaceIndex(call: MethodCall, result: MethodChannel.Result) {
        // The JSON input is parsed on the calling thread, so a parse failure is reported by
        // onMethodCall before any coroutine starts.
        val sInput = call.argument<String>("input")
        if (sInput.isNullOrEmpty()) {
            error(
                result,
                ErrorCode.ARG_001,
                "argument 'input' invalid"
            )
            return
        }
        val input: FaceIndexInput = JSON.GSON.fromJson(sInput, FaceIndexInput::class.java)
        mScope.launch {
            try {
                // The payload is whatever loadFaceIndex returns, passed through unchanged.
                val data = mFaceEmbedAnalyzer.loadFaceIndex(input)
                finish(result, data)
            } catch (e: Throwable) {
                // Any failure, Error types included, is reported as FACE_002, and the exception's
                // message is not sent to Dart.
                error(result, ErrorCode.FACE_002)
            }
        }
    }

    /**
     * 搜索人脸索引
     * */
    private fun searchFace(call: MethodCall, result: MethodChannel.Result) {
        // "path" and "metaMd5" are both required and checked in that order. The search and its
        // reply run inside runSearchFace.
        val path = call.argument<String>("path")
        val md5 = call.argument<String>("metaMd5")
        when {
            path.isNullOrEmpty() -> {
                error(result, ErrorCode.ARG_001, "argument 'path' invalid")
                return
            }
            md5.isNullOrEmpty() -> {
                error(result, ErrorCode.ARG_001, "argument 'metaMd5' invalid")
                return
            }
            else -> {
                mScope.launch {
                    runSearchFace(
                        path = path,
                        metaMd5 = md5,
                        result = result
                    )
                }
            }
        }
    }

    /**
     * 添加到人脸检测图片集合中
     * */
    private fun addFaceCrop(call: MethodCall, result: MethodChannel.Result) {
        // Requires a camera and a FaceCropMeta JSON. meta.ts picks the frame, and a missing frame
        // is answered below with null rather than an error.
        val camera = getCamera(call, result) ?: return
        val sMeta = call.argument<String>("meta")
        if (sMeta.isNullOrEmpty()) {
            error(result, ErrorCode.ARG_001, "argument 'meta' invalid")
            return
        }
        val meta: FaceCropMeta = JSON.GSON.fromJson(sMeta, FaceCropMeta::class.java)
        // The frame is looked up by timestamp when the call arrives. When the queue no longer
        // holds that frame, the call succeeds with null instead of failing. It is retained under
        // the queue's lock, so the queue cannot release it before the task runs.
        val frame = synchronized(camera.mQueue) { camera.mQueue.resolve(meta.ts)?.also { it.retain() } }
        if (frame == null) {
            finish(result, null)
            return
        }
        // The retained frame goes into runAddFaceCrop together with the camera and the Result, and
        // this method never releases it.
        mScope.launch {
            runAddFaceCrop(
                frame = frame,
                meta = meta,
                camera = camera,
                result = result
            )
        }
    }

    /**
     * 保存人脸裁剪图片
     * */
    private fun saveFaceCrop(call: MethodCall, result: MethodChannel.Result) {
        // Reading the camera, the meta and the optional "path" happens on the calling thread. The
        // file creation, the crop lookup and the write all run in the coroutine.
        val camera = getCamera(call, result) ?: return
        val sMeta = call.argument<String>("meta")
        if (sMeta.isNullOrEmpty()) {
            error(result, ErrorCode.ARG_001, "argument 'meta' invalid")
            return
        }
        val meta: FaceCropMeta = JSON.GSON.fromJson(sMeta, FaceCropMeta::class.java)
        val path = call.argument<String>("path")
        mScope.launch {
            var img: CvImg? = null
            val file: File
            try {
                // The target JPEG file is created before any crop is looked up. If creation fails,
                // the call ends with COM_001 alone and the camera is never asked.
                file = CacheFiles.createTmpFile(
                    appCtx = analyzerContext.activity,
                    dirName = CacheFiles.DIR_CAP,
                    prefix = "CAP",
                    suffix = ".jpg",
                    path = path
                )
            } catch (e: Throwable) {
                error(result, ErrorCode.COM_001)
                return@launch
            }
            val savePath = file.absolutePath
            try {
                // The crop is chosen by both tid and ts. When none is found, the call succeeds
                // with null and no file is written.
                val crop = camera.pickFaceCrop(meta.tid, meta.ts)
                when {
                    crop != null -> {
                        // img is set only once a crop exists, so the finally block closes exactly
                        // the crop image this coroutine took, whether imwrite succeeded or threw.
                        img = crop.img
                        MykCvJni.imwrite(img, savePath)
                        // On success the absolute path of the written file is returned, which may
                        // differ from the "path" argument.
                        finish(result, savePath)
                    }
                    else -> {
                        finish(result, null)
                    }
                }
            } catch (e: Throwable) {
                // Any failure in the lookup or the write becomes FACE_005.
                error(result, ErrorCode.FACE_005)
            } finally {
                IOUtils.closeQuietly(img)
            }
        }
    }

    /**
     * 保存保留的人脸裁剪图片
     * */
    private fun saveRetainFaceCrop(call: MethodCall, result: MethodChannel.Result) {
        // Works like saveFaceCrop, except that the crop comes from pickRetainFaceCrop and is
        // chosen by meta.tid alone.
        val camera = getCamera(call, result) ?: return
        val sMeta = call.argument<String>("meta")
        if (sMeta.isNullOrEmpty()) {
            error(result, ErrorCode.ARG_001, "argument 'meta' invalid")
            return
        }
        val meta: FaceCropMeta = JSON.GSON.fromJson(sMeta, FaceCropMeta::class.java)
        val path = call.argument<String>("path")
        mScope.launch {
            var img: CvImg? = null
            val file: File
            try {
                file = CacheFiles.createTmpFile(
                    appCtx = analyzerContext.activity,
                    dirName = CacheFiles.DIR_CAP,
                    prefix = "CAP",
                    suffix = ".jpg",
                    path = path
                )
            } catch (e: Throwable) {
                error(result, ErrorCode.COM_001)
                return@launch
            }
            val savePath = file.absolutePath
            try {
                // Only the tid is used here, so meta.ts has no effect on which crop is saved.
                val crop = camera.pickRetainFaceCrop(meta.tid)
                when {
                    crop != null -> {
                        img = crop.img
                        MykCvJni.imwrite(img, savePath)
                        finish(result, savePath)
                    }
                    else -> {
                        finish(result, null)
                    }
                }
            } catch (e: Throwable) {
                error(result, ErrorCode.FACE_005)
            } finally {
                IOUtils.closeQuietly(img)
            }
        }
    }

    /**
     * 搜索人脸图片合集
     * */
    private fun searchFaceCrop(call: MethodCall, result: MethodChannel.Result) {
        // tid and ts are read with !!, so a missing one throws before metaMd5s is checked, and
        // handleException reports it as RuntimeError.
        val camera = getCamera(call, result) ?: return
        val metaMd5s = call.argument<String>("metaMd5s")
        val tid = call.argument<Number>("tid")!!.toInt()
        val ts = call.argument<Number>("ts")!!.toLong()
        val path: String? = call.argument("path")
        if (metaMd5s.isNullOrEmpty()) {
            error(result, ErrorCode.ARG_001, "argument 'metaMd5s' invalid")
            return
        }
        // The list is split on commas, trimmed, stripped of blanks and deduplicated: " a1, ,b2,a1"
        // becomes {"a1", "b2"}. A string made only of commas passes the empty check above yet
        // produces an empty set.
        val md5s = metaMd5s.split(',').map { md5 -> md5.trim() }
            .filter { md5 -> md5.isNotEmpty() }.toSet()
        // "path" may be null. The search and its reply are handled by runSearchFaceCrop.
        mScope.launch {
            runSearchFaceCrop(
                camera = camera,
                tid = tid,
                ts = ts,
                md5s = md5s,
                path = path,
                result = result
            )
        }
    }

    /**
     * 加载考试人脸向量索引
     * */
    private fun loadExamFaceIndex(call: MethodCall, result: MethodChannel.Result) {
        val sInput = call.argument<String>("input")
        if (sInput.isNullOrEmpty()) {
            error(
                result,
                ErrorCode.ARG_001,
                "argument 'input' invalid"
            )
            return
        }
        // Parsed on the calling thread like loadFaceIndex, so malformed JSON never reaches the
        // coroutine.
        val input: ExamFaceIndexInput = JSON.GSON.fromJson(sInput, ExamFaceIndexInput::class.java)
        mScope.launch {
            try {
                val data = mFaceEmbedAnalyzer.loadExamFaceIndex(input)
                finish(result, data)
            } catch (e: Throwable) {
                // Any failure maps to FACE_002, the same code that loadFaceIndex uses.
                error(result, ErrorCode.FACE_002)
            }
        }
    }

    /**
     * 搜索考试人脸索引
     * */
    private fun searchExamFace(call: MethodCall, result: MethodChannel.Result) {
        // Takes the same arguments and checks as searchFace, but runs runSearchExamFace.
        val path = call.argument<String>("path")
        val md5 = call.argument<String>("metaMd5")
        when {
            path.isNullOrEmpty() -> {
                error(result, ErrorCode.ARG_001, "argument 'path' invalid")
                return
            }
            md5.isNullOrEmpty() -> {
                error(result, ErrorCode.ARG_001, "argument 'metaMd5' invalid")
                return
            }
            else -> {
                mScope.launch {
                    runSearchExamFace(
                        path = path,
                        metaMd5 = md5,
                        result = result
                    )
                }
            }
        }
    }

    /**
     * 搜索考试人脸图片合集
     * */
    private fun searchExamFaceCrop(call: MethodCall, result: MethodChannel.Result) {
        // Mirrors searchFaceCrop, including the !! reads and the comma parsing, but hands the work
        // to runSearchExamFaceCrop.
        val camera = getCamera(call, result) ?: return
        val metaMd5s = call.argument<String>("metaMd5s")
        val tid = call.argument<Number>("tid")!!.toInt()
        val ts = call.argument<Number>("ts")!!.toLong()
        val path: String? = call.argument("path")
        if (metaMd5s.isNullOrEmpty()) {
            error(result, ErrorCode.ARG_001, "argument 'metaMd5s' invalid")
            return
        }
        val md5s = metaMd5s.split(',').map { md5 -> md5.trim() }
            .filter { md5 -> md5.isNotEmpty() }.toSet()
        mScope.launch {
            runSearchExamFaceCrop(
                camera = camera,
                tid = tid,
                ts = ts,
                md5s = md5s,
                path = path,
                result = result
            )
        }
    }

    /**
     * 检测眼罩位置
     * */
    private fun detectEyePatch(call: MethodCall, result: MethodChannel.Result) {
        // The input JSON is parsed into EyePatchInput. "ts" is optional, and the camera owns the
        // reply.
        val camera = getCamera(call, result) ?: return
        val sInput = call.argument<String>("input")
        when {
            sInput.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'input' invalid"
                )
            }
            else -> {
                val input: EyePatchInput =
                    JSON.GSON.fromJson(sInput, EyePatchInput::class.java)
                camera.detectEyePatch(
                    result = result,
                    input = input,
                    tid = call.argument<Number>("ts")?.toLong()
                )
            }
        }
    }

    /**
     * 识别跳远垫
     * */
    private fun recogJumpMat(call: MethodCall, result: MethodChannel.Result) {
        // Only the camera is required. "ts" and "path" are optional.
        val camera = getCamera(call, result) ?: return
        camera.recogJumpMat(
            result = result,
            tid = call.argument<Number>("ts")?.toLong(),
            path = call.argument<String>("path")
        )
    }

    /**
     * 检测绳索
     * */
    private fun detectRope(call: MethodCall, result: MethodChannel.Result) {
        // Unlike ocrEn and detectPoses, which take a flat integer list, this handler parses a
        // single DetBoxInput from a JSON object.
        val camera = getCamera(call, result) ?: return
        val sInput = call.argument<String>("input")
        when {
            sInput.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'input' invalid"
                )
            }
            else -> {
                val input: DetBoxInput = JSON.GSON.fromJson(sInput, DetBoxInput::class.java)
                camera.detectRope(
                    result = result,
                    input = input,
                    tid = call.argument<Number>("ts")?.toLong(),
                    path = call.argument<String>("path")
                )
            }
        }
    }

    /**
     * 反手动作检测
     * */
    private fun detectBackhand(call: MethodCall, result: MethodChannel.Result) {
        // Same input form as detectRope, a single DetBoxInput parsed from JSON, with optional "ts"
        // and "path".
        val camera = getCamera(call, result) ?: return
        val sInput = call.argument<String>("input")
        when {
            sInput.isNullOrEmpty() -> {
                error(
                    result,
                    ErrorCode.ARG_001,
                    "argument 'input' invalid"
                )
            }
            else -> {
                val input: DetBoxInput = JSON.GSON.fromJson(sInput, DetBoxInput::class.java)
                camera.detectBackhand(
                    result = result,
                    input = input,
                    tid = call.argument<Number>("ts")?.toLong(),
                    path = call.argument<String>("path")
                )
            }
        }
    }

    /**
     * 检测标杆
     * */
    private fun detectPole(call: MethodCall, result: MethodChannel.Result) {
        // Needs no input beyond the camera. "ts" and "path" are optional.
        val camera = getCamera(call, result) ?: return
        camera.detectPole(
            result = result,
            tid = call.argument<Number>("ts")?.toLong(),
            path = call.argument<String>("path")
        )
    }

    /**
     * 人体目标检测
     * */
    private fun detectPerson(call: MethodCall, result: MethodChannel.Result) {
        // Only the camera and an optional "ts" are passed on.
        val camera = getCamera(call, result) ?: return
        camera.detectPerson(
            result = result,
            tid = call.argument<Number>("ts")?.toLong()
        )
    }

    /**
     * 创建摄像头
     * */
    @Throws(CameraAccessException::class)
    fun createCamera(call: MethodCall, result: MethodChannel.Result) {
        // 摄像头名称
        val cameraName = call.argument<String>("cameraName")!!
        // 预览画面的宽高比
        val ratio = call.argument<Int>("ratio") ?: 0
        // 预览画面的分辨率大小
        val resolution = call.argument<Int>("resolution") ?: 360
        // 画面队列大小
        val srcQueueSize = call.argument<Int>("queueSize") ?: 5
        // A missing "cameraName" throws at the !! above. This lookup can throw
        // CameraAccessException; both reach the catch in the "create" callback.
        val cameraManager = CameraUtils.getCameraManager(activity)
        // The characteristics are read once here and handed to the camera, which also takes the
        // default facing from them.
        val cameraChar = cameraManager.getCameraCharacteristics(cameraName)
        // 摄像头朝向
        val cameraFacing = call.argument<Int>("facing") ?: CameraUtils.getFacing(cameraChar)

        // The texture entry id serves three roles: the camera id returned to Dart, the map key and
        // the channel id of the camera's DartMessenger. Flutter shows the preview under this same
        // id.
        val entry = textureRegistry.createSurfaceTexture()
        val tid = entry.id()
        val messenger = DartMessenger(this.messenger, tid, mMainHandler)
        // Each camera gets its own frame queue, holding queueSize frames (5 by default).
        val queue = CvFrameQueue(srcQueueSize)
        val camera = PoseCamera(
            context = analyzerContext,
            activity = activity,
            messager = messenger,
            entry = entry,
            cameraName = cameraName,
            cameraChar = cameraChar,
            ratio = ratio,
            cameraManager = cameraManager,
            resolution = resolution,
            queue = queue,
            cameraFacing = cameraFacing,
            analyzer = mFaceEmbedAnalyzer
        )
        // If a camera is already stored under this id, it is disposed before being replaced, so a
        // repeated id never leaves an old camera running.
        mCameras[tid]?.dispose()
        mCameras[tid] = camera
        // The reply is a map such as {"cameraId": 7}. Dart sends that value back as "cameraId",
        // which getCamera reads.
        finish(result, mapOf("cameraId" to tid))
    }

    /**
     * An unknown id still succeeds with null, so disposing twice is harmless.
     */
    private fun dispose(call: MethodCall, result: MethodChannel.Result) {
        val cameraId = call.argument<Number>("cameraId")
        if (cameraId == null) {
            error(result,
                ErrorCode.ARG_001
            )
            return
        }
        val cid = cameraId.toLong()
        val camera = mCameras[cid]
        if (camera != null) {
            // Disposal comes before removal. If dispose throws, the entry stays in the map and
            // handleException sends the reply.
            camera.dispose()
            mCameras.remove(cid)
        }
        finish(result, null)
    }

    /**
     * Errors map in this order. A MykException keeps its own String code and message. A
     * CameraAccessException becomes CAM_004 with its message. Anything else is sent as
     * "RuntimeError" with its message, which may be null.
     */
    private fun handleException(exception: Throwable, result: MethodChannel.Result) {
        if (exception is MykException) {
            error(result, exception.code, exception.message, null)
        } else if (exception is CameraAccessException) {
            error(result, ErrorCode.CAM_004, exception.message)
        } else {
            error(result, "RuntimeError", exception.message)
        }
    }

    /**停止监听方法调用*/
    fun stopListening() {
        // The channel is detached first, so no new call can create or look up a camera while the
        // map is torn down.
        channel.setMethodCallHandler(null)
        // Removing entries through the iterator changes the map while it is being walked without
        // breaking the loop.
        mCameras.iterator().run {
            while (this.hasNext()) {
                val camera = this.next().value
                try {
                    // A failing dispose is swallowed, and the finally block still removes the
                    // entry. One broken camera therefore cannot stop the rest from being disposed.
                    camera.dispose()
                } catch (e: Throwable) {
                } finally {
                    remove()
                }
            }
        }
        // Closed only after every camera that held a reference to the analyzer has been disposed.
        IOUtils.closeQuietly(mFaceEmbedAnalyzer)
        // Cancelled last. Running coroutines stop at their next suspension point, and a reply they
        // had not yet sent may never be sent.
        mScope.cancel()
    }
}
