/*
 * Stands for an SM2 private key addressed by keyIndex; the object holds no D, only the index, a
 * usage value and the public key. The constructor builds an SM2CardPublicKey from the same
 * pubKeyData. Every public-key query, as well as keyData and dumpPublicKey, is delegated to it,
 * giving null if it is absent. getEncoded writes a DER SEQUENCE of the text "SM2", keyIndex,
 * keyUsage, curveId and the X and Y coordinates as integers.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.io.IOException;
import java.security.PrivateKey;

/**
 * <p>
 * {@link SM2CardInternalPrivateKey} 说明： 基于SM2内部私钥实现。
 * </p>
 */
public final class SM2CardInternalPrivateKey implements GMTKey, SM2CardKey, PrivateKey {

    private static final long serialVersionUID = 7992913473812868517L;
    private final int bitLength;
    private final int keyIndex;
    private final int keyUsage;
    /**
     * Fixed integer written into getEncoded and toString; no other code here reads it.
     */
    private final int curveId = 0x1045;
    private final SM2CardPublicKey pubKey;

    /**
     * 内部方法，公开API访问失效。
     * 
     * @param keyIndex
     * @param keyUsage
     * @param pubKeyData
     */
    SM2CardInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        // A positive index is required. The external key type reports index 0, so 0 never names an
        // internal key.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2CardInternalPrivateKey invalid keyIndex = " + keyIndex);
        }
        // The bit length is taken from pubKeyData itself, so modulusBitsLength and
        // modulusByteLength depend on that data rather than on a constant.
        this.bitLength = SM2CardBigIntegers.parseBitLength(pubKeyData);
        this.keyIndex = keyIndex;
        this.keyUsage = keyUsage;
        this.pubKey = SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
    }

    @Override
    public boolean isInternalKey() {
        return true;
    }

    @Override
    public int getKeyIndex() {
        return this.keyIndex;
    }

    @Override
    public int getKeyUsage() {
        return this.keyUsage;
    }

    @Override
    public int modulusBitsLength() {
        return this.bitLength;
    }

    @Override
    public int modulusByteLength() {
        return this.bitLength >> 3;
    }

    @Override
    public byte[] keyData() throws CryptoException {
        // keyData of an internal key is the public key's record, since this object holds no
        // private material.
        return (this.pubKey == null ? null : this.pubKey.keyData());
    }

    @Override
    public String dumpPublicKey() {
        return (this.pubKey == null ? null : this.pubKey.dumpPublicKey());
    }

    @Override
    public byte[] getPubX() {
        return (this.pubKey == null ? null : this.pubKey.getPubX());
    }

    @Override
    public byte[] getPubY() {
        return (this.pubKey == null ? null : this.pubKey.getPubY());
    }

    @Override
    public byte[] getDefaultZ() {
        return (this.pubKey == null ? null : this.pubKey.getDefaultZ());
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public final byte[] getEncoded() {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERUTF8String("SM2"));
            // Element order is fixed: name, index, usage, curve id, X, Y. Anything decoding this
            // sequence must read the elements in that order.
            v.add(new ASN1Integer(this.keyIndex));
            v.add(new ASN1Integer(this.keyUsage));
            v.add(new ASN1Integer(this.curveId));
            v.add(new ASN1Integer(pubKey.getPubX_Int()));
            v.add(new ASN1Integer(pubKey.getPubY_Int()));
            DERSequence value = new DERSequence(v);

            return value.getEncoded();
        } catch (IOException e) {
            // getEncoded cannot declare IOException, so an encoding failure is rethrown unchecked.
            throw new RuntimeException("SM2CardInternalPrivateKey getEncoded() failed", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2CardInternalPrivateKey [bitLength=").append(this.bitLength);
        builder.append(",keyIndex=").append(this.keyIndex);
        builder.append(",keyUsage=").append(this.keyUsage);
        builder.append(",curveId=").append(this.curveId);
        builder.append(",isInternalKey=").append(this.isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(this.getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(this.getPubY()));
        builder.append(",defZ=").append(DataHelper.toHexString(this.getDefaultZ()));
        builder.append("]");
        return builder.toString();
    }

}
