/*
 * Builds a Session from an ini file through ExtendLibFactory and checks that it encrypts, decrypts
 * and verifies with SM2 and RSA keys in agreement with SM2Toolkit and the JDK. It also checks that
 * a missing or blank configuration yields no session, while an unloadable class name throws. The
 * shared bridge is started once before any test, so the session runs on the pool configured there.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.*;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.cgb.toolkit.SM2Toolkit;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;
import cfca.sadk.lib.crypto.ExtendLibFactory;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * ExtendLibFactory.buildExtendLib over the sample ini (conf/SessionExtend.ini) and SessionExtend on the JNISDF
 * stand-in. CryptoLinkManager is a JVM singleton: it is started first with the CryptoInfo CryptoBridgeSM2CardTest
 * uses, so the pool is the same whichever test runs first.
 */
public class SessionExtendTest {

    private static final String SAMPLE_INI = "conf/SessionExtend.ini";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] data = "extension session message".getBytes();

    @BeforeClass
    public static void startBridge() throws Exception {
        // An empty temp file supplies the SDF library path; it only has to exist.
        File sdfLib = File.createTempFile("sdf-stand-in", ".so");
        sdfLib.deleteOnExit();
        // The bridge is created only for its effect on the singleton link manager; the object
        // itself is not kept.
        new CryptoBridgeImpl(new CryptoInfo(sdfLib.getPath(), 1000L, 2, 300L, true));
    }

    @Test
    public void sampleIniGivesASessionThatEncryptsDecryptsAndVerifiesWithSM2AndRSAKeys() throws Exception {
        Session session = ExtendLibFactory.buildExtendLib(SAMPLE_INI);
        assertTrue(session instanceof SessionExtend);
        // Building from the same ini path again returns the identical instance, so the session is
        // cached.
        assertSame(session, ExtendLibFactory.buildExtendLib(SAMPLE_INI));
        assertTrue(new File(SessionExtend.loadCryptoInfo(SAMPLE_INI).getSdfLibPath()).isFile());

        SM2Toolkit toolkit = new SM2Toolkit();
        KeyPair sm2 = toolkit.SM2GenerateKeyPair();
        Mechanism sm2Mechanism = new Mechanism("SM2");
        assertArrayEquals(data, toolkit.SM2DecryptData(sm2.getPrivate(), session.encrypt(sm2Mechanism, sm2.getPublic(), data)));
        assertArrayEquals(data, session.decrypt(sm2Mechanism, sm2.getPrivate(), toolkit.SM2EncryptData(sm2.getPublic(), data)));
        SM3Digest sm3 = new SM3Digest();
        // The SM2 hash signed here is SM3 over the default Z of the public key followed by the
        // message. It is built by hand so that verifyByHash gets exactly the 32 bytes that were
        // signed.
        byte[] z = ((SM2PublicKey) sm2.getPublic()).getDefaultZ(), e = new byte[32];
        sm3.update(z, 0, z.length);
        sm3.update(data, 0, data.length);
        sm3.doFinal(e, 0);
        byte[] sm2Signature = BCSoftSM2.sign(e, ((SM2PrivateKey) sm2.getPrivate()).dBigInteger(), false);
        assertTrue(session.verifyByHash(new Mechanism("SM3withSM2"), sm2.getPublic(), e, sm2Signature));
        // Flipping one bit of the signature must make verification return false rather than throw.
        sm2Signature[40] ^= 1;
        assertFalse(session.verifyByHash(new Mechanism("SM3withSM2"), sm2.getPublic(), e, sm2Signature));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        Mechanism pkcs1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(data, cipher.doFinal(session.encrypt(pkcs1, rsa.getPublic(), data)));
        cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        assertArrayEquals(data, session.decrypt(pkcs1, rsa.getPrivate(), cipher.doFinal(data)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(rsa.getPrivate());
        signer.update(data);
        byte[] rsaSignature = signer.sign(), hash = MessageDigest.getInstance("SHA-256").digest(data);
        Mechanism sha256WithRSA = new Mechanism("sha256WithRSAEncryption");
        // For RSA the mechanism name selects SHA-256 and the input is the bare 32-byte digest, yet
        // it verifies a JDK SHA256withRSA signature made over the full message.
        assertTrue(session.verifyByHash(sha256WithRSA, rsa.getPublic(), hash, rsaSignature));
        rsaSignature[9] ^= 1;
        assertFalse(session.verifyByHash(sha256WithRSA, rsa.getPublic(), hash, rsaSignature));

        // Decrypting with a public key is refused with PKIException.
        assertThrows(PKIException.class, () -> session.decrypt(pkcs1, rsa.getPublic(), data));
        assertTrue(session.useJniNativeOperation());
    }

    @Test
    public void noPathOrNoClassNameGivesNoSessionAndAnUnloadableClassThrows() throws Exception {
        assertNull(ExtendLibFactory.buildExtendLib(null));
        assertNull(ExtendLibFactory.buildExtendLib(" "));
        // An ini without an ExtendLib.sessionExtendClassPath line gives null, just as null and
        // blank paths do.
        assertNull(ExtendLibFactory.buildExtendLib(ini("sdfLibPath=conf/sdf-stand-in.so")));

        Exception e = assertThrows(Exception.class,
                () -> ExtendLibFactory.buildExtendLib(ini("ExtendLib.sessionExtendClassPath=cfca.sadk.NoSuchSession")));
        assertEquals("buildExtendLib failure with cfca.sadk.NoSuchSession", e.getMessage());
        // The factory reports the loading failure with the class name in its message and keeps
        // ClassNotFoundException as the cause.
        assertTrue(e.getCause() instanceof ClassNotFoundException);
    }

    /**
     * Writes one line to a fresh file in the rule's folder, which JUnit removes after each test,
     * and returns the file's path.
     */
    private String ini(String line) throws Exception {
        File ini = folder.newFile();
        Files.write(ini.toPath(), line.getBytes());
        return ini.getPath();
    }
}
