/*
 * Drives CryptoBridgeImpl and SM2Card through one shared bridge. It checks the device link and its
 * session pool, generates exportable and device-held SM2 key pairs, and signs, verifies, encrypts,
 * decrypts and imports keys. Each result is compared with SM2Toolkit, the software SM2CardDummy or
 * the Bouncy Castle SM2Signer. Device keys are addressed by an index and a usage, and several
 * tests reuse the same index, so they rely on pairs persisting across calls. A pool of two
 * sessions with a 300 ms timeout lets one test exhaust the pool and measure the wait, and the
 * borrowed sessions are released in a finally block so later tests keep working.
 */
package cfca.sadk.extend.session.bridge.impl;

import static org.junit.Assert.*;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.cgb.toolkit.SM2Toolkit;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2Card;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardDummy;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardExternalPrivateKey;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardInternalPrivateKey;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardPublicKey;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * CryptoBridgeImpl and SM2Card on the JNISDF stand-in. CryptoLinkManager is a JVM singleton: one bridge serves every case.
 */
public class CryptoBridgeSM2CardTest {

    /**
     * Pool size of the link manager; the exhaustion test expects exactly this many handles before
     * a timeout.
     */
    private static final int SESSIONS = 2;
    /**
     * Milliseconds that pollSessionHandle waits for a free session before throwing; the exhaustion
     * test checks both the message and the elapsed time against it.
     */
    private static final long TIMEOUT = 300L;
    private static final int SGD_SM2_1 = 0x00020100;

    private static CryptoInfo info;
    private static CryptoBridgeImpl bridge;
    private static SM2Card card;

    private final SM2Toolkit toolkit = new SM2Toolkit();
    private final byte[] data = "SM2 card message".getBytes();

    @BeforeClass
    public static void startBridge() throws Exception {
        File sdfLib = File.createTempFile("sdf-stand-in", ".so");
        sdfLib.deleteOnExit();
        // The temp file's path is the SDF library path, and the pool gets SESSIONS handles and
        // TIMEOUT as its wait.
        info = new CryptoInfo(sdfLib.getPath(), 1000L, SESSIONS, TIMEOUT, true);
        bridge = new CryptoBridgeImpl(info);
        card = new SM2Card(bridge);
    }

    @Test
    public void bridgeStartsWithDeviceInfoRunsLinkCallsAndTimesOutWhenNoSessionIsFree() throws Exception {
        assertFalse(bridge.getDeviceInfo().isEmpty());
        assertTrue(bridge.idleTest());
        assertTrue(card.idleTest());

        byte[] publicKeyData = new byte[1028], privateKeyData = new byte[2820];
        assertEquals(0, bridge.generateKeyPairRSA(2048, publicKeyData, privateKeyData));
        // The message is left-padded with zeros to 256 bytes, the size of a 2048-bit modulus: 240
        // zero bytes and then 16 message bytes. As a number the block stays below the modulus, so
        // raw RSA round-trips it exactly.
        byte[] block = Arrays.concatenate(new byte[256 - data.length], data), encrypted = new byte[256], decrypted = new byte[256];
        int[] outputSize = new int[1];
        assertEquals(0, bridge.externalPublicKeyOperationRSA(publicKeyData, block, encrypted, outputSize));
        assertEquals(0, bridge.externalPrivateKeyOperationRSA(privateKeyData, encrypted, decrypted, outputSize));
        assertArrayEquals(block, decrypted);

        CryptoLinkManager manager = CryptoLinkManager.getSingleton(info);
        List<Long> borrowed = new ArrayList<Long>();
        try {
            long strTime = 0;
            // Borrows handles until the pool times out. strTime is reset before each poll, so the
            // elapsed time measured afterwards belongs to the failing poll only.
            try {
                while (true) {
                    strTime = System.currentTimeMillis();
                    borrowed.add(manager.pollSessionHandle());
                }
            } catch (CryptoException e) {
                assertEquals("pollSessionHandle timeout in " + TIMEOUT + " milliseconds", e.getMessage());
                assertTrue(System.currentTimeMillis() - strTime >= TIMEOUT);
            }
            // With both sessions held, exactly two distinct handles were obtained, and any bridge
            // call that needs a session, such as idleTest, fails on the same timeout.
            assertEquals(SESSIONS, borrowed.size());
            assertNotEquals(borrowed.get(0), borrowed.get(1));
            refused(CryptoException.class, "pollSessionHandle timeout", () -> bridge.idleTest());
        } finally {
            // Every handle must be returned because the singleton pool is shared with every other
            // test in the JVM.
            for (Long sessionHandle : borrowed) {
                manager.releaseSessionHandle(sessionHandle);
            }
        }
        assertTrue(bridge.idleTest());
    }

    @Test
    public void generateKeyPairExportableAndInternalKeepsTheDevicePairs() throws Exception {
        KeyPair exported = card.generateKeyPair(true, 0, 0);
        assertTrue(exported.getPublic() instanceof SM2CardPublicKey);
        assertTrue(exported.getPrivate() instanceof SM2CardExternalPrivateKey);
        SM2CardExternalPrivateKey external = (SM2CardExternalPrivateKey) exported.getPrivate();
        assertEquals(256, external.modulusBitsLength());
        assertEquals(32, external.modulusByteLength());
        // The exported private key data begins with the fixed four bytes asserted here.
        assertArrayEquals(new byte[] { 0, 0, 1, 0 }, Arrays.copyOf(external.keyData(), 4));

        KeyPair encryption = card.generateKeyPair(false, 3, 1);
        KeyPair signature = card.generateKeyPair(false, 3, 2);
        assertTrue(signature.getPrivate() instanceof SM2CardInternalPrivateKey);
        // Usages 1 and 2 at the same index are separate pairs. Asking for usage 2 at index 3 again
        // returns the same public key, so the existing device pair is reused.
        assertFalse(Arrays.areEqual(encryption.getPublic().getEncoded(), signature.getPublic().getEncoded()));
        assertArrayEquals(signature.getPublic().getEncoded(), card.generateKeyPair(false, 3, 2).getPublic().getEncoded());
    }

    @Test
    public void signAndVerifyByHashInteroperateWithSM2ToolkitAndBouncyCastle() throws Exception {
        KeyPair soft = toolkit.SM2GenerateKeyPair();
        // Covers an exportable card pair, a device pair at index 3 and a software pair, so each
        // key kind goes through the same sign and verify checks.
        for (KeyPair pair : new KeyPair[] { card.generateKeyPair(true, 0, 0), card.generateKeyPair(false, 3, 2), soft }) {
            GMTKey key = (GMTKey) pair.getPublic();
            // sm3 with a key hashes Z for that key followed by the data, and the stream form must
            // give the same 32 bytes.
            byte[] hash = card.sm3(key, data);
            assertArrayEquals(hash, card.sm3(key, new ByteArrayInputStream(data)));

            byte[] signature = card.signByHash(pair.getPrivate(), hash);
            assertEquals(64, signature.length);
            // Signatures are raw 64 bytes, r followed by s, and a changed hash returns false
            // rather than throwing.
            assertTrue(card.verifyByHash(pair.getPublic(), hash, signature));
            byte[] otherHash = hash.clone();
            otherHash[0] ^= 1;
            assertFalse(card.verifyByHash(pair.getPublic(), otherHash, signature));

            SM2PublicKey publicKey = new SM2PublicKey(pair.getPublic().getEncoded());
            assertTrue(toolkit.SM2Verify(publicKey, data, signature));
            // The Bouncy Castle SM2Signer, with plain encoding and the default user ID, computes
            // SM3 over Z and the message itself. Its acceptance therefore shows that card.sm3 used
            // the same Z.
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(false, new ECPublicKeyParameters(publicKey.getQ(), GMTPublicKey.SM2_DOMAIN));
            signer.update(data, 0, data.length);
            assertTrue(signer.verifySignature(signature));
        }
        // The toolkit signs in DER form, and getRSRaw64Bytes converts that to the 64-byte layout
        // verifyByHash expects.
        byte[] toolkitSignature = new ASN1SM2Signature(toolkit.SM2Sign(soft.getPrivate(), data)).getRSRaw64Bytes();
        assertTrue(card.verifyByHash(soft.getPublic(), card.sm3((GMTKey) soft.getPublic(), data), toolkitSignature));
    }

    @Test
    public void encryptAndDecryptWithCardKeysAndSoftwareKeys() throws Exception {
        KeyPair soft = toolkit.SM2GenerateKeyPair();
        KeyPair exported = card.generateKeyPair(true, 0, 0);
        for (KeyPair pair : new KeyPair[] { exported, card.generateKeyPair(false, 4, 1), card.generateKeyPair(false, 4, 2), soft }) {
            byte[] encrypted = card.encrypt(pair.getPublic(), data);
            // SM2 ciphertext here is the message plus 96 bytes, so the 16 message bytes give 112.
            assertEquals(96 + data.length, encrypted.length);
            assertArrayEquals(data, card.decrypt(pair.getPrivate(), encrypted));
            // Ciphertext from the software SM2CardDummy must also decrypt on the card; the reverse
            // direction is checked after the loop.
            assertArrayEquals(data, card.decrypt(pair.getPrivate(), SM2CardDummy.Dummy.INSTANCE.encrypt(pair.getPublic(), data)));
        }
        assertArrayEquals(data, SM2CardDummy.Dummy.INSTANCE.decrypt(exported.getPrivate(), card.encrypt(exported.getPublic(), data)));
        assertArrayEquals(data, toolkit.SM2DecryptData(soft.getPrivate(), card.encrypt(soft.getPublic(), data)));
        assertArrayEquals(data, card.decrypt(soft.getPrivate(), toolkit.SM2EncryptData(soft.getPublic(), data)));

        byte[] tampered = card.encrypt(exported.getPublic(), data);
        // Changing one bit makes the device decryption fail, and the bridge's return code appears
        // in the cause's message rather than the top-level one.
        tampered[70] ^= 1;
        CryptoException e = assertThrows(CryptoException.class, () -> card.decrypt(exported.getPrivate(), tampered));
        assertEquals("cryptoAPI.externalDecryptECC returnValue=0x0100001d", e.getCause().getMessage());
    }

    @Test
    public void importedKeyPairUnderTheProtectKeySignsAtItsIndex() throws Exception {
        PublicKey protectKey = card.exportSM2ProtectKey();
        KeyPair soft = toolkit.SM2GenerateKeyPair();
        SM2PrivateKey privateKey = (SM2PrivateKey) soft.getPrivate();
        // The key material is d, x and y concatenated, 32 + 32 + 32 = 96 bytes, which SM2
        // encryption under the protect key turns into 96 + 96 = 192 bytes.
        byte[] keyPairData = Arrays.concatenate(privateKey.getDByBytes(), privateKey.getPubX(), privateKey.getPubY());
        byte[] encrypted = toolkit.SM2EncryptData(new SM2PublicKey(protectKey.getEncoded()), keyPairData);
        assertEquals(192, encrypted.length);

        assertTrue(card.importSM2EncryptKeyPair(7, encrypted));
        KeyPair imported = card.generateKeyPair(false, 7, 2);
        assertArrayEquals(soft.getPublic().getEncoded(), imported.getPublic().getEncoded());
        byte[] hash = card.sm3((GMTKey) imported.getPublic(), data);
        // The pair imported at index 7 with usage 2 equals the software pair, and its card
        // signature verifies with the toolkit.
        assertTrue(toolkit.SM2VerifyHash(soft.getPublic(), hash, card.signByHash(imported.getPrivate(), hash)));

        // Data encrypted to the software key instead of the protect key has the right length but
        // is refused by the device.
        byte[] notUnderProtectKey = toolkit.SM2EncryptData(soft.getPublic(), keyPairData);
        refused(CryptoException.class, "importEncryptedECCKeyPairs failure", () -> card.importSM2EncryptKeyPair(8, notUnderProtectKey));
    }

    @Test
    public void parameterRefusalsOfSM2CardAndTheLink() throws Exception {
        KeyPair pair = card.generateKeyPair(true, 0, 0);
        // Each SM2Card check rejects input one short of what it needs: a 31-byte hash, a 63-byte
        // signature, 96 bytes of ciphertext with no message part, or 191 bytes of encrypted key
        // data.
        refused(CryptoParameterException.class, "dataInputLength= 31", () -> card.signByHash(pair.getPrivate(), new byte[31]));
        refused(CryptoParameterException.class, "signatureLength= 63", () -> card.verifyByHash(pair.getPublic(), new byte[32], new byte[63]));
        refused(CryptoParameterException.class, "null publicKey", () -> card.verifyByHash(null, new byte[32], new byte[64]));
        refused(CryptoParameterException.class, "dataInput = null", () -> card.encrypt(pair.getPublic(), new byte[0]));
        refused(CryptoParameterException.class, "not enough length", () -> card.decrypt(pair.getPrivate(), new byte[96]));
        refused(CryptoException.class, "keyUsage=3", () -> card.generateKeyPair(false, 3, 3));
        refused(CryptoException.class, "param encryptKeyData", () -> card.importSM2EncryptKeyPair(7, new byte[191]));

        // Direct bridge calls check buffer sizes, such as a 255-byte output for a 256-byte input,
        // and name the rejected parameter in the message.
        refused(CryptoException.class, "param dataOutput", () -> bridge.internalPrivateKeyOperationRSA(1, new byte[256], new byte[255], new int[1]));
        refused(CryptoException.class, "param publicKeyData", () -> bridge.generateKeyPairECC(SGD_SM2_1, 256, new byte[67], new byte[36]));
        refused(CryptoException.class, "param hashInput", () -> bridge.internalSignECC(3, new byte[16], 16, new byte[64]));
        refused(CryptoException.class, "param signature", () -> bridge.internalVerifyECC(3, new byte[32], 32, new byte[63]));
        refused(CryptoException.class, "param dataInput is invalid", () -> bridge.externalEncryptECC(SGD_SM2_1, new byte[68], new byte[8193], 8193, new byte[8293]));
        refused(CryptoException.class, "param dataOutputLength", () -> bridge.externalDecryptECC(SGD_SM2_1, new byte[36], new byte[132], new byte[32], null));
        // The refusals left no session borrowed, so the pool still serves idleTest.
        assertTrue(bridge.idleTest());
    }

    /**
     * assertThrows also accepts subclasses of the given type, and the actual message becomes the
     * failure text when it lacks the expected fragment.
     */
    private static void refused(Class<? extends CryptoException> type, String message, ThrowingRunnable call) {
        CryptoException e = assertThrows(type, call);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
}
