/*
 * Builds a PKCS#7 SignerInfo for SM2 whose encryptedDigest octet string carries the DER encoding
 * of SEQUENCE { r, s }. The constructor encodes the pair once and hands everything else to Bouncy
 * Castle's SignerInfo, which also supplies the ASN.1 form.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * SM2签名者信息: encryptedDigest为DER编码的SEQUENCE{r, s}
 */
public class SM2SignerInfo extends ASN1Object {

    private final SignerInfo signerInfo;

    public SM2SignerInfo(ASN1Integer version, IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier digestAlgorithm, ASN1Set authenticatedAttributes,
            AlgorithmIdentifier digestEncryptionAlgorithm, ASN1Integer r, ASN1Integer s,
            ASN1Set unauthenticatedAttributes) throws PKIException {
        DEROctetString encryptedDigest;
        try {
            // DEROctetString's constructor DER-encodes the sequence, and any encoding exception it
            // raises is turned into PKIException.
            encryptedDigest = new DEROctetString(new DERSequence(new ASN1Encodable[] { r, s }));
        } catch (Exception e) {
            throw new PKIException("SM2SignerInfo encode signature failure", e);
        }
        this.signerInfo = new SignerInfo(version, issuerAndSerialNumber, digestAlgorithm, authenticatedAttributes,
                digestEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Returns the wrapped SignerInfo's structure, so encoding this object gives exactly that
        // SignerInfo.
        return signerInfo.toASN1Primitive();
    }
}
