/*
 * Loads and initializes the native library once, in its static block, and creates Engine instances
 * on the native side.
 */
package native_;

import go.Seq;

public abstract class Native {
    static {
        Seq.touch(); // for loading the native library
        _init();
    }

    private Native() {}

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    public static native Engine newEngine(String dataDir) throws Exception;
}
