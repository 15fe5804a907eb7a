/*
 * STAND-IN: not the vendor's JNI library. The SDK's native (OpenSSL-based) library can't be had here;
 * this class only stands in for its initialisation entry so that the project's code can run.
 */
package cryptokit.jni;

public final class JNIInit {

    private JNIInit() {
    }

    public static void initOpenSSL() {
        // the stand-in has nothing to initialise
    }
}
