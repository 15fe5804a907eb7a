/*
 * Wraps a Bouncy Castle EC public key as a card-side key that reports its algorithm as ECC and
 * keeps its curve id and bit length. It also works out the point's X and Y coordinates ahead of
 * time as fixed-length byte arrays, plus a hash of the two. Each constructor normalizes the point
 * before taking the coordinates and sets keyIndex and keyUsage to zero, so isInternalKey is false
 * for every instance built here. Getters hand out copies of the coordinate arrays, and
 * dumpPublicKey formats them once and caches the text.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.util.Args;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTBigIntegerUtil;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 硬件卡外露公钥
 */
public final class ECCCardPublicKey extends BCECPublicKey implements ECCCardKey {

    private static final long serialVersionUID = 6831417098775453771L;

    /**
     * The curve identifier is either given by the caller or worked out from the key's parameters
     * by ECCCardCurveHelper.getCurveId.
     */
    private final int curveId;

    private final int bitLength;

    private final int keyIndex;

    private final int keyUsage;

    /**
     * Holds the affine X coordinate as unsigned bytes, sized by modulusByteLength; it is assigned
     * only in the constructors.
     */
    private byte[] bPubX;

    private byte[] bPubY;

    /**
     * Holds the hash of X followed by Y, computed by NumberHelper.md5; it is shown by toString and
     * dumpPublicKey.
     */
    private byte[] bPubH;

    /**
     * Cache for dumpPublicKey, which stays null until that method is first called.
     */
    private String pubKeyInfo;

    /**
     * Construct
     * @param key 公钥
     * @param curveId 算法ID
     */
    public ECCCardPublicKey(final BCECPublicKey key, final int curveId) {
        super("EC", Args.notNull(key, "ECPublicKey"));
        this.curveId = curveId;
        this.bitLength = ECCCardCurveHelper.bitLength(getParameters());
        this.keyIndex = 0;
        this.keyUsage = 0;
        // normalize converts the point to affine form, because Bouncy Castle's getAffineXCoord and
        // getAffineYCoord need a normalized point.
        ECPoint normalizeQ = getQ().normalize();
        bPubX = buildPubX(normalizeQ, curveId);
        bPubY = buildPubY(normalizeQ, curveId);
        bPubH = NumberHelper.md5(bPubX, bPubY);
    }

    /**
     * Construct
     * @param key 公钥
     */
    public ECCCardPublicKey(final BCECPublicKey key) throws CryptoException {
        super("EC", Args.notNull(key, "ECPublicKey"));
        this.curveId = ECCCardCurveHelper.getCurveId(getParameters());
        this.bitLength = ECCCardCurveHelper.bitLength(getParameters());
        this.keyIndex = 0;
        this.keyUsage = 0;
        ECPoint normalizeQ = getQ().normalize();
        bPubX = buildPubX(normalizeQ, curveId);
        bPubY = buildPubY(normalizeQ, curveId);
        bPubH = NumberHelper.md5(bPubX, bPubY);
    }

    /**
     * Construct
     * @param ecPubKeyParams 公钥参数
     * @param curveId 算法ID
     */
    public ECCCardPublicKey(final ECPublicKeyParameters ecPubKeyParams, final int curveId) {
        // Builds the parameter spec from the low-level parameters, so the curve comes from
        // ecPubKeyParams, using the Bouncy Castle provider configuration.
        super("EC", ecPubKeyParams, ECCCardCurveHelper.buildECParameterSpec(ecPubKeyParams), BouncyCastleProvider.CONFIGURATION);
        this.curveId = curveId;
        this.bitLength = ECCCardCurveHelper.bitLength(getParameters());
        this.keyIndex = 0;
        this.keyUsage = 0;
        ECPoint normalizeQ = getQ().normalize();
        bPubX = buildPubX(normalizeQ, curveId);
        bPubY = buildPubY(normalizeQ, curveId);
        bPubH = NumberHelper.md5(bPubX, bPubY);
    }

    /**
     * The coordinate is requested at modulusByteLength bytes, so on a 256-bit field X is always 32
     * bytes, even when its value has leading zero bytes.
     */
    private final byte[] buildPubX(final ECPoint Q, final int curveId) {
        int byteLength = modulusByteLength();
        return GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineXCoord().toBigInteger(), byteLength);
    }

    private final byte[] buildPubY(final ECPoint Q, final int curveId) {
        int byteLength = modulusByteLength();
        return GMTBigIntegerUtil.asUnsignedNByteArray(Q.getAffineYCoord().toBigInteger(), byteLength);
    }

    @Override
    public final String getAlgorithm() {
        // Reports ECC instead of the EC name passed to the Bouncy Castle superclass.
        return "ECC";
    }

    @Override
    public final String getFormat() {
        return "X.509";
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ECCCardPublicKey [bitLength=").append(bitLength);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",curveId=").append(curveId);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        builder.append(",pubH=").append(DataHelper.toHexString(getPubH()));
        builder.append("]");
        return builder.toString();
    }

    /**
     * Formats X, Y and the hash through ECCCardKeyHelper on the first call and returns the stored
     * string after that.
     */
    public final String dumpPublicKey() {
        if (pubKeyInfo == null) {
            pubKeyInfo = ECCCardKeyHelper.dumpPublicKey(bPubX, bPubY, bPubH);
        }
        return pubKeyInfo;
    }

    @Override
    public final byte[] getEncoded() {
        return super.getEncoded();
    }

    public final boolean isInternalKey() {
        // A card-held key has a positive index; every constructor here sets it to zero, so this
        // returns false.
        return keyIndex > 0;
    }

    public final int getKeyIndex() {
        return keyIndex;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public final int modulusBitsLength() {
        return bitLength;
    }

    public final int modulusByteLength() {
        // Rounds the field size up to whole bytes: a 256-bit field gives (256+7)/8 = 32, and a
        // 521-bit field gives 66.
        return (getParameters().getCurve().getFieldSize() + 7) / 8;
    }

    public byte[] getPubX() {
        // Returns a copy so callers cannot change the stored coordinate bytes.
        return bPubX == null ? null : bPubX.clone();
    }

    public byte[] getPubY() {
        return bPubY == null ? null : bPubY.clone();
    }

    public byte[] getPubH() {
        return bPubH == null ? null : bPubH.clone();
    }

    /**
     * Raw key material is not available from this class, so every call throws CryptoException.
     */
    public byte[] keyData() throws CryptoException {
        throw new CryptoException("do not support");
    }
}
