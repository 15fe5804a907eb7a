/*
 * STAND-IN: not the vendor's JNI library. The SDK's native (OpenSSL-based) library can't be had here;
 * this class only stands in for its initialisation entry so that the project's code can run.
 */
package cryptokit.jni;

public final class JNIInit {

    private static volatile boolean inited;

    private JNIInit() {
    }

    public static void initOpenSSL() {
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }
}
