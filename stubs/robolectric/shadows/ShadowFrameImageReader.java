/*
 * Stand-in for the camera's buffer queue behind an ImageReader: the camera stand-in puts YUV_420_888
 * frames here (at most maxImages unclosed at a time, as a real queue holds) and the reader hands them
 * out through acquireNextImage / acquireLatestImage.
 */
package shadows;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(ImageReader.class)
public class ShadowFrameImageReader extends ShadowImageReader {
    private static final Map<Surface, ImageReader> READERS = new WeakHashMap<>();

    @RealObject
    private ImageReader reader;
    private final ArrayDeque<Image> queued = new ArrayDeque<>();
    private int open;

    /** The reader whose surface this is, or null. */
    static ImageReader readerOf(Surface surface) {
        synchronized (READERS) {
            return READERS.get(surface);
        }
    }

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        synchronized (READERS) {
            READERS.put(surface, reader);
        }
        return surface;
    }

    /**
     * Queues one YUV_420_888 frame (planes of full-size Y and half-size U and V) and tells the
     * reader's listener; false when the reader has no free buffer.
     */
    synchronized boolean offer(byte[] y, byte[] u, byte[] v, long timestampNs) {
        if (open + queued.size() >= reader.getMaxImages() || reader.getImageFormat() != ImageFormat.YUV_420_888) {
            return false;
        }
        queued.add(new FrameImage(reader.getWidth(), reader.getHeight(), timestampNs, y, u, v));
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
        return true;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        Image image = queued.poll();
        if (image != null) {
            open++;
        }
        return image;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image image = null;
        while (!queued.isEmpty()) {
            image = queued.poll();
        }
        if (image != null) {
            open++;
        }
        return image;
    }

    /**
     * Images acquired before close stay valid here, unlike Android's ImageReader, whose close
     * makes earlier images unusable.
     */
    @Override
    @Implementation
    protected void close() {
        synchronized (this) {
            queued.clear();
        }
        super.close();
    }

    private synchronized void closed() {
        open--;
    }

    private final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;
        private boolean closed;

        FrameImage(int width, int height, long timestamp, byte[] y, byte[] u, byte[] v) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            int cw = (width + 1) / 2;
            this.planes = new Plane[]{new FramePlane(y, width), new FramePlane(u, cw), new FramePlane(v, cw)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                mIsImageValid = false;
            }
            closed();
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        /**
         * U and V come as separate planes with pixel stride 1, whereas many real cameras give
         * interleaved chroma with pixel stride 2.
         */
        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
