/*
 * Runs C200RSACard through its SDF session. One card is opened on the path of an empty temporary
 * file before all tests and closed after them, so every test shares it. Keys come from three
 * sources: exportable pairs the card generates, internal pairs named by index, and JDK-generated
 * keys. Each is checked against the JDK's SHA256withRSA and RSA/ECB/PKCS1Padding through
 * assertInteroperates.
 */
package cfca.sadk.lib.crypto.card.c200r;

import static org.junit.Assert.*;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class C200RSACardTest {

    private static final byte[] DATA = "C200RSACard on the SDF stand-in".getBytes();

    private static File sdfLib;
    private static C200RSACard card;

    @BeforeClass
    public static void initCard() throws Exception {
        sdfLib = File.createTempFile("libsdf", ".so");
        sdfLib.deleteOnExit();
        card = new C200RSACard();
        card.initLib(new C200RSACardInfo(sdfLib.getPath(), 1, 8));
    }

    @AfterClass
    public static void unInitCard() {
        card.unInitLib(null);
    }

    /**
     * Gives the input that signByHash and verifyByHash take: the fixed hex header followed by the
     * 32-byte SHA-256 of DATA, so a card signature over it can equal the JDK's SHA256withRSA
     * signature of DATA.
     */
    private static byte[] digestInfo() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        return Arrays.concatenate(Hex.decode("3031300d060960864801650304020105000420"), hash);
    }

    private static byte[] jdkSign(PrivateKey privateKey) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey);
        signer.update(DATA);
        return signer.sign();
    }

    private static byte[] jdkCipher(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /**
     * card signature checked by the JDK and by the card; JDK and card ciphertexts decrypted by the card;
     * with jdkPrivateKey (a software copy of the private key) also the other way round
     */
    private static void assertInteroperates(KeyPair keyPair, PrivateKey jdkPrivateKey) throws Exception {
        byte[] digestInfo = digestInfo();
        byte[] signature = card.signByHash(keyPair.getPrivate(), digestInfo);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
        assertTrue(card.verifyByHash(keyPair.getPublic(), digestInfo, signature));
        byte[] tampered = signature.clone();
        // One flipped bit in the middle of the signature must make the card's verify fail.
        tampered[tampered.length / 2] ^= 0x01;
        assertFalse(card.verifyByHash(keyPair.getPublic(), digestInfo, tampered));
        byte[] otherHash = digestInfo.clone();
        // The last byte belongs to the hash, not the header, so this checks that the card compares
        // the hash itself.
        otherHash[otherHash.length - 1] ^= 0x01;
        assertFalse(card.verifyByHash(keyPair.getPublic(), otherHash, signature));

        byte[] encrypted = card.encrypt(keyPair.getPublic(), DATA);
        // PKCS#1 v1.5 encryption pads with random bytes, so two encryptions of the same data must
        // differ.
        assertFalse(java.util.Arrays.equals(encrypted, card.encrypt(keyPair.getPublic(), DATA)));
        assertArrayEquals(DATA, card.decrypt(keyPair.getPrivate(), encrypted));
        assertArrayEquals(DATA, card.decrypt(keyPair.getPrivate(),
                jdkCipher(Cipher.ENCRYPT_MODE, keyPair.getPublic(), DATA)));
        if (jdkPrivateKey != null) {
            // PKCS#1 v1.5 signatures are deterministic
            assertArrayEquals(jdkSign(jdkPrivateKey), signature);
            assertArrayEquals(DATA, jdkCipher(Cipher.DECRYPT_MODE, jdkPrivateKey, encrypted));
        }
    }

    @Test
    public void initLibRefusesBadCardInfoAndUnInitLibEndsTheSession() throws Exception {
        try {
            // A bare path instead of a C200RSACardInfo must give CardParameterException.
            new C200RSACard().initLib(sdfLib.getPath());
            fail("not a C200RSACardInfo");
        } catch (CardParameterException expected) {
        }
        try {
            new C200RSACard().initLib(new C200RSACardInfo(sdfLib.getPath() + ".missing", 1, 8));
            fail("missing library");
        } catch (CardException expected) {
            // The missing-file and directory cases are told apart only by the end of the message.
            assertTrue(expected.getMessage().endsWith("is not exists!"));
        }
        try {
            new C200RSACard().initLib(new C200RSACardInfo(sdfLib.getParent(), 1, 8));
            fail("library path is a directory");
        } catch (CardException expected) {
            assertTrue(expected.getMessage().endsWith("is not file!"));
        }

        C200RSACard other = new C200RSACard();
        other.initLib(new C200RSACardInfo(sdfLib.getPath(), 1, 8));
        // After unInitLib even an exportable key pair, which needs no key index, must fail with
        // CardException.
        other.unInitLib(null);
        try {
            other.generateKeyPair(true, 1024, 0, 0);
            fail("session ended");
        } catch (CardException expected) {
        }
    }

    @Test
    public void exportableKeyPairIsMadeByTheCardAndWorksWithTheJdk() throws Exception {
        // The arguments are the exportable flag, modulus bits, key index and key usage; index and
        // usage are 0 since no internal key is involved.
        KeyPair keyPair = card.generateKeyPair(true, 1024, 0, 0);
        assertTrue(keyPair.getPublic() instanceof C200RSAPublicKey);
        assertTrue(keyPair.getPrivate() instanceof C200ExternalRSAPrivateKey);
        // the X.509 / PKCS#8 encodings, read back by the JDK
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Parsing getEncoded through the JDK's KeyFactory checks the X.509 and PKCS#8 encodings
        // and yields a CRT key that serves as the software copy in assertInteroperates.
        RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(
                new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(
                new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()));
        assertEquals(publicKey.getModulus(), privateKey.getModulus());
        assertEquals(1024, publicKey.getModulus().bitLength());
        assertInteroperates(keyPair, privateKey);
    }

    @Test
    public void internalKeyPairsForSignatureAndEncryptionUsage() throws Exception {
        for (int keyUsage = 1; keyUsage <= 2; keyUsage++) {
            // Index 8 is tried for usage 1 and then 2; internal private keys have no software
            // copy, so null skips the byte-equal checks.
            KeyPair keyPair = card.generateKeyPair(false, 0, 8, keyUsage);
            assertTrue(((C200RSAPublicKey) keyPair.getPublic()).isHardKey());
            assertTrue(keyPair.getPrivate() instanceof C200InternalRSAPrivateKey);
            assertInteroperates(keyPair, null);
        }
        // Rows are index then usage: index 9 and index 0 must be refused, as must usage 3, while
        // index 8 with usage 1 or 2 passed above.
        int[][] rejected = {{9, 2}, {0, 1}, {1, 3}};
        for (int[] indexAndUsage : rejected) {
            try {
                card.generateKeyPair(false, 0, indexAndUsage[0], indexAndUsage[1]);
                fail("keyIndex/keyUsage out of range");
            } catch (CardException expected) {
            }
        }
    }

    @Test
    public void jdkKeysUseExternalOperationsAndNonCrtKeysTheSoftwareFallback() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        // A JDK CRT private key passed to the card must still give JDK-identical signatures and
        // ciphertexts the JDK can decrypt.
        assertInteroperates(keyPair, keyPair.getPrivate());

        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) keyPair.getPrivate();
        // Rebuilding from modulus and private exponent drops the CRT fields, so the card gets a
        // plain RSAPrivateKey; the CRT key stays the software copy for comparison.
        PrivateKey nonCrtKey = KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(crtKey.getModulus(), crtKey.getPrivateExponent()));
        assertInteroperates(new KeyPair(keyPair.getPublic(), nonCrtKey), crtKey);
    }
}
