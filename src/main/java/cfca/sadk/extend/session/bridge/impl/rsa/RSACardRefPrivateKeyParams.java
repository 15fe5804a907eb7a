/*
 * Converts between a GM/T 0018 RSArefPrivateKey byte stream and a BouncyCastle CRT private key by
 * building the library's RSARefPrivateKeyParams inside RSACardBigIntegers.card. Either public
 * constructor then keeps both forms, so callers can read the key object or the encoded bytes from
 * one holder.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.lib.crypto.card.c200r.RSARefPrivateKeyParams;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * GM/T 0018 RSArefPrivateKey(2820字节)与BC私钥参数之间的转换：即c200r的RSARefPrivateKeyParams
 */
final class RSACardRefPrivateKeyParams {

    /** BC私钥参数 */
    final RSAPrivateCrtKeyParameters params;

    /** RSArefPrivateKey码流 */
    final byte[] keyData;

    /** 解析RSArefPrivateKey码流 */
    RSACardRefPrivateKeyParams(byte[] priKeyData) throws CryptoException {
        this(RSACardBigIntegers.card(() -> new RSARefPrivateKeyParams(priKeyData)));
    }

    /** 构建RSArefPrivateKey码流 */
    RSACardRefPrivateKeyParams(RSAPrivateCrtKeyParameters params) throws CryptoException {
        this(RSACardBigIntegers.card(() -> new RSARefPrivateKeyParams(params)));
    }

    /**
     * Shared by both public constructors; the fields take the references held by ref as they are,
     * without copying.
     */
    private RSACardRefPrivateKeyParams(RSARefPrivateKeyParams ref) {
        this.params = ref.params;
        this.keyData = ref.keyData;
    }
}
