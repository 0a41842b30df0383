/* Stand-in for the native model handles of libmyknn (the RK3588 NPU): a model loads when its file is there. */
package shadows;

import com.beldavel.libs.myknn.rknn.RknnOption;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

final class RkHandles {
    /** Handles look like native addresses (16 hex digits), as RkJni.tag() expects. */
    private static final AtomicLong NEXT = new AtomicLong(0xb400007000000000L);

    private RkHandles() {
    }

    /** A new handle, or 0 when the model file is missing. */
    static long open(RknnOption opt) {
        return new File(opt.modelFile).isFile() ? NEXT.addAndGet(16) : 0;
    }

    static long dup(long ptr) {
        return ptr == 0 ? 0 : NEXT.addAndGet(16);
    }
}
