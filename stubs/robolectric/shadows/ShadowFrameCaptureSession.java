/*
 * Stand-in for the camera's streaming: while a session's repeating request runs, a thread sends the
 * frames of FrameSource (camera.fps a second, 10 unless set) as YUV_420_888 images to each
 * ImageReader among the request's targets, unless FrameSource is paused. The request's crop region (the
 * zoom) selects the part of the scene that fills each frame, as a camera crops its sensor.
 */
package shadows;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
    private Thread pump;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws android.hardware.camera2.CameraAccessException {
        List<ImageReader> readers = new ArrayList<>();
        for (Surface s : request.getTargets()) {
            ImageReader reader = ShadowFrameImageReader.readerOf(s);
            if (reader != null) {
                readers.add(reader);
            }
        }
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        Rect active = ShadowCameraManagerWithCamera.ACTIVE_ARRAY;
        float[] part = crop == null ? null : new float[]{
                (float) crop.left / active.width(), (float) crop.top / active.height(),
                (float) crop.right / active.width(), (float) crop.bottom / active.height()};
        stopPump();
        long periodMs = 1000L / Math.max(1, Integer.getInteger("camera.fps", 10));
        pump = new Thread(() -> {
            FrameSource source = new FrameSource();
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    long ts = System.nanoTime();
                    for (ImageReader reader : FrameSource.paused ? new ArrayList<ImageReader>() : readers) {
                        byte[][] yuv = source.next(reader.getWidth(), reader.getHeight(), part);
                        ((ShadowFrameImageReader) Shadow.extract(reader)).offer(yuv[0], yuv[1], yuv[2], ts);
                    }
                    Thread.sleep(periodMs);
                }
            } catch (InterruptedException e) {
                // the request stopped
            } catch (RuntimeException e) {
                // the reader was closed
            }
        }, "camera-frames");
        pump.setDaemon(true);
        pump.start();
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    protected void stopRepeating() {
        stopPump();
    }

    @Override
    @Implementation
    protected void close() {
        stopPump();
        super.close();
    }

    private synchronized void stopPump() {
        if (pump != null) {
            pump.interrupt();
            pump = null;
        }
    }
}
