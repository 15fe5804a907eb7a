/*
 * Thin wrappers that run c200r's RSAP1Decoder padding routines through RSACardBigIntegers.card, so
 * padding errors surface as CryptoException or CryptoParameterException; modulusByteLength sets
 * the block size, for example 256 for a 2048-bit key.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.lib.crypto.card.c200r.RSAP1Decoder;

/**
 * PKCS#1 v1.5填充：即c200r的RSAP1Decoder
 */
final class RSACardP1Decoder {

    private RSACardP1Decoder() {
    }

    /**
     * 添加PKCS#1填充：forSign 类型1(签名)，否则类型2(加密)
     */
    static byte[] addPKCS1Padding(byte[] data, int modulusByteLength, boolean forSign) throws CryptoException {
        return RSACardBigIntegers.card(() -> RSAP1Decoder.addPKCS1Padding(data, modulusByteLength, forSign));
    }

    /**
     * 去除PKCS#1填充：验签时填充块无效返回null，解密时抛出异常
     */
    static byte[] delPKCS1Padding(byte[] block, int modulusByteLength, boolean forSign) throws CryptoException {
        return RSACardBigIntegers.card(() -> RSAP1Decoder.delPKCS1Padding(block, modulusByteLength, forSign));
    }
}
