/*
 * Checks how PKCS7SM2PackageUtil wraps a raw 64-byte SM2 signature and a certificate into SM2
 * SignedData. The content types, SM3 digest algorithm, embedded certificate, signer identity and
 * DER-encoded r and s are read back with BouncyCastle. The process-wide sign format in
 * SM2ContextConfig decides the signer's algorithm identifier, so it is reset after each test. A
 * second test checks that a null or 63-byte signature is refused.
 */
package cfca.sadk.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.system.global.SM2ContextConfig;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

public class PKCS7SM2PackageUtilTest {

    /** openssl: SM2自签名证书, CN=SM2 Signer, 序列号0x1234 */
    private static final Certificate CERT = Certificate.getInstance(Base64.decode(
            "MIIBEzCBuQICEjQwCgYIKoEcz1UBg3UwFTETMBEGA1UEAwwKU00yIFNpZ25lcjAeFw0yNjEyMTAxNTQwMzFaFw0zNjEyMDcxNTQwMzFaMBUxEzARBgNVBAMMClNNMiBTaWduZXIwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARUPU+H1iUQJ4PlgOpFR1obbKkFV8ZPw97HvOSIkTIQq8cq3X2iqa2oqdC9nixE/AqK67Cd/xOY56wQF5oqoZxgMAoGCCqBHM9VAYN1A0kAMEYCIQDIGWlMvsT2wGz+tPVrJ86ENQMmordGx2u1dHbLlJaAXwIhAPHJjCRo6Mz2Cm4a2BjgOI/yH1aY5j1V/1QrKozGwUoe"));

    private static final Mechanism SM3_WITH_SM2 = new Mechanism("SM3withSM2");

    @After
    public void restoreSignFormat() {
        // The sign format is global state; putting back 1 keeps later tests independent of
        // whichever format the loop set last.
        SM2ContextConfig.setSignFormat(1);
    }

    @Test
    public void packagesSignerInfoAndSignedDataForEachSignFormat() throws Exception {
        // Every byte of the 64 is 0x9c, so the r half and the s half hold the same 32-byte value.
        byte[] signature = new byte[64];
        Arrays.fill(signature, (byte) 0x9c);
        // The expected encryptedDigest is the DER SEQUENCE of the two integers that
        // convertFrom64SignBytes builds from the raw 64 bytes.
        byte[] rs = ASN1SM2Signature.convertFrom64SignBytes(signature).getEncoded("DER");
        // Indexed by format minus 1: formats 1 and 2 expect sm2Encryption, format 3 expects
        // SM2_sign as the digest encryption algorithm.
        ASN1ObjectIdentifier[] algorithms = { PKCSObjectIdentifiers.sm2Encryption,
                PKCSObjectIdentifiers.sm2Encryption, PKCSObjectIdentifiers.SM2_sign };
        for (int format = 1; format <= 3; format++) {
            SM2ContextConfig.setSignFormat(format);
            // The result is encoded and parsed again, so every check runs on the DER bytes rather
            // than on the builder's objects.
            ContentInfo contentInfo = ContentInfo.getInstance(new PKCS7SM2PackageUtil()
                    .packageSignedData(SM3_WITH_SM2, signature, CERT).getEncoded("DER"));
            assertEquals(PKCSObjectIdentifiers.sm2SignedData, contentInfo.getContentType());

            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            assertEquals(PKCSObjectIdentifiers.sm3,
                    AlgorithmIdentifier.getInstance(signedData.getDigestAlgorithms().getObjectAt(0)).getAlgorithm());
            assertEquals(PKCSObjectIdentifiers.sm2Data, signedData.getContentInfo().getContentType());
            assertEquals(CERT, Certificate.getInstance(signedData.getCertificates().getObjectAt(0)));

            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            assertEquals(CERT.getIssuer(), signerInfo.getIssuerAndSerialNumber().getName());
            assertEquals(BigInteger.valueOf(0x1234),
                    signerInfo.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue());
            assertEquals(algorithms[format - 1], signerInfo.getDigestEncryptionAlgorithm().getAlgorithm());
            assertArrayEquals(rs, signerInfo.getEncryptedDigest().getOctets());
        }
    }

    @Test
    public void refusesSignatureNotOf64Bytes() throws Exception {
        IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(CERT.getIssuer(), BigInteger.ONE);
        // Both null and a 63-byte array fall short of the required 64 bytes and must give
        // PKIException.
        for (byte[] signature : new byte[][] { null, new byte[63] }) {
            try {
                new PKCS7SM2PackageUtil().getSignerInfo(signature, issuerAndSn, SM3_WITH_SM2);
                fail("expected PKIException");
            } catch (PKIException expected) {
            }
        }
    }
}
