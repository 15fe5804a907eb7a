/*
 * Decodes Base64 by passing the text to Bouncy Castle's decoder.
 */
package cfca.sadk.util;

/**
 * Base64编解码
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
