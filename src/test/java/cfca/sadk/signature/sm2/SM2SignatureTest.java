/*
 * Checks SM2Signature in its software and JNI modes, SM2SignUtil's verification and the
 * key-initialisation rules. Two key pairs are used, one from the SDK generator and one from
 * BouncyCastle's EC generator. Each is signed both ways, and each signature is verified by the
 * other mode. SM2SignUtil must accept DER signatures from SM2Toolkit and BouncyCastle when given
 * the user ID 1234567812345678, and the plain SM2Signature form when no user ID is passed.
 */
package cfca.sadk.signature.sm2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.cgb.toolkit.SM2Toolkit;
import cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

public class SM2SignatureTest {

    private static final byte[] DATA = "SM2 signature test data".getBytes();

    @Test
    public void signsAndVerifiesAcrossSoftwareAndNativePaths() throws Exception {
        for (KeyPair keyPair : new KeyPair[] { SM2KeyPairGenerator.SM2GenerateKeyPair(), bcECKeyPair() }) {
            byte[] software = sign(false, keyPair);
            byte[] nativeSig = sign(true, keyPair);
            assertTrue(verify(true, keyPair, software, DATA));
            assertTrue(verify(false, keyPair, nativeSig, DATA));
            // Changed data must fail in both modes, so a verify that returned true regardless of
            // input would be caught.
            assertFalse(verify(false, keyPair, software, "other".getBytes()));
            assertFalse(verify(true, keyPair, nativeSig, "other".getBytes()));
        }
    }

    @Test
    public void refusesUseBeforeKeyInited() throws Exception {
        SM2Signature signer = new SM2Signature();
        // Before initSign or initVerify, both update and verify must throw with a message about
        // the key not being inited.
        assertKeyNotInited(() -> signer.update((byte) 1));
        assertKeyNotInited(() -> signer.verify(new byte[64], DATA));
        signer.initSign(SM2KeyPairGenerator.SM2GenerateKeyPair().getPrivate());
        signer.sign(DATA);
        assertKeyNotInited(() -> signer.sign(DATA)); // sign后密钥已清除
    }

    @Test
    public void signUtilVerifiesWithAndWithoutUserId() throws Exception {
        SM2Toolkit toolkit = new SM2Toolkit();
        KeyPair keyPair = toolkit.SM2GenerateKeyPair();
        byte[] der = toolkit.SM2Sign(keyPair.getPrivate(), DATA);
        // The user ID enters Z and so the signed hash, so this passes only if it matches the ID
        // used at signing.
        assertTrue(SM2SignUtil.verify(DATA, "1234567812345678".getBytes(), der, keyPair.getPublic()));

        // BouncyCastle的SM3withSM2(默认用户ID)
        KeyPair ec = bcECKeyPair();
        Signature bc = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        bc.initSign(ec.getPrivate());
        bc.update(DATA);
        // The BouncyCastle public key is checked twice: wrapped as an SDK SM2PublicKey built from
        // its X.509 encoding, and as the plain JCA key.
        SM2PublicKey ecPublic = new SM2PublicKey(ec.getPublic().getEncoded());
        byte[] bcSignature = bc.sign();
        assertTrue(SM2SignUtil.verify(DATA, "1234567812345678".getBytes(), bcSignature, ecPublic));
        assertTrue(SM2SignUtil.verify(DATA, "1234567812345678".getBytes(), bcSignature, ec.getPublic()));

        byte[] plain = sign(false, keyPair);
        assertTrue(SM2SignUtil.verify(DATA, plain, keyPair.getPublic()));
        // Without a user ID the plain form verifies, and the DER form from SM2Toolkit must be
        // refused.
        assertFalse(SM2SignUtil.verify(DATA, der, keyPair.getPublic()));
    }

    private static KeyPair bcECKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static byte[] sign(boolean jni, KeyPair keyPair) throws PKIException {
        // Signing clears the key, so this helper makes a fresh SM2Signature for every signature.
        SM2Signature signer = new SM2Signature(jni);
        signer.initSign(keyPair.getPrivate());
        return signer.sign(DATA);
    }

    private static boolean verify(boolean jni, KeyPair keyPair, byte[] signature, byte[] data) throws PKIException {
        SM2Signature verifier = new SM2Signature(jni);
        verifier.initVerify(keyPair.getPublic());
        return verifier.verify(signature, data);
    }

    private interface Call {
        void run() throws PKIException;
    }

    private static void assertKeyNotInited(Call call) {
        try {
            call.run();
            fail("expected PKIException");
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("key not yet inited"));
        }
    }
}
