/*
 * Parses an X.509 certificate from DER, PEM or bare Base64 and exposes its names, dates, serial
 * number, key identifiers and public key. getPublicKey returns an SM2 key for id_ecPublicKey with
 * the sm2p256v1 curve and otherwise asks the JCA RSA KeyFactory. verify checks the certificate's
 * signature with the issuer's key: it computes SM3withSM2 itself and leaves every other algorithm
 * to java.security.Signature. toDER is package-visible and is also used by X509CRLFile.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

/**
 * X.509证书(SM2或RSA)
 */
public class X509Cert {

    private final Certificate certificate;

    public X509Cert(InputStream in) throws PKIException {
        // The stream is read to its end before parsing, and read errors become PKIException.
        this(readAll(in));
    }

    public X509Cert(byte[] encoding) throws PKIException {
        try {
            this.certificate = Certificate.getInstance(toDER(encoding));
        } catch (Exception e) {
            throw new PKIException("parse certificate failure", e);
        }
    }

    private static byte[] readAll(InputStream in) throws PKIException {
        try {
            return Streams.readAll(in);
        } catch (Exception e) {
            throw new PKIException("read certificate failure", e);
        }
    }

    /**
     * @return DER编码; data为PEM或Base64文本时先解码
     */
    static byte[] toDER(byte[] data) {
        // A leading 0x30 byte is the DER SEQUENCE tag, so such data is used unchanged. Anything
        // else, including an empty array, is treated as text.
        if (data.length > 0 && data[0] == 0x30) {
            return data;
        }
        // Removes armor lines such as "-----BEGIN CERTIFICATE-----" and then every whitespace
        // character, leaving the bare Base64 body to decode.
        String text = Strings.fromByteArray(data).replaceAll("-----[^-]+-----", "");
        return Base64.decode(text.replaceAll("\\s", ""));
    }

    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo keyInfo = certificate.getSubjectPublicKeyInfo();
        try {
            // Both the algorithm OID and the curve parameter must match. Any other EC curve falls
            // through to the RSA KeyFactory, which rejects it, and the call ends in PKIException.
            if (X9ObjectIdentifiers.id_ecPublicKey.equals(keyInfo.getAlgorithm().getAlgorithm())
                    && GMObjectIdentifiers.sm2p256v1.equals(keyInfo.getAlgorithm().getParameters())) {
                return new SM2PublicKey(keyInfo.getEncoded("DER"));
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyInfo.getEncoded("DER")));
        } catch (Exception e) {
            throw new PKIException("build certificate public key failure", e);
        }
    }

    public String getSubject() {
        return certificate.getSubject().toString();
    }

    public String getIssuer() {
        return certificate.getIssuer().toString();
    }

    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        // Returns null when the certificate has no extensions block.
        return extensions == null ? null : SubjectKeyIdentifier.fromExtensions(extensions);
    }

    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        Extensions extensions = certificate.getTBSCertificate().getExtensions();
        return extensions == null ? null : AuthorityKeyIdentifier.fromExtensions(extensions);
    }

    public Date getNotBefore() {
        return certificate.getStartDate().getDate();
    }

    public Date getNotAfter() {
        return certificate.getEndDate().getDate();
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber().getValue();
    }

    /**
     * 用颁发者公钥验证证书签名: SM3withSM2(默认用户ID)或JCE支持的RSA签名算法
     */
    public boolean verify(PublicKey issuerKey) throws PKIException {
        try {
            byte[] tbs = certificate.getTBSCertificate().getEncoded("DER");
            byte[] signature = certificate.getSignature().getOctets();
            String algorithm = certificate.getSignatureAlgorithm().getAlgorithm().getId();
            // The algorithm is compared as a dotted OID string.
            if (GMObjectIdentifiers.sm2sign_with_sm3.getId().equals(algorithm)) {
                // An SM2 certificate needs a GMTPublicKey as the issuer key; any other key type
                // fails the cast and becomes PKIException.
                GMTPublicKey sm2Key = (GMTPublicKey) issuerKey;
                SM3Digest digest = new SM3Digest();
                // SM3withSM2 hashes Z || TBSCertificate, with Z computed from the fixed default
                // user ID, giving the 32-byte value passed to BCSoftSM2.verify.
                byte[] z = sm2Key.getDefaultZ();
                byte[] hash = new byte[32];
                digest.update(z, 0, z.length);
                digest.update(tbs, 0, tbs.length);
                digest.doFinal(hash, 0);
                return BCSoftSM2.verify(hash, signature, sm2Key.getQ());
            }
            // For algorithms other than SM2, the dotted OID is used as the algorithm name, so a
            // provider must register that OID as an alias; otherwise getInstance throws and the
            // result is PKIException.
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(issuerKey);
            verifier.update(tbs);
            return verifier.verify(signature);
        } catch (Exception e) {
            throw new PKIException("verify certificate signature failure", e);
        }
    }
}
