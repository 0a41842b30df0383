/*
 * Stand-in for the device's media encoder behind MediaRecorder: as the real recorder does, prepare
 * opens (creates) the output file; the stand-in encodes no video into it.
 */
package shadows;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {
    @Override
    @Implementation
    protected void prepare() {
        super.prepare();
        String path = getOutputPath();
        if (path != null) {
            try {
                new File(path).createNewFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
