/*
 * Stand-in for the device's camera: a back camera "0" (sizes 320x240 to 1920x1080 for YUV_420_888,
 * JPEG and SurfaceTexture, 4x digital zoom, auto focus, no flash) that Robolectric's camera manager
 * holds from its first use. Its frames come from FrameSource through the session's repeating request.
 */
package shadows;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(CameraManager.class)
public class ShadowCameraManagerWithCamera extends ShadowCameraManager {
    public static final String CAMERA_ID = "0";
    /** The sensor's area, on which a request's crop region (the zoom) is given. */
    public static final Rect ACTIVE_ARRAY = new Rect(0, 0, 1920, 1080);
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {640, 480}, {320, 240}};
    // internal formats: YUV_420_888, BLOB (JPEG), IMPLEMENTATION_DEFINED (SurfaceTexture, MediaRecorder)
    private static final int[] FORMATS = {ImageFormat.YUV_420_888, 0x21, 0x22};
    private boolean installed;

    @Override
    @Implementation
    protected String[] getCameraIdList() throws android.hardware.camera2.CameraAccessException {
        install();
        return super.getCameraIdList();
    }

    @Override
    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        install();
        return super.getCameraCharacteristics(cameraId);
    }

    private void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            if (super.getCameraIdList().length > 0) {
                return;
            }
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(chars);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(ACTIVE_ARRAY));
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int format : FORMATS) {
            for (int[] size : SIZES) {
                configs.add(new StreamConfiguration(format, size[0], size[1], false));
                // Every format and size gets the same minimum frame duration of 33,333,333 ns
                // (about 30 fps), and no stall durations are listed, whereas a real device reports
                // its own values for each size and format.
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L));
            }
        }
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configs.toArray(none), durations.toArray(noDurations), noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations,
                null, null, false));
        addCamera(CAMERA_ID, chars);
    }
}
