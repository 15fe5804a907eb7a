/*
 * Wraps an SM2 public key as a GMTPublicKey that also keeps its 68-byte ECCrefPublicKey form. The
 * key is built either from raw X and Y coordinates or by parsing device bytes. The public
 * constructor always records 256 bits and index 0. The factories instead read the bit length, X
 * and Y from offsets 0, 4 and 36, and only a positive index makes a key internal. keyData hands
 * out a copy of the stored bytes, and dumpPublicKey builds its hex text once and then reuses it.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

/**
 * 硬件卡外露SM2公钥：密钥数据为ECCrefPublicKey，<i>{ bitLength(4bytes) + X(32bytes) + Y(32bytes) }</i>
 */
public final class SM2CardPublicKey extends GMTPublicKey implements SM2CardKey {

    private static final long serialVersionUID = -4137806129725312148L;

    /**
     * When the key is parsed from a stream, this comes from the stream's prefix and can be any
     * value up to 256; modulusByteLength rounds it up to whole bytes.
     */
    private final int bitLength;

    /**
     * Positive only for keys made by buildInternalKey; 0 marks an external key.
     */
    private final int keyIndex;

    private final int keyUsage;

    private final byte[] pubKeyData;

    /**
     * Filled in by dumpPublicKey on its first call and reused on later calls.
     */
    private String pubKeyInfo;

    /**
     * Construct
     * @param pubX 公钥X
     * @param pubY 公钥Y
     */
    public SM2CardPublicKey(final byte[] pubX, final byte[] pubY) throws CryptoException {
        super(pubX, pubY);
        this.bitLength = SM2CardConstant.SM2_STRENGTH_MAXBITS;
        this.keyIndex = 0;
        this.keyUsage = 0;
        // Writes bits(4)|X|Y into a 68-byte buffer; each copy returns the number of bytes it
        // wrote, so for 32-byte coordinates the offset moves to 4, then 36, then 68.
        byte[] keyData = new byte[SM2CardConstant.SM2_PUBLICKEY_LENGTH];
        int offset = 0;
        offset += SM2CardBigIntegers.copyBitLength(this.bitLength, keyData, offset);
        offset += SM2CardBigIntegers.copyBytes("SM2#pubX", getPubXByBytes(), keyData, offset);
        offset += SM2CardBigIntegers.copyBytes("SM2#pubY", getPubYByBytes(), keyData, offset);
        this.pubKeyData = keyData;
    }

    private SM2CardPublicKey(final int keyIndex, final int keyUsage, final byte[] pubKeyData) throws CryptoException {
        // X comes from bytes 4 to 35 and Y from bytes 36 to 67; parseBytes refuses a stream
        // shorter than 68 bytes before the super constructor runs.
        super(SM2CardBigIntegers.parseBytes(pubKeyData, 4, SM2CardConstant.SM2_STRENGTH_MAXBYTES),
                SM2CardBigIntegers.parseBytes(pubKeyData, 4 + SM2CardConstant.SM2_STRENGTH_MAXBYTES, SM2CardConstant.SM2_STRENGTH_MAXBYTES));
        // The bit-length prefix is checked only after super has accepted X and Y.
        this.bitLength = SM2CardBigIntegers.parseBitLength(pubKeyData);
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        // Keeps a copy cut to 68 bytes, so a longer input array is accepted and its extra bytes
        // are ignored.
        this.pubKeyData = SM2CardBigIntegers.parseBytes(pubKeyData, 0, SM2CardConstant.SM2_PUBLICKEY_LENGTH);
    }

    /**
     * 由设备导出的公钥数据构造外部公钥
     */
    public static SM2CardPublicKey buildExternalKey(final byte[] pubKeyData) throws CryptoException {
        return buildKey(0, 0, pubKeyData);
    }

    /**
     * 由设备导出的公钥数据构造内部公钥
     */
    public static SM2CardPublicKey buildInternalKey(final int keyIndex, final int keyUsage, final byte[] pubKeyData) throws CryptoException {
        // Index 0 marks external keys, so internal keys need a positive index; negative values are
        // refused as well.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2CardPublicKey buildInternalKey failure with keyIndex=" + keyIndex);
        }
        return buildKey(keyIndex, keyUsage, pubKeyData);
    }

    private static SM2CardPublicKey buildKey(final int keyIndex, final int keyUsage, final byte[] pubKeyData) throws CryptoException {
        try {
            return new SM2CardPublicKey(keyIndex, keyUsage, pubKeyData);
        } catch (IllegalArgumentException e) {
            throw new CryptoParameterException("SM2CardPublicKey build failure with invalid pubKeyData", e);
        }
    }

    public static String buildKeyInfo(final byte[] pubX, final byte[] pubY, final byte[] defaultZ) {
        return String.format("X|Y|Z=%s|%s|%s", //
                DataHelper.toHexString(pubX), //
                DataHelper.toHexString(pubY), //
                DataHelper.toHexString(defaultZ) //
        );
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SM2CardPublicKey [bitLength=").append(bitLength);
        builder.append(",keyIndex=").append(keyIndex);
        builder.append(",keyUsage=").append(keyUsage);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        builder.append(",defZ=").append(DataHelper.toHexString(getDefaultZ()));
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final String dumpPublicKey() {
        if (pubKeyInfo == null) {
            pubKeyInfo = buildKeyInfo(getPubX(), getPubY(), getDefaultZ());
        }
        return pubKeyInfo;
    }

    @Override
    public final boolean isInternalKey() {
        // Depends only on the index, so keys made by the public constructor or by buildExternalKey
        // are never internal.
        return keyIndex > 0;
    }

    @Override
    public final int getKeyIndex() {
        return keyIndex;
    }

    @Override
    public int getKeyUsage() {
        return keyUsage;
    }

    @Override
    public final int modulusBitsLength() {
        return bitLength;
    }

    @Override
    public final int modulusByteLength() {
        // Rounds up: 256 bits gives 32 bytes, 255 bits also gives 32, and 0 gives 0.
        return (bitLength + 7) / 8;
    }

    @Override
    public byte[] keyData() throws CryptoException {
        // Returns a clone, so callers cannot change the stored stream.
        return pubKeyData.clone();
    }
}
