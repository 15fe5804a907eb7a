/*
 * Tests SM2Toolkit against BouncyCastle and against files built here. It signs and verifies over
 * data and over hashes, and checks that the SM2 ciphertext is C1C3C2 with C1 lacking the 0x04
 * prefix. It rebuilds keys from Base64 encodings and from PEM resources, and loads key pairs from
 * a .sm2 structure made by buildSM2File. Finally, it checks which bad arguments give
 * IllegalArgumentException, PKIException or a false result. Resource paths are relative to the
 * working directory, so the tests run from the project root.
 */
package cfca.sadk.cgb.toolkit;

import static org.junit.Assert.*;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.Test;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SM2ToolkitTest {

    /**
     * The provider is passed directly to getInstance calls rather than being registered with
     * Security.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final SM2Toolkit toolkit = new SM2Toolkit();
    private final byte[] data = "SM2 toolkit message".getBytes();

    static String resource(String name) {
        return new File("src/test/resources/certs", name).getPath();
    }

    /**
     * Returns the DER bytes decoded from the file's first PEM block.
     */
    static byte[] pemContent(String name) throws Exception {
        try (PemReader reader = new PemReader(new FileReader(resource(name)))) {
            return reader.readPemObject().getContent();
        }
    }

    @Test
    public void signVerifyEncryptDecryptInteroperateWithBouncyCastle() throws Exception {
        KeyPair keyPair = toolkit.SM2GenerateKeyPair();
        byte[] signature = toolkit.SM2Sign(keyPair.getPrivate(), data);
        assertTrue(toolkit.SM2Verify(keyPair.getPublic(), data, signature));
        // The same signature over a different message must not verify.
        assertFalse(toolkit.SM2Verify(keyPair.getPublic(), "other".getBytes(), signature));

        // BouncyCastle's SM3withSM2 (default user ID) accepts the signature: same Z, same DER form
        Signature bcVerifier = Signature.getInstance("SM3withSM2", BC);
        // The public key is rebuilt through BouncyCastle's KeyFactory from its X.509 encoding, so
        // BouncyCastle's own key type does the checking.
        bcVerifier.initVerify(KeyFactory.getInstance("EC", BC)
                .generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded())));
        bcVerifier.update(data);
        assertTrue(bcVerifier.verify(signature));

        byte[] cipher = toolkit.SM2EncryptData(keyPair.getPublic(), data);
        // 96 bytes is the 64-byte X||Y of C1 plus the 32-byte SM3 value C3. For the 19-byte
        // message, that gives 115 bytes.
        assertEquals(96 + data.length, cipher.length); // C1(X||Y, no 0x04) C3 C2
        assertArrayEquals(data, toolkit.SM2DecryptData(keyPair.getPrivate(), cipher));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, (ECPrivateKeyParameters) org.bouncycastle.crypto.util.PrivateKeyFactory
                .createKey(keyPair.getPrivate().getEncoded()));
        // BouncyCastle's SM2Engine expects the 0x04 point prefix on C1. Prepending it turns the
        // toolkit's output into that engine's input.
        byte[] withPrefix = Arrays.prepend(cipher, (byte) 4);
        assertArrayEquals(data, engine.processBlock(withPrefix, 0, withPrefix.length));
    }

    @Test
    public void signHashAndVerifyHashMatchDataSignatures() throws Exception {
        KeyPair keyPair = toolkit.SM2GenerateKeyPair();
        // The hash is computed with the public key. That is why SM2Verify over the raw data also
        // accepts the signature made from it.
        byte[] hash = SM3Toolkit.SM3HashData(keyPair.getPublic(), data);
        byte[] signature = toolkit.SM2SignHash(keyPair.getPrivate(), hash);
        assertTrue(toolkit.SM2VerifyHash(keyPair.getPublic(), hash, signature));
        assertTrue(toolkit.SM2Verify(keyPair.getPublic(), data, signature));
        // A 31-byte hash or a 63-byte signature yields false rather than an exception. By
        // contrast, SM2SignHash with a 20-byte hash throws.
        assertFalse(toolkit.SM2VerifyHash(keyPair.getPublic(), new byte[31], signature));
        assertFalse(toolkit.SM2VerifyHash(keyPair.getPublic(), hash, new byte[63]));
        // Flipping one bit of the hash must break verification.
        hash[0] ^= 1;
        assertFalse(toolkit.SM2VerifyHash(keyPair.getPublic(), hash, signature));
    }

    @Test
    public void keysRoundTripThroughTheirBase64Encodings() throws Exception {
        KeyPair keyPair = toolkit.SM2GenerateKeyPair();
        PublicKey publicKey = toolkit.SM2BuildPublicKey(Base64.toBase64String(keyPair.getPublic().getEncoded()));
        PrivateKey privateKey = toolkit.SM2BuildPrivateKey(Base64.toBase64String(keyPair.getPrivate().getEncoded()));
        // The rebuilt public key must re-encode to exactly the same bytes.
        assertArrayEquals(keyPair.getPublic().getEncoded(), publicKey.getEncoded());
        assertTrue(toolkit.SM2Verify(keyPair.getPublic(), data, toolkit.SM2Sign(privateKey, data)));

        // an OpenSSL PKCS#8 key and its certificate's public key make a working pair
        PrivateKey userKey = toolkit.SM2BuildPrivateKey(Base64.toBase64String(pemContent("sm2-user.key")));
        PublicKey certKey = new X509Cert(pemContent("sm2-user.pem")).getPublicKey();
        // A signature from the PEM private key verifies under the certificate's public key, which
        // shows the two belong together.
        assertTrue(toolkit.SM2Verify(certKey, data, toolkit.SM2Sign(userKey, data)));
        try {
            // Three arbitrary bytes are no public key and must raise PKIException.
            toolkit.SM2BuildPublicKey(Base64.toBase64String(new byte[] { 1, 2, 3 }));
            fail("not a public key");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void keyPairFromSM2FileAndTextNeedsItsPassword() throws Exception {
        byte[] sm2File = buildSM2File(pemContent("sm2-user.key"), pemContent("sm2-user.pem"), "123abc");
        File file = File.createTempFile("user", ".sm2");
        file.deleteOnExit();
        Files.write(file.toPath(), sm2File);

        KeyPair fromFile = toolkit.SM2BuildKeyPairByFile(file.getPath(), "123abc");
        KeyPair fromText = toolkit.SM2BuildKeyPairByText(Base64.toBase64String(sm2File), "123abc");
        assertTrue(toolkit.SM2Verify(fromFile.getPublic(), data, toolkit.SM2Sign(fromText.getPrivate(), data)));
        // The public key in the .sm2 structure is the certificate's, so it must equal the
        // certificate key byte for byte.
        assertArrayEquals(new X509Cert(pemContent("sm2-user.pem")).getPublicKey().getEncoded(),
                fromText.getPublic().getEncoded());
        try {
            toolkit.SM2BuildKeyPairByFile(file.getPath(), "wrong password");
            fail("wrong password");
        } catch (PKIException expected) {
        }
        try {
            toolkit.SM2BuildKeyPairByFile(file.getPath() + ".missing", "123abc");
            fail("missing file");
        } catch (PKIException expected) {
        }
    }

    /** The CFCA .sm2 layout, written here with JCE's SM3 KDF and SM4-CBC, independently of PKCS12_SM2. */
    private static byte[] buildSM2File(byte[] pkcs8, byte[] certificate, String password) throws Exception {
        // The private scalar d is taken from the PKCS#8 wrapper through its SEC1 ECPrivateKey.
        BigInteger d = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey()).getKey();
        SM3Digest sm3 = new SM3Digest();
        // The derived value is SM3 over the password bytes followed by the counter 00000001,
        // giving 32 bytes. The first 16 bytes become the IV and the last 16 the SM4 key.
        byte[] kdf = new byte[32];
        sm3.update(password.getBytes(), 0, password.length());
        sm3.update(new byte[] { 0, 0, 0, 1 }, 0, 4);
        sm3.doFinal(kdf, 0);
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kdf, 16, 16, "SM4"), new IvParameterSpec(kdf, 0, 16));
        // d is written as 32 unsigned big-endian bytes. PKCS7 then adds a full 16-byte block, so
        // encryptedD is 48 bytes.
        byte[] encryptedD = sm4.doFinal(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, d));
        ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
        // The layout is SEQUENCE of INTEGER 1; SEQUENCE of sm2Data, an OID and the encrypted key;
        // and SEQUENCE of sm2Data and the certificate, all DER-encoded.
        return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new ASN1Integer(1),
                new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { sm2Data,
                        new ASN1ObjectIdentifier("1.2.156.10197.1.104"), new DEROctetString(encryptedD) }),
                new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { sm2Data,
                        new DEROctetString(certificate) }) }).getEncoded("DER");
    }

    @Test
    public void argumentChecks() throws Exception {
        KeyPair sm2 = toolkit.SM2GenerateKeyPair();
        java.security.KeyPairGenerator rsaGenerator = java.security.KeyPairGenerator.getInstance("RSA");
        rsaGenerator.initialize(1024);
        // RSA keys serve as keys of the wrong type.
        KeyPair rsa = rsaGenerator.generateKeyPair();
        Runnable[] calls = {
            () -> call(() -> toolkit.SM2Sign(rsa.getPrivate(), data)),
            () -> call(() -> toolkit.SM2Sign(sm2.getPrivate(), null)),
            () -> call(() -> toolkit.SM2Verify(rsa.getPublic(), data, new byte[64])),
            () -> call(() -> toolkit.SM2EncryptData(null, data)),
            () -> call(() -> toolkit.SM2DecryptData(rsa.getPrivate(), data)),
            () -> call(() -> toolkit.SM2SignHash(sm2.getPrivate(), new byte[20])),
            () -> call(() -> toolkit.SM2BuildKeyPairByText(null, "pwd")),
            () -> call(() -> toolkit.SM2BuildPublicKey(null)),
        };
        // Every entry must throw IllegalArgumentException. call wraps checked exceptions in
        // AssertionError, which escapes this catch and fails the test.
        for (Runnable call : calls) {
            try {
                call.run();
                fail("argument accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // A wrongly sized signature only fails verification, while 100 zero bytes given as
        // ciphertext raise PKIException.
        assertFalse(toolkit.SM2Verify(sm2.getPublic(), data, new byte[63]));
        try {
            toolkit.SM2DecryptData(sm2.getPrivate(), new byte[100]);
            fail("not a ciphertext");
        } catch (PKIException expected) {
        }
    }

    interface Call {
        Object run() throws Exception;
    }

    /**
     * Runtime exceptions pass through unchanged so IllegalArgumentException reaches the caller's
     * catch, and checked ones become an AssertionError.
     */
    private static void call(Call call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
