/*
 * Holds an SM2 private scalar d together with its public key. It can be built from raw numbers,
 * from Bouncy Castle parameters, from a scalar of up to 32 bytes, or from a SEC1 or PKCS#8
 * encoding. When the input carries no public point, derivePublicKey computes d·G on the shared
 * SM2_DOMAIN curve. The GMTKey methods forward to the held GMTPublicKey, and getEncoded writes
 * PKCS#8 with the public point embedded in the SEC1 structure.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2私钥d, 及其对应的公钥
 */
public class GMTPrivateKey implements GMTKey, PrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;

    private final GMTPublicKey pubKey;

    /**
     * Both coordinates are padded to 32 bytes before GMTPublicKey validates the point; a
     * coordinate needing more than 32 bytes throws here.
     */
    public GMTPrivateKey(BigInteger d, BigInteger x, BigInteger y) {
        this.d = d;
        this.pubKey = new GMTPublicKey(BigIntegers.asUnsignedByteArray(32, x), BigIntegers.asUnsignedByteArray(32, y));
    }

    /**
     * All three arrays are read as unsigned big-endian, and x and y go through GMTPublicKey's
     * point validation.
     */
    public GMTPrivateKey(byte[] d, byte[] x, byte[] y) {
        this.d = new BigInteger(1, d);
        this.pubKey = new GMTPublicKey(x, y);
    }

    /**
     * @param encoding PKCS#8编码, SEC1 ECPrivateKey编码, 或32字节的d
     */
    public GMTPrivateKey(byte[] encoding) {
        // Input of up to 32 bytes is taken as a raw unsigned d, so a 31-byte input is a d with one
        // implied leading zero byte; longer input must be DER.
        if (encoding.length <= 32) {
            this.d = new BigInteger(1, encoding);
            this.pubKey = derivePublicKey(d);
            return;
        }
        ASN1Sequence asn1 = ASN1Sequence.getInstance(encoding);
        ECPrivateKey ecPrivateKey;
        // PKCS#8 is tried first. Any failure there, whether from a wrong outer structure or an
        // inner key that cannot be parsed, falls back to reading the same sequence as a bare SEC1
        // ECPrivateKey.
        try {
            ecPrivateKey = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(asn1).parsePrivateKey());
        } catch (Exception notPKCS8) {
            ecPrivateKey = ECPrivateKey.getInstance(asn1);
        }
        this.d = ecPrivateKey.getKey();
        DERBitString pub = (DERBitString) ecPrivateKey.getPublicKey();
        // The optional SEC1 public key field is used when it is present; otherwise the point is
        // recomputed from d.
        this.pubKey = pub == null ? derivePublicKey(d) : new GMTPublicKey(pub.getOctets());
    }

    public GMTPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters, ECPublicKeyParameters ecPublicKeyParameters) {
        this.d = ecPrivateKeyParameters.getD();
        this.pubKey = new GMTPublicKey(ecPublicKeyParameters.getQ().getEncoded(false));
    }

    public GMTPrivateKey(ECPrivateKeyParameters ecPrivateKeyParameters) {
        this.d = ecPrivateKeyParameters.getD();
        this.pubKey = derivePublicKey(d);
    }

    /**
     * Multiplies the curve generator by d with a fixed-base comb and normalizes the result to
     * affine coordinates. It then passes the 65-byte uncompressed form to GMTPublicKey, which
     * validates it.
     */
    private static GMTPublicKey derivePublicKey(BigInteger d) {
        return new GMTPublicKey(new FixedPointCombMultiplier().multiply(GMTPublicKey.SM2_DOMAIN.getG(), d)
                .normalize().getEncoded(false));
    }

    public GMTPublicKey getSM2PublicKey() {
        return pubKey;
    }

    public BigInteger getDByInt() {
        return d;
    }

    public byte[] getDByBytes() {
        // Always 32 bytes, left-padded with zeros when d is shorter.
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    @Override
    public byte[] getPubX() {
        return pubKey.getPubX();
    }

    @Override
    public byte[] getPubY() {
        return pubKey.getPubY();
    }

    @Override
    public byte[] getDefaultZ() {
        return pubKey.getDefaultZ();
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
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // 256 is the order bit length, which makes ECPrivateKey pad d to 32 bytes. The curve
            // is named only in the outer AlgorithmIdentifier, so the inner parameters field is
            // null.
            ECPrivateKey ecPrivateKey = new ECPrivateKey(256, d, new DERBitString(pubKey.getQ().getEncoded(false)), null);
            return new PrivateKeyInfo(algId, ecPrivateKey).getEncoded("DER");
        } catch (Exception e) {
            // Unlike the RSA key classes, a failure here throws IllegalStateException instead of
            // returning null.
            throw new IllegalStateException("SM2PrivateKey encoding failure", e);
        }
    }
}
