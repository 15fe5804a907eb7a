/*
 * Assembles a detached PKCS#7 SignedData from a signature value and the signer's certificate,
 * leaving the algorithm-specific parts to subclasses. packageSignedData asks the subclass for the
 * digest algorithm identifier, the content type, the signer info and the outer content type. Any
 * of these abstract methods may stop the build with PKIException.
 */
package cfca.sadk.signature;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * PKCS7签名数据(SignedData)包装: 子类给出算法与内容类型标识及签名者信息
 */
abstract class AbstractPKCS7Package {

    /**
     * Version 1 for the SignerInfo structures that subclasses build, matching the
     * issuer-and-serial-number signer identifier.
     */
    protected final ASN1Integer signInfoVersion = new ASN1Integer(1);

    public abstract ASN1Object getSignerInfo(byte[] signature, IssuerAndSerialNumber issuerAndSn,
            Mechanism mechanism) throws PKIException;

    public abstract AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism) throws PKIException;

    public abstract ASN1ObjectIdentifier getContentIdentifier() throws PKIException;

    public abstract ASN1ObjectIdentifier getSignDataIdentifier() throws PKIException;

    /**
     * 不带原文的签名数据: ContentInfo(SignedData{摘要算法, 内容类型, 签名证书, 签名者信息})
     *
     * @param mechanism 签名算法
     * @param signature 签名值
     * @param signCert 签名证书
     * @return ContentInfo
     */
    public ContentInfo packageSignedData(Mechanism mechanism, byte[] signature, Certificate signCert)
            throws PKIException {
        // The signer is identified by the certificate's issuer name and serial number, which
        // therefore match the certificate placed in the set below.
        IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(signCert.getIssuer(),
                signCert.getSerialNumber().getValue());
        // A ContentInfo with null content makes the signature detached. The certificate set holds
        // only the signing certificate, and the CRL field is null.
        SignedData signedData = new SignedData(new ASN1Integer(1), new DERSet(getDigestAlgIdentifier(mechanism)),
                new ContentInfo(getContentIdentifier(), null), new DERSet(signCert), null,
                new DERSet(getSignerInfo(signature, issuerAndSn, mechanism)));
        return new ContentInfo(getSignDataIdentifier(), signedData);
    }
}
