/*
 * Stand-in for the RK3588 board: ro.board.platform reads rk3588, and a placeholder file for each RKNN
 * model lies in the app's cache, so the models load (the NPU is in the shadows). Settings:
 * -Dboard.rk3588=false leaves the platform unset, -Dboard.models=false leaves the cache empty.
 */
package launcher;

import android.content.Context;

import com.beldavel.libs.myknn.rknn.RkModelFiles;
import com.beldavel.libs.myknn.rknn.RkModelMeta;

import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Rk3588Board {
    private Rk3588Board() {
    }

    public static void start(Context app) {
        if (Boolean.parseBoolean(System.getProperty("board.rk3588", "true"))) {
            ShadowSystemProperties.override("ro.board.platform", "rk3588");
        }
        if (Boolean.parseBoolean(System.getProperty("board.models", "true"))) {
            for (Field f : RkModelFiles.class.getDeclaredFields()) {
                if (f.getType() == RkModelMeta.class) {
                    try {
                        f.setAccessible(true);
                        File file = new File(app.getCacheDir(), ((RkModelMeta) f.get(RkModelFiles.INSTANCE)).getModel().getRelPath());
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), ("placeholder " + f.getName()).getBytes(StandardCharsets.UTF_8));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
    }
}
