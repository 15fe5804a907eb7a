/*
 * Thin SM2 private key over GMTPrivateKey that adds a static factory and dBigInteger, which
 * returns the private scalar d obtained from getDByInt.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.math.BigInteger;

/**
 * SM2私钥
 */
public class SM2PrivateKey extends GMTPrivateKey {

    private static final long serialVersionUID = 1L;

    public SM2PrivateKey(byte[] encoding) {
        super(encoding);
    }

    /**
     * Builds the key from BouncyCastle parameter objects rather than from an encoding.
     */
    public SM2PrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters, ECPublicKeyParameters ecPublicKeyParameters) {
        super(ecPrivateKeyParameters, ecPublicKeyParameters);
    }

    /**
     * @param encoding SM2私钥编码: PKCS#8, SEC1 或32字节的d
     */
    public static SM2PrivateKey getInstance(byte[] encoding) {
        // Same as the byte-array constructor; the accepted encodings are those GMTPrivateKey
        // parses.
        return new SM2PrivateKey(encoding);
    }

    public BigInteger dBigInteger() {
        return getDByInt();
    }
}
