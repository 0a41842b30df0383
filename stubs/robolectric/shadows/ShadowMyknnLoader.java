/* Stand-in for the loading of the native library libmyknn (MyknnLoader): its functions are shadows here, so nothing is loaded. */
package shadows;

import com.beldavel.libs.myknn.common.MyknnLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyknnLoader.class)
public class ShadowMyknnLoader {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
