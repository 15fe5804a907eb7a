/*
 * Wraps a software SM2 private key, whose D and public point the GMTPrivateKey superclass holds,
 * so it can be used through SM2CardKey beside internal keys addressed by index. Each constructor
 * lets the superclass parse its input, then sets bitLength and builds priKeyData, a 36-byte record
 * of a 4-byte bit-length prefix followed by the 32-byte D. buildExternalSoftKey reads that layout
 * back through parseDbytes. The public-key text for dumpPublicKey is built on first use and cached
 * in pubKeyInfo.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import java.math.BigInteger;

/**
 * <p>
 * {@link SM2CardExternalPrivateKey} 说明： 基于SM2外部私钥实现。
 * </p>
 * 
 * <p>
 * <font color="red">注意 ：</font> SM2外部私钥长度为256位，API调用方不能杜撰密钥数据。
 * </p>
 */
public final class SM2CardExternalPrivateKey extends GMTPrivateKey implements SM2CardKey {

    private static final long serialVersionUID = -1064885852643206703L;

    /**
     * 默认固定的SM2密钥长度：32
     */
    private static final int STRENGTH = 32;

    private final int bitLength;

    private final byte[] priKeyData;

    /**
     * Stays null while the superclass has no public key, so dumpPublicKey retries the build on
     * each call until one exists.
     */
    private String pubKeyInfo;

    /**
     * 认证构造器
     * 
     * @param d
     *            dB
     * @param iPubX
     *            xPublic
     * @param iPubY
     *            yPublic
     */
    public SM2CardExternalPrivateKey(BigInteger d, BigInteger iPubX, BigInteger iPubY) {
        super(d, iPubX, iPubY);
        this.bitLength = SM2CardConstant.SM2_STRENGTH_MAXBITS;
        // bitLength must be set before this call because buildKeyData writes it as the prefix. A D
        // that is null or not exactly 32 bytes makes construction throw IllegalArgumentException.
        // The other constructors follow the same order.
        this.priKeyData = this.buildKeyData();
    }

    /**
     * 认证构造器
     * 
     * @param dBytes
     *            dB
     * @param bPubX
     *            xPublic
     * @param bPubY
     *            yPublic
     */
    public SM2CardExternalPrivateKey(byte[] dBytes, byte[] bPubX, byte[] bPubY) {
        super(dBytes, bPubX, bPubY);
        this.bitLength = SM2CardConstant.SM2_STRENGTH_MAXBITS;
        this.priKeyData = this.buildKeyData();
    }

    /**
     * 认证构造器
     * 
     * @param encoding
     *            私钥编码数据
     */
    public SM2CardExternalPrivateKey(byte[] encoding) {
        super(encoding);
        this.bitLength = SM2CardConstant.SM2_STRENGTH_MAXBITS;
        this.priKeyData = this.buildKeyData();
    }

    /**
     * 认证构造器
     * 
     * @param ecPrivateKeyParameters
     * @param ecPublicKeyParameters
     */
    public SM2CardExternalPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters,
            ECPublicKeyParameters ecPublicKeyParameters) {
        super(ecPrivateKeyParameters, ecPublicKeyParameters);
        this.bitLength = SM2CardConstant.SM2_STRENGTH_MAXBITS;
        this.priKeyData = this.buildKeyData();
    }

    /**
     * 认证构造器
     * 
     * @param ecPrivateKeyParameters
     */
    public SM2CardExternalPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters) {
        super(ecPrivateKeyParameters);
        this.bitLength = SM2CardConstant.SM2_STRENGTH_MAXBITS;
        this.priKeyData = this.buildKeyData();
    }

    /**
     * 工厂方法
     * 
     * @param priKeyData
     * @return
     * @throws CryptoException
     */
    static final SM2CardExternalPrivateKey buildExternalSoftKey(byte[] priKeyData) throws CryptoException {
        // Only the D bytes taken from the record reach the constructor, which then rebuilds its
        // own 36-byte record with the fixed bitLength.
        return new SM2CardExternalPrivateKey(parseDbytes(priKeyData));
    }

    /**
     * <p>
     * 解析D数据：priKeyData格式为 <i>{ bitLength(4bytes) + dData(32bytes) }</i>
     * </p>
     * 
     * @param priKeyData
     * @return
     * @throws CryptoException
     */
    private static final byte[] parseDbytes(byte[] priKeyData) throws CryptoException {
        // 4 is the size of the bit-length prefix ahead of D, and STRENGTH is the length of D. A
        // CryptoException from parseBytes propagates to the caller.
        return SM2CardBigIntegers.parseBytes(priKeyData, 4, SM2CardExternalPrivateKey.STRENGTH);
    }

    /**
     * 根据D构造独立的存储结构。
     * 
     * @return 独立的内存存储结构。为 <i>{ bitLength(4bytes) + dData(32bytes) }</i>
     */
    private final byte[] buildKeyData() {
        byte[] dBytes = this.getDByBytes();
        if (null == dBytes || dBytes.length != SM2CardExternalPrivateKey.STRENGTH) {
            throw new IllegalArgumentException("buildKeyData failure invalid SM2#dBytes");
        }
        // 4 + 32 = 36 bytes, with the prefix at offset 0 and D at offset 4. Each copy helper
        // returns the count it wrote, which advances offset.
        byte[] keyData = new byte[4 + SM2CardExternalPrivateKey.STRENGTH];
        try {
            int offset = 0;
            offset += SM2CardBigIntegers.copyBitLength(this.bitLength, keyData, offset);
            offset += SM2CardBigIntegers.copyBytes("SM2#dBytes", dBytes, keyData, offset);
        } catch (CryptoException caught) {
            // Constructors declare no checked exception, so a copy failure is rethrown unchecked
            // with its cause kept.
            throw new IllegalArgumentException("buildKeyData failure", caught);
        }
        return keyData;
    }

    @Override
    public final boolean isInternalKey() {
        // External keys report false here and index 0 below, while SM2CardInternalPrivateKey
        // requires a positive index.
        return false;
    }

    @Override
    public final int getKeyIndex() {
        return 0;
    }

    public int getKeyUsage() {
        return 0;
    }

    @Override
    public final int modulusBitsLength() {
        return this.bitLength;
    }

    @Override
    public final int modulusByteLength() {
        // Shifting right by 3 divides by 8, e.g. a bitLength of 256 gives 32.
        return this.bitLength >> 3;
    }

    @Override
    public final byte[] keyData() throws CryptoException {
        // Returns a copy so a caller cannot change the stored record.
        return this.priKeyData.clone();
    }

    @Override
    public final String dumpPublicKey() {
        if (null == this.pubKeyInfo) {
            GMTPublicKey pubKey = this.getSM2PublicKey();
            if (null != pubKey) {
                this.pubKeyInfo = SM2CardPublicKey.buildKeyInfo(pubKey.getPubX(), pubKey.getPubY(),
                        pubKey.getDefaultZ());
            }
        }
        return this.pubKeyInfo;
    }

    public byte[] getPubX() {
        // Gives null rather than throwing when the superclass holds no public key; getPubY behaves
        // the same.
        GMTPublicKey pubKey = this.getSM2PublicKey();
        byte[] pubX = null;
        if (null != pubKey) {
            pubX = pubKey.getPubX();
        }
        return pubX;
    }

    public byte[] getPubY() {
        GMTPublicKey pubKey = this.getSM2PublicKey();
        byte[] pubY = null;
        if (null != pubKey) {
            pubY = pubKey.getPubY();
        }
        return pubY;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardExternalPrivateKey [bitLength=").append(this.bitLength);
        builder.append(",isInternalKey=").append(this.isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(this.getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(this.getPubY()));
        builder.append(",defZ=").append(DataHelper.toHexString(this.getDefaultZ()));
        // D never appears in the text, only the digest that NumberHelper.md5 makes of it.
        builder.append(",md5D=").append(NumberHelper.md5(this.getDByBytes()));
        builder.append("]");
        return builder.toString();
    }

}
