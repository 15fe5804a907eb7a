/*
 * Gives the fixed-width unsigned big-endian encoding of a BigInteger.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

public final class GMTBigIntegerUtil {

    private GMTBigIntegerUtil() {
    }

    /**
     * @return value的无符号、左补零的length字节编码
     */
    public static byte[] asUnsignedNByteArray(BigInteger value, int length) {
        // The arguments are swapped to match BigIntegers. A value needing more than length bytes
        // makes the call throw, and zero gives length zero bytes.
        return BigIntegers.asUnsignedByteArray(length, value);
    }
}
