/*
 * Stand-in for the native library behind native_.Native (a Go messaging client, not served): a
 * Robolectric shadow, enabled in robolectric.properties, that makes engines of ShadowEngine.
 */
package shadows;

import native_.Engine;
import native_.Native;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class ShadowNative {
    @Implementation
    protected static Engine newEngine(String dataDir) {
        return ShadowEngine.open(dataDir);
    }
}
