/*
 * Drives RSACard through a bridge on the shared pool. It covers key generation on and off the
 * device, PKCS#1 v1.5 signing over DigestInfo, PKCS#1 encryption and DigestInfo building, each
 * checked against the JDK's RSA implementations. Key pairs come from the card, from the JDK with
 * CRT parameters, or are rebuilt without CRT parameters so that the card takes its software path.
 * One JDK pair is generated once for the class and reused by every test.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import static org.junit.Assert.*;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * RSACard on the JNISDF stand-in through CryptoBridgeImpl. CryptoLinkManager is a JVM singleton: the CryptoInfo
 * is the one CryptoBridgeSM2CardTest starts it with, so the pool is the same whichever test runs first.
 */
public class RSACardTest {

    private static RSACard card;
    private static KeyPair jdkPair;

    private final byte[] data = "RSA card message".getBytes();
    private final Mechanism sha256 = new Mechanism("SHA256");

    @BeforeClass
    public static void startCard() throws Exception {
        File sdfLib = File.createTempFile("sdf-stand-in", ".so");
        sdfLib.deleteOnExit();
        // The bridge is wrapped directly into the card under test.
        card = new RSACard(new CryptoBridgeImpl(new CryptoInfo(sdfLib.getPath(), 1000L, 2, 300L, true)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        jdkPair = generator.generateKeyPair();
    }

    @Test
    public void generateKeyPairExportableAndInternalPassTheCardChecks() throws Exception {
        // The second argument is the modulus size, which is checked on the 1024-bit pair below;
        // device-held pairs pass 0 there and give an index instead.
        KeyPair signature = card.generateKeyPair(true, 2048, 0, 2);
        KeyPair encryption = card.generateKeyPair(true, 1024, 0, 1);
        assertTrue(signature.getPublic() instanceof RSACardPublicKey);
        assertTrue(signature.getPrivate() instanceof RSACardExternalPrivateKey);
        assertEquals(1024, ((RSACardKey) encryption.getPrivate()).modulusBitsLength());

        KeyPair internal = card.generateKeyPair(false, 0, 5, 2);
        assertTrue(((RSACardKey) internal.getPublic()).isInternalKey());
        assertTrue(internal.getPrivate() instanceof RSACardInternalPrivateKey);
        // Asking again for index 5 with usage 2 returns the same public key, so the device pair is
        // reused.
        assertArrayEquals(internal.getPublic().getEncoded(), card.generateKeyPair(false, 0, 5, 2).getPublic().getEncoded());

        // 1000 bits is refused as a modulus length, and usage 1 at device index 5 is refused for
        // an internal pair.
        refused(() -> card.generateKeyPair(true, 1000, 0, 2), "invalid bitLength=1000");
        refused(() -> card.generateKeyPair(false, 0, 5, 1), "keyUsage=1");
        assertTrue(card.idleTest());
    }

    @Test
    public void signAndVerifyDigestInfoInteroperateWithJdkSha256WithRSA() throws Exception {
        // The card signs DigestInfo, the DER wrapping of the algorithm and the hash, not the bare
        // hash.
        byte[] digestInfo = card.hashDigestInfo(sha256, data);
        KeyPair exported = card.generateKeyPair(true, 2048, 0, 2);
        KeyPair internal = card.generateKeyPair(false, 0, 1, 2);
        // Same key as jdkPair but without CRT parameters, which forces the software path for
        // signing.
        KeyPair software = new KeyPair(jdkPair.getPublic(), nonCrt(jdkPair.getPrivate()));
        for (KeyPair pair : new KeyPair[] {exported, internal, jdkPair, software}) {
            byte[] signed = card.signByHash(pair.getPrivate(), digestInfo);
            assertTrue(card.verifyByHash(pair.getPublic(), digestInfo, signed));
            // jdkVerify accepts the card's signature, so the card produces standard SHA256withRSA
            // signatures; a flipped byte afterwards gives false, not an exception.
            assertTrue(jdkVerify(pair.getPublic(), signed));
            signed[7] ^= 1;
            assertFalse(card.verifyByHash(pair.getPublic(), digestInfo, signed));
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(jdkPair.getPrivate());
        signer.update(data);
        // A JDK signature over the message verifies against the card's DigestInfo, which checks
        // the reverse direction.
        assertTrue(card.verifyByHash(jdkPair.getPublic(), digestInfo, signer.sign()));
    }

    @Test
    public void encryptAndDecryptWithCardJdkAndSoftwareKeysInteroperateWithJdkPkcs1() throws Exception {
        KeyPair exported = card.generateKeyPair(true, 2048, 0, 1);
        KeyPair internal = card.generateKeyPair(false, 0, 2, 2);
        for (KeyPair pair : new KeyPair[] {exported, internal, jdkPair}) {
            // Each key kind must decrypt both its own card ciphertext and one made by the JDK's
            // PKCS#1 cipher.
            assertArrayEquals(data, card.decrypt(pair.getPrivate(), card.encrypt(pair.getPublic(), data)));
            assertArrayEquals(data, card.decrypt(pair.getPrivate(), jdkCipher(Cipher.ENCRYPT_MODE, pair.getPublic(), data)));
        }
        byte[] encrypted = card.encrypt(jdkPair.getPublic(), data);
        assertArrayEquals(data, jdkCipher(Cipher.DECRYPT_MODE, jdkPair.getPrivate(), encrypted));
        assertArrayEquals(data, card.decrypt(nonCrt(jdkPair.getPrivate()), encrypted));
        // PKCS#1 v1.5 encryption padding is random, so encrypting the same data twice gives
        // different ciphertexts.
        assertFalse(Arrays.equals(encrypted, card.encrypt(jdkPair.getPublic(), data)));
        byte[] tampered = card.encrypt(exported.getPublic(), data);
        tampered[tampered.length - 1] ^= 1;
        // After the last byte is changed, the decrypted block no longer carries valid padding, and
        // the card reports the message shown.
        refused(() -> card.decrypt(exported.getPrivate(), tampered), "invalid block type 2");
    }

    @Test
    public void hashDigestInfoAndBuildDigestInfo() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        byte[] digestInfo = card.buildDigestInfo(sha256, hash);
        // The array and stream forms of hashDigestInfo must equal the DigestInfo built from a
        // precomputed SHA-256 hash, and the digest inside it must be that hash.
        assertArrayEquals(digestInfo, card.hashDigestInfo(sha256, data));
        assertArrayEquals(digestInfo, card.hashDigestInfo(sha256, new ByteArrayInputStream(data)));
        assertArrayEquals(hash, DigestInfo.getInstance(digestInfo).getDigest());
        // RIPEMD160 maps to the object identifier 1.3.36.3.2.1; the 20 zero bytes only fill a
        // digest of the right length.
        assertEquals("1.3.36.3.2.1", DigestInfo.getInstance(card.buildDigestInfo(new Mechanism("RIPEMD160"), new byte[20]))
                .getAlgorithmId().getAlgorithm().getId());
        // SHA3-256 is refused by both methods: buildDigestInfo reports an invalid mechanism, and
        // hashDigestInfo fails with its own message.
        refused(() -> card.buildDigestInfo(new Mechanism("SHA3-256"), hash), "invalid digest mechanism");
        refused(() -> card.hashDigestInfo(new Mechanism("SHA3-256"), data), "hashDigestInfo failure");
    }

    /**
     * The message is written out in full because this static helper cannot read the instance field
     * data, so the two must stay equal.
     */
    private static boolean jdkVerify(PublicKey publicKey, byte[] signed) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update("RSA card message".getBytes());
        return verifier.verify(signed);
    }

    /**
     * Encrypts or decrypts with the JDK's PKCS#1 v1.5 RSA cipher, the reference for the card's
     * interoperability checks.
     */
    private static byte[] jdkCipher(int mode, java.security.Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    /** a private key the card can't take (no CRT parameters): the software path */
    private static PrivateKey nonCrt(PrivateKey privateKey) throws Exception {
        // The cast requires a CRT key, such as those from the JDK generator, and only the modulus
        // and private exponent are kept.
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
    }

    /**
     * Asserts a CryptoException whose message contains the fragment, and shows the real message on
     * a mismatch.
     */
    private static void refused(org.junit.function.ThrowingRunnable call, String message) {
        CryptoException e = assertThrows(CryptoException.class, call);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
}
