/*
 * Reads a CFCA SM2 key file and recovers its private key. The constructor accepts raw DER or
 * Base64 text, checks the version and object identifiers, and keeps only the encrypted d and the
 * certificate bytes; nothing is decrypted until getPrivateKey receives a password. Decryption
 * hashes the password with SM3, uses the 32-byte output as IV and key for SM4-CBC, and then
 * compares the resulting public key with the certificate's, since a wrong key can still produce
 * padding that looks valid. Every parse or decrypt failure surfaces as PKIException.
 */
package cfca.sadk.asn1.pkcs;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Base64;

import java.security.PrivateKey;

/**
 * CFCA的SM2密钥文件(.sm2, DER或其Base64文本):
 * SEQUENCE { INTEGER 1, SEQUENCE { OID sm2Data, OID sm4, OCTET STRING 加密的d },
 * SEQUENCE { OID sm2Data, OCTET STRING 证书 } }。
 * d以SM4-CBC/PKCS7加密, 密钥与IV由口令经SM3 KDF导出: SM3(口令 || 00000001), 前16字节为IV, 后16字节为密钥。
 */
public class PKCS12_SM2 {

    private static final ASN1ObjectIdentifier SM2_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    private final byte[] encryptedD;
    private final byte[] certificate;

    public PKCS12_SM2(byte[] sm2FileBytes) throws PKIException {
        try {
            byte[] der = sm2FileBytes;
            // A DER SEQUENCE starts with tag 0x30; any other first byte means Base64 text, and all
            // whitespace including line breaks is removed before decoding. An empty array skips
            // this branch and then fails in the ASN.1 parse.
            if (der.length > 0 && der[0] != 0x30) {
                der = Base64.decode(Strings.fromByteArray(der).replaceAll("\\s", ""));
            }
            ASN1Sequence sequence = ASN1Sequence.getInstance(der);
            ASN1Sequence privateInfo = ASN1Sequence.getInstance(sequence.getObjectAt(1));
            ASN1Sequence certInfo = ASN1Sequence.getInstance(sequence.getObjectAt(2));
            ASN1ObjectIdentifier cipherOid = ASN1ObjectIdentifier.getInstance(privateInfo.getObjectAt(1));
            // The cipher OID may equal SM4 or sit beneath it (on), so sub-identifiers under SM4
            // are accepted too; a version other than exactly 1 is rejected.
            if (ASN1Integer.getInstance(sequence.getObjectAt(0)).intValueExact() != 1
                    || !SM2_DATA.equals(privateInfo.getObjectAt(0)) || !SM2_DATA.equals(certInfo.getObjectAt(0))
                    || !(SM4.equals(cipherOid) || cipherOid.on(SM4))) {
                throw new PKIException("not a SM2 file: unexpected version or object identifier");
            }
            this.encryptedD = ASN1OctetString.getInstance(privateInfo.getObjectAt(2)).getOctets();
            this.certificate = ASN1OctetString.getInstance(certInfo.getObjectAt(1)).getOctets();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("parse SM2 file failure", e);
        }
    }

    /**
     * @return 与证书公钥匹配的SM2私钥; 口令错误时抛出PKIException
     */
    public PrivateKey getPrivateKey(String password) throws PKIException {
        byte[] kdf = new byte[32];
        SM3Digest digest = new SM3Digest();
        byte[] pwd = Strings.toUTF8ByteArray(password);
        digest.update(pwd, 0, pwd.length);
        // Big-endian counter 1 follows the password; a single SM3 output is already the 32 bytes
        // needed, so no further counter rounds are run.
        digest.update(new byte[] { 0, 0, 0, 1 }, 0, 4);
        digest.doFinal(kdf, 0);

        SM2PrivateKey privateKey;
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()),
                    new PKCS7Padding());
            cipher.init(false, new ParametersWithIV(new KeyParameter(kdf, 16, 16), kdf, 0, 16));
            // getOutputSize is an upper bound; doFinal strips the padding, so length ends smaller
            // and the copy trims. Example: a 32-byte d padded with a full 16-byte block gives 48
            // encrypted bytes, a 48-byte buffer and length 32.
            byte[] d = new byte[cipher.getOutputSize(encryptedD.length)];
            int length = cipher.processBytes(encryptedD, 0, encryptedD.length, d, 0);
            length += cipher.doFinal(d, length);
            privateKey = new SM2PrivateKey(Arrays.copyOf(d, length));
        } catch (Exception e) {
            // A wrong password normally shows up here as invalid padding, or as an encoding that
            // SM2PrivateKey cannot parse.
            throw new PKIException("decrypt SM2 private key failure: wrong password", e);
        }
        // Compares encodings from the derived key and the first certificate, which is the only one
        // getPublicCert builds; the certificate is parsed again on each call.
        if (!Arrays.areEqual(privateKey.getSM2PublicKey().getEncoded(), getPublicCert()[0].getPublicKey().getEncoded())) {
            throw new PKIException("decrypt SM2 private key failure: wrong password");
        }
        return privateKey;
    }

    public X509Cert[] getPublicCert() throws PKIException {
        // Builds a new X509Cert on every call, so certificate parse errors appear here and not in
        // the constructor.
        return new X509Cert[] { new X509Cert(certificate) };
    }
}
