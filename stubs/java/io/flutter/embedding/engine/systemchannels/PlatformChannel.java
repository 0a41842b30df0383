/* Stand-in for Flutter's PlatformChannel: the device orientations only. */
package io.flutter.embedding.engine.systemchannels;

public class PlatformChannel {
    /**
     * Unlike Flutter's enum, this stub has no fromValue lookup by encoded name.
     */
    public enum DeviceOrientation {
        PORTRAIT_UP("DeviceOrientation.portraitUp"),
        PORTRAIT_DOWN("DeviceOrientation.portraitDown"),
        LANDSCAPE_LEFT("DeviceOrientation.landscapeLeft"),
        LANDSCAPE_RIGHT("DeviceOrientation.landscapeRight");

        private final String encodedName;

        DeviceOrientation(String encodedName) {
            this.encodedName = encodedName;
        }

        @Override
        public String toString() {
            return encodedName;
        }
    }
}
