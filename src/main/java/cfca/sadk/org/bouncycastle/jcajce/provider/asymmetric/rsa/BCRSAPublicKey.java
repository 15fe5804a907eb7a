/*
 * Carries an RSA public key, the modulus and public exponent taken from Bouncy Castle's
 * RSAKeyParameters, as a JCA RSAPublicKey. getEncoded wraps the PKCS#1 RSAPublicKey structure in a
 * DER X.509 SubjectPublicKeyInfo tagged rsaEncryption with NULL parameters.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA公钥(BC的BCRSAPublicKey构造函数非public, 此为可继承的版本): X.509 SubjectPublicKeyInfo编码
 */
public class BCRSAPublicKey implements RSAPublicKey {

    private static final long serialVersionUID = 2675817738516720772L;

    private final BigInteger modulus;

    private final BigInteger publicExponent;

    public BCRSAPublicKey(RSAKeyParameters key) {
        this.modulus = key.getModulus();
        // getExponent returns whichever exponent the parameter object carries, so this field is
        // the public exponent only when public-key parameters are passed in.
        this.publicExponent = key.getExponent();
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
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            return new SubjectPublicKeyInfo(algId,
                    new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            // As with the private key class, an IOException yields null instead of an exception.
            return null;
        }
    }
}
