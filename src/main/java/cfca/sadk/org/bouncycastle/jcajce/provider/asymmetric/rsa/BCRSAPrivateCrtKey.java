/*
 * Carries an RSA private key in Chinese Remainder Theorem form as a JCA RSAPrivateCrtKey, storing
 * the eight numbers read from Bouncy Castle's RSAPrivateCrtKeyParameters at construction. The
 * getters return those values. getEncoded turns them into a DER PKCS#8 PrivateKeyInfo whose
 * algorithm is rsaEncryption with NULL parameters. The class holds no other state and is not
 * final, so subclasses can extend it.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * RSA CRT私钥(BC的BCRSAPrivateCrtKey构造函数非public, 此为可继承的版本): PKCS#8 PrivateKeyInfo编码
 */
public class BCRSAPrivateCrtKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 7834723820638524718L;

    private final BigInteger modulus;

    private final BigInteger publicExponent;

    private final BigInteger privateExponent;

    private final BigInteger primeP;

    private final BigInteger primeQ;

    private final BigInteger primeExponentP;

    private final BigInteger primeExponentQ;

    private final BigInteger crtCoefficient;

    /**
     * Maps Bouncy Castle's names to the JCA ones: getExponent is the private exponent, DP and DQ
     * are d mod (p-1) and d mod (q-1), and QInv is the CRT coefficient q^-1 mod p.
     */
    public BCRSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
        this.modulus = key.getModulus();
        this.publicExponent = key.getPublicExponent();
        this.privateExponent = key.getExponent();
        this.primeP = key.getP();
        this.primeQ = key.getQ();
        this.primeExponentP = key.getDP();
        this.primeExponentQ = key.getDQ();
        this.crtCoefficient = key.getQInv();
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    @Override
    public BigInteger getPrimeP() {
        return primeP;
    }

    @Override
    public BigInteger getPrimeQ() {
        return primeQ;
    }

    @Override
    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    @Override
    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            // The inner RSAPrivateKey structure takes the values in PKCS#1 order (n, e, d, p, q,
            // dP, dQ, qInv), which is why the arguments follow that sequence.
            return new PrivateKeyInfo(algId, new org.bouncycastle.asn1.pkcs.RSAPrivateKey(modulus, publicExponent,
                    privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient))
                    .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            // An encoding failure is reported as null rather than as an exception, so callers of
            // getEncoded must check for null.
            return null;
        }
    }
}
