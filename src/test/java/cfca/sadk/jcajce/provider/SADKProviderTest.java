/*
 * Checks that the provider singleton reports its own name and itself supplies an SM3 digest, SM4
 * encryption and SM3withSM2 signing. Each is requested from that provider object and checked
 * against fixed expected bytes or by a sign-then-verify round trip.
 */
package cfca.sadk.jcajce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SADKProviderTest {

    @Test
    public void providesSM3SM4AndSM2UnderItsOwnName() throws Exception {
        Provider provider = SADKProvider.INSTANCE();
        assertEquals("CFCASADKProvider32", provider.getName());

        MessageDigest sm3 = MessageDigest.getInstance("SM3", provider);
        assertEquals(provider, sm3.getProvider());
        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
                sm3.digest("abc".getBytes()));

        // GB/T 32907 示例1
        byte[] block = Hex.decode("0123456789abcdeffedcba9876543210");
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", provider);
        // The key and the plaintext are the same 16 bytes, and NoPadding keeps the output at
        // exactly one 16-byte block.
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(block, "SM4"));
        assertArrayEquals(Hex.decode("681edf34d206965e86b3e94f536e4246"), sm4.doFinal(block));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair keyPair = generator.generateKeyPair();
        // SM2 signatures use a random value on each call, so only a verify of the same data with
        // the matching public key is checked, not fixed bytes.
        Signature signer = Signature.getInstance("SM3withSM2", provider);
        signer.initSign(keyPair.getPrivate());
        signer.update("abc".getBytes());
        byte[] signature = signer.sign();
        signer.initVerify(keyPair.getPublic());
        signer.update("abc".getBytes());
        assertTrue(signer.verify(signature));
    }
}
