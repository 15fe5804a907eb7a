/*
 * Device-side view of an RSA key, implemented by RSACardPublicKey and RSACardInvalidKey;
 * RSACardLoggings reads its index and dump for error messages.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡所见的RSA密钥：内部索引、模长、GM/T 0018 RSAref密钥码流
 */
public interface RSACardKey {

    /**
     * 是否设备内部密钥
     */
    boolean isInternalKey();

    /**
     * 内部密钥索引
     */
    int getKeyIndex();

    int modulusBitsLength();

    int modulusByteLength();

    /**
     * RSAref密钥码流(公钥1028字节/私钥2820字节)
     */
    byte[] keyData() throws CryptoException;

    String dumpPublicKey();
}
