/*
 * Wraps Camera2 CameraManager queries for a Flutter plugin. Cameras are listed as maps of id and
 * raw lens-facing constant. A default camera id is picked by lens direction among
 * backward-compatible devices. A camera's stream configuration map supplies candidate output sizes
 * for a format or output class, and chooseSize ranks them against a target. Small helpers turn
 * Flutter device orientations into strings and close resources without propagating exceptions.
 */
package com.beldavel.plugins.pose

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Size

import io.flutter.embedding.engine.systemchannels.PlatformChannel

import kotlin.math.abs

object CameraUtils {
    fun getCameraManager(context: Context): CameraManager {
        return context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    @Throws(CameraAccessException::class)
    fun getAvailableCameras(context: Context): List<Map<String, Any>> {
        val cameraManager = getCameraManager(context)
        val cameraNames = cameraManager.cameraIdList
        return cameraNames
            .mapNotNull { cameraName ->
                val number = try { cameraName.toInt(10) } catch (_: NumberFormatException) { -1 }
                if (number < 0) return@mapNotNull null // skip non-numeric camera ids
                val characteristics = cameraManager.getCameraCharacteristics(cameraName)
                val lensFacing = getFacing(characteristics)
                // facing holds the raw LENS_FACING integer constant, not a string.
                mapOf("name" to cameraName, "facing" to lensFacing)
            }
    }

    /**
     * Throws NullPointerException if the characteristics lack LENS_FACING.
     */
    fun getFacing(chars: CameraCharacteristics) = chars.get(CameraCharacteristics.LENS_FACING)!!

    fun getFirstCameraIdFacing(cameraManager: CameraManager, facing: Int = CameraCharacteristics.LENS_FACING_BACK): String?
    {
        // Only cameras that advertise the BACKWARD_COMPATIBLE capability are considered.
        val cameras = cameraManager.cameraIdList
            .filter {
                val capabilities = cameraManager
                    .getCameraCharacteristics(it)
                    .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                capabilities != null && capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
            }
        return cameras
            .firstOrNull {
                val lensFacing = cameraManager
                    .getCameraCharacteristics(it)
                    .get(CameraCharacteristics.LENS_FACING)
                lensFacing != null && lensFacing == facing
            }
            ?: cameras.firstOrNull()
    }

    fun <T> getSuitableSize(
        characteristics: CameraCharacteristics,
        targetSize: Size,
        targetClass: Class<T>,
        format: Int? = null): Size? {
        val streamConfig = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val supported = if (format != null)
            streamConfig.isOutputSupportedFor(format)
            else StreamConfigurationMap.isOutputSupportedFor(targetClass)
        // Sizes come from the image format when one is given, otherwise from the target class.
        val imageSizes = if (format != null)
            streamConfig.getOutputSizes(format).asList()
            else streamConfig.getOutputSizes(targetClass).asList()
        return chooseSize(imageSizes, targetSize)
    }

    /**
     * 세로가 desired 세로보다 크거나 같은 값 중 세로가 가장 작은 것, 그 중 가로가 가장 가까운 것 선호.
     * 없으면 세로가 desired 세로보다 작거나 같은 값 중 세로가 가장 큰 것, 그 중 가로가 가장 가까운 것 선호.
     */
    fun chooseSize(allSizes: Collection<Size>?, targetSize: Size): Size? {
        // Example with sizes 1920x1080, 1280x720, 960x720 and 640x480 and a target of 1280x720:
        // the heights of at least 720 are 1080, 720 and 720. The smallest is 720, and the width
        // gap (0 against 320) picks 1280x720. With a target of 1600x1200 no height qualifies, so
        // the tallest, 1920x1080, is chosen.
        if (allSizes.isNullOrEmpty()) return null
        val greater = allSizes.filter { it.height>=targetSize.height }
        val result = greater.sortedWith(compareBy<Size>{ it.height }.thenBy { abs(it.width - targetSize.width) })
            .firstOrNull()
        if (result == null) {
            // This runs only when every height is below the target, so the filter keeps all sizes.
            val lesser = allSizes.filter { it.height<=targetSize.height }
            return lesser.sortedWith(compareByDescending<Size>{ it.height }.thenBy { abs(it.width - targetSize.width) })
                .firstOrNull()
        }
        return result
    }

  fun serializeDeviceOrientation(orientation: PlatformChannel.DeviceOrientation): String {
      // The when expression covers all four enum constants, so no else branch is needed.
      return when (orientation) {
          PlatformChannel.DeviceOrientation.PORTRAIT_UP -> "portraitUp"
          PlatformChannel.DeviceOrientation.PORTRAIT_DOWN -> "portraitDown"
          PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT -> "landscapeLeft"
          PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT -> "landscapeRight"
      }
  }

  /**
   * A null argument does nothing, and any Exception thrown by close is swallowed.
   */
  fun closeQuietly(closable: AutoCloseable?) {
    if (closable != null) {
      try {
        closable.close()
      } catch (ignored: Exception) {
      }
    }
  }
}
