/*
 * Singleton placeholder whose accessors report an external key with index 0 and modulus length 0,
 * and whose dumpPublicKey returns a fixed label instead of key bytes.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡不能使用的RSA私钥(非CRT或参数超长)，由软实现处理
 */
final class RSACardInvalidKey implements RSACardKey {

    final static RSACardInvalidKey INSTANCE = new RSACardInvalidKey();

    private RSACardInvalidKey() {
    }

    @Override
    public String dumpPublicKey() {
        return "RSACardInvalidKey";
    }

    @Override
    public byte[] keyData() throws CryptoException {
        // Throws instead of returning bytes, so no device call can be built from this placeholder.
        throw new CryptoException("RSACardInvalidKey not support keyData()");
    }

    @Override
    public boolean isInternalKey() {
        return false;
    }

    @Override
    public int getKeyIndex() {
        return 0;
    }

    @Override
    public int modulusBitsLength() {
        return 0;
    }

    @Override
    public int modulusByteLength() {
        return 0;
    }

}
