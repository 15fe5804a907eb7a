/*
 * Converts between a GM/T 0018 RSArefPublicKey byte stream and a BouncyCastle public key by
 * building the library's RSARefPublicKeyParams inside RSACardBigIntegers.card. Either public
 * constructor then keeps the modulus bit length, the key object and the encoded bytes together in
 * one holder.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.lib.crypto.card.c200r.RSARefPublicKeyParams;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * GM/T 0018 RSArefPublicKey(1028字节)与BC公钥参数之间的转换：即c200r的RSARefPublicKeyParams
 */
final class RSACardRefPublicKeyParams {

    /** 模长bits */
    final int bitLength;

    /** BC公钥参数 */
    final RSAKeyParameters params;

    /** RSArefPublicKey码流 */
    final byte[] keyData;

    /** 解析RSArefPublicKey码流 */
    RSACardRefPublicKeyParams(byte[] pubKeyData) throws CryptoException {
        this(RSACardBigIntegers.card(() -> new RSARefPublicKeyParams(pubKeyData)));
    }

    /** 构建RSArefPublicKey码流 */
    RSACardRefPublicKeyParams(RSAKeyParameters params) throws CryptoException {
        this(RSACardBigIntegers.card(() -> new RSARefPublicKeyParams(params)));
    }

    /**
     * Shared by both public constructors; all three values come from ref, and the array and key
     * object are taken by reference.
     */
    private RSACardRefPublicKeyParams(RSARefPublicKeyParams ref) {
        this.bitLength = ref.bitLength;
        this.params = ref.params;
        this.keyData = ref.keyData;
    }
}
