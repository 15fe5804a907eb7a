/*
 * Represents an SM2 public point on the sm2p256v1 curve, kept as two 32-byte big-endian
 * coordinates. Every constructor goes through the private ECPoint constructor, which validates the
 * point before storing it, so a built key holds a valid point. The static SM2_DOMAIN is shared
 * with the private-key and generator classes. calcZ hashes the domain parameters and the
 * coordinates into the Z value, and getEncoded writes an X.509 SubjectPublicKeyInfo.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * SM2公钥(sm2p256v1曲线上的点Q)
 */
public class GMTPublicKey implements GMTKey, PublicKey {

    private static final long serialVersionUID = 1L;

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    /**
     * sm2p256v1曲线参数
     */
    public static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE);

    /**
     * getBytes uses the platform default charset; this ASCII-only string gives the same 16 bytes
     * under any ASCII-compatible default.
     */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /**
     * Both arrays are exactly 32 bytes long, which calcZ relies on when it hashes 32 bytes from
     * each.
     */
    private final byte[] pubX;
    private final byte[] pubY;

    /**
     * @param encoding X.509 SubjectPublicKeyInfo, 04||X||Y(65字节) 或 X||Y(64字节)
     */
    public GMTPublicKey(byte[] encoding) {
        this(decodePoint(encoding));
    }

    public GMTPublicKey(byte[] x, byte[] y) {
        this(SM2_DOMAIN.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)));
    }

    private GMTPublicKey(ECPoint q) {
        // validatePublicPoint throws for an invalid point and returns a normalized one, so the
        // affine coordinates read below are defined.
        ECPoint point = SM2_DOMAIN.validatePublicPoint(q);
        this.pubX = BigIntegers.asUnsignedByteArray(32, point.getAffineXCoord().toBigInteger());
        this.pubY = BigIntegers.asUnsignedByteArray(32, point.getAffineYCoord().toBigInteger());
    }

    private static ECPoint decodePoint(byte[] encoding) {
        byte[] point = encoding;
        // A 64-byte input is X||Y without a prefix, so 0x04 is prepended to make the standard
        // uncompressed form. A 65-byte input goes straight to the decoder, and any other length is
        // parsed as a DER SubjectPublicKeyInfo whose bit string holds the point.
        if (encoding.length == 64) {
            point = Arrays.prepend(encoding, (byte) 0x04);
        } else if (encoding.length != 65) {
            point = SubjectPublicKeyInfo.getInstance(encoding).getPublicKeyData().getBytes();
        }
        return SM2_DOMAIN.getCurve().decodePoint(point);
    }

    public ECPoint getQ() {
        // Rebuilds the point from the stored coordinates on each call instead of caching it.
        return SM2_DOMAIN.getCurve().createPoint(getPubX_Int(), getPubY_Int());
    }

    @Override
    public byte[] getPubX() {
        return getPubXByBytes();
    }

    @Override
    public byte[] getPubY() {
        return getPubYByBytes();
    }

    public byte[] getPubXByBytes() {
        // Returns copies so that callers cannot alter the key's stored coordinates.
        return pubX.clone();
    }

    public byte[] getPubYByBytes() {
        return pubY.clone();
    }

    public BigInteger getPubX_Int() {
        return new BigInteger(1, pubX);
    }

    public BigInteger getPubY_Int() {
        return new BigInteger(1, pubY);
    }

    @Override
    public byte[] getDefaultZ() {
        return calcZ(DEFAULT_USER_ID);
    }

    /**
     * Z = SM3(ENTL || userId || a || b || xG || yG || xA || yA)
     */
    public byte[] calcZ(byte[] userId) {
        SM3Digest digest = new SM3Digest();
        // ENTL is the user ID length in bits, written as two big-endian bytes: the default 16-byte
        // ID gives 128, hashed as 0x00 0x80. Only the low 16 bits are kept, so the value wraps for
        // IDs longer than 8191 bytes.
        int entl = userId.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(userId, 0, userId.length);
        // The curve coefficients a and b and the generator coordinates are each hashed as 32-byte
        // values in the order Z requires, followed by the key's own coordinates.
        update32(digest, SM2_DOMAIN.getCurve().getA().toBigInteger());
        update32(digest, SM2_DOMAIN.getCurve().getB().toBigInteger());
        update32(digest, SM2_DOMAIN.getG().getAffineXCoord().toBigInteger());
        update32(digest, SM2_DOMAIN.getG().getAffineYCoord().toBigInteger());
        digest.update(pubX, 0, 32);
        digest.update(pubY, 0, 32);
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        return z;
    }

    private static void update32(SM3Digest digest, BigInteger value) {
        // The fixed 32-byte width keeps values that have leading zero bytes at the same length in
        // the hash input.
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        digest.update(bytes, 0, 32);
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // The point is written uncompressed inside a bit string, with the named curve OID as
            // the algorithm parameters.
            return new SubjectPublicKeyInfo(algId, getQ().getEncoded(false)).getEncoded("DER");
        } catch (IOException e) {
            throw new IllegalStateException("SM2PublicKey encoding failure", e);
        }
    }
}
