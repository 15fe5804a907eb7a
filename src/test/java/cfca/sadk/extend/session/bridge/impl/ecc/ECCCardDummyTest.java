/*
 * Runs the software ECC card through key generation, hashing, ECDSA signing and verification, and
 * ECIES on two prime curves and one binary curve. The results are checked against Bouncy Castle
 * and the JDK, and an unknown curve id must be refused.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import static org.junit.Assert.*;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.IExtendECC;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

/**
 * ECCCardDummy, the software ECC card: ECDSA over a hash and ECIES, on three curves.
 */
public class ECCCardDummyTest {

    private final IExtendECC card = ECCCardDummy.Dummy.INSTANCE;
    private final byte[] data = "ECC card message".getBytes();

    @Test
    public void generateSignVerifyEncryptDecryptAndHashOnThreeCurves() throws Exception {
        // Encrypt and decrypt must be given the same IES parameters, here 128-bit MAC and cipher
        // keys and a 16-byte zero nonce, for the round trip to work.
        IESParameterSpec ies = new IESParameterSpec(null, null, 128, 128, new byte[16]);
        for (ECCCurveId curve : new ECCCurveId[] {ECCCurveId.NIST_P256, ECCCurveId.NIST_P384, ECCCurveId.ANSIX9C2PNB176V1}) {
            KeyPair pair = card.generateKeyPair(true, 0, 0, curve.getCurveId());
            // The generated key's curve must be the named curve that the id maps to.
            assertEquals(ECNamedCurveTable.getParameterSpec(curve.getCurveName()).getCurve(),
                    ((ECCCardPublicKey) pair.getPublic()).getParameters().getCurve());

            byte[] hash = card.hash(new Mechanism("SHA256"), data);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), hash);
            assertArrayEquals(hash, card.hash(new Mechanism("SHA256"), new ByteArrayInputStream(data)));

            byte[] signed = card.signByHash(pair.getPrivate(), hash);
            assertTrue(card.verifyByHash(pair.getPublic(), hash, signed));
            // The card's signature over the SHA-256 hash verifies as a standard SHA256withECDSA
            // signature over the message.
            Signature verifier = Signature.getInstance("SHA256withECDSA", new BouncyCastleProvider());
            verifier.initVerify(pair.getPublic());
            verifier.update(data);
            assertTrue(verifier.verify(signed));
            hash[0] ^= 1;
            byte[] other = hash;
            // Unlike the SM2 card, verification against a changed hash throws CryptoException
            // instead of returning false.
            assertThrows(CryptoException.class, () -> card.verifyByHash(pair.getPublic(), other, signed));

            byte[] encrypted = card.encrypt(pair.getPublic(), data, ies);
            assertArrayEquals(data, card.decrypt(pair.getPrivate(), encrypted, ies));
        }
    }

    @Test
    public void unknownCurveIdIsRefused() {
        CryptoException e = assertThrows(CryptoException.class, () -> card.generateKeyPair(true, 0, 0, 0x7f));
        // The rejected id appears in the message as eight hex digits.
        assertTrue(e.getMessage().contains("invalid curveId=0x0000007f"));
    }
}
