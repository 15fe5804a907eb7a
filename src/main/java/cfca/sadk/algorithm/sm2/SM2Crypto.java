/*
 * Wraps a BouncyCastle SM2Engine in C1C3C2 mode over the SM2 domain from GMTPublicKey. Call
 * initEncrypt or initDecrypt before encrypt or decrypt; the most recent init sets the direction of
 * the one shared engine. The engine's C1 begins with a 0x04 point marker: encrypt strips that
 * first byte and decrypt restores it, so ciphertexts here are one byte shorter than the engine's
 * own.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2公钥加密算法。密文格式为C1C3C2, C1为X||Y(不带0x04前缀)
 */
public class SM2Crypto {

    private final SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);

    public void initEncrypt(ECPoint publicQ) {
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicQ, GMTPublicKey.SM2_DOMAIN),
                new SecureRandom()));
    }

    public void initDecrypt(BigInteger d) {
        engine.init(false, new ECPrivateKeyParameters(d, GMTPublicKey.SM2_DOMAIN));
    }

    public byte[] encrypt(byte[] data) throws InvalidCipherTextException {
        byte[] cipher = engine.processBlock(data, 0, data.length);
        return Arrays.copyOfRange(cipher, 1, cipher.length);
    }

    public byte[] decrypt(byte[] cipher) throws InvalidCipherTextException {
        // Without the restored 0x04 the engine cannot decode C1 as an uncompressed point, so a
        // ciphertext that already carries the prefix would get a second one and fail.
        byte[] withPrefix = Arrays.prepend(cipher, (byte) 0x04);
        return engine.processBlock(withPrefix, 0, withPrefix.length);
    }
}
