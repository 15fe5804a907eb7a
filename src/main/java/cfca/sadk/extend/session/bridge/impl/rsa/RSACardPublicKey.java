/*
 * RSA public key that is both a BCRSAPublicKey, built from parameters that
 * RSACardRefPublicKeyParams extracts from an RSAref blob, and an RSACardKey that carries that blob
 * for device calls. The two factories differ only in key index: external keys get index 0 and
 * usage 0, internal keys need a positive index, and isInternalKey simply tests index > 0. The blob
 * is cloned on construction and on every keyData call, so callers never hold the stored array.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.util.encoders.Hex;

/**
 * <ul>
 * <li>密码卡RSA公钥</li>
 * <li>主要用途：用于RSA算法硬件中 【加密/验证签名】操作</li>
 * </ul>
 */
public final class RSACardPublicKey extends BCRSAPublicKey implements RSACardKey {

    private static final long serialVersionUID = 4632519856427102356L;

    /** bit长度 */
    private final int bitLength;

    /** RSArefPublicKey码流 */
    private final byte[] keyData;

    /** 内部密钥索引(外部公钥为0) */
    private final int keyIndex;

    /** 内部密钥用途：1加密，2签名 */
    private final int keyUsage;

    private RSACardPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        super(new RSACardRefPublicKeyParams(pubKeyData).params);
        // The bit length comes from the blob's first four bytes, not from the parsed modulus.
        this.bitLength = RSACardBigIntegers.parseBitLength(pubKeyData);
        this.keyData = pubKeyData.clone();
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
    }

    /**
     * 构建外部公钥
     */
    static final RSACardPublicKey buildExternalSoftKey(byte[] pubKeyData) throws CryptoException {
        return new RSACardPublicKey(0, 0, pubKeyData);
    }

    /**
     * 构建内部硬件公钥
     */
    static final RSACardPublicKey buildInternalHardKey(int keyIndex, int keyUsage, byte[] pubKeyData)
            throws CryptoException {
        if (keyIndex <= 0) {
            throw new CryptoParameterException("RSACardPublicKey buildInternalHardKey failure with keyIndex=" + keyIndex);
        }
        return new RSACardPublicKey(keyIndex, keyUsage, pubKeyData);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RSACardPublicKey [bitLength=").append(this.bitLength);
        builder.append(",keyIndex=").append(this.keyIndex);
        builder.append(",keyUsage=").append(this.keyUsage);
        builder.append(",isInternalKey=").append(this.isInternalKey());
        // Prints the whole key blob in hex.
        builder.append(",pubKeyData=").append(Hex.toHexString(this.keyData));
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final boolean isInternalKey() {
        return this.keyIndex > 0;
    }

    @Override
    public final int getKeyIndex() {
        return this.keyIndex;
    }

    @Override
    public final int modulusBitsLength() {
        return this.bitLength;
    }

    @Override
    public final int modulusByteLength() {
        // The shift drops any remainder: 2048 bits give 256 bytes, but 1025 bits give 128.
        return this.bitLength >> 3;
    }

    @Override
    public final byte[] keyData() throws CryptoException {
        return this.keyData.clone();
    }

    @Override
    public final String dumpPublicKey() {
        // Dumps 4 + 512 * 2 = 1028 bytes, which is the full length RSACardKey gives for a public
        // RSAref blob.
        return "pubKeyData=" + Hex.toHexString(this.keyData, 0, 4 + 512 * 2);
    }
}
