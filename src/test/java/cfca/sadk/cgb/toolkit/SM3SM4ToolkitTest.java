/*
 * Checks the SM3 and SM4 toolkits against fixed or independently computed results. SM3 digests of
 * data and of a file are compared with each other and with a key-bound (Z-prefixed) digest that an
 * SM2 signature has to verify against. SM4 CBC output is compared with a JCE cipher under the same
 * key and IV. Temporary files carry the same random bytes, so the data and file paths can be
 * checked for equal output.
 */
package cfca.sadk.cgb.toolkit;

import static org.junit.Assert.*;

import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SM3SM4ToolkitTest {

    /**
     * Writes the bytes to a new temp file marked for deletion at JVM exit, so file-based calls can
     * be compared with the in-memory call on identical input.
     */
    private static File tempFile(byte[] content) throws Exception {
        File file = File.createTempFile("toolkit", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void sm3HashesDataAndFilesWithAndWithoutZ() throws Exception {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(SM3Toolkit.SM3HashData("abc".getBytes())));
        byte[] data = new byte[200000];
        // Seed 1 makes the 200000 bytes the same on every run.
        new Random(1).nextBytes(data);
        File file = tempFile(data);
        assertArrayEquals(SM3Toolkit.SM3HashData(data), SM3Toolkit.SM3HashFile(file.getPath()));

        SM2Toolkit sm2 = new SM2Toolkit();
        KeyPair keyPair = sm2.SM2GenerateKeyPair();
        // Passing the public key makes the hash cover Z followed by the file contents, so it must
        // differ from the plain digest and match the in-memory variant over the same bytes.
        byte[] withZ = SM3Toolkit.SM3HashFile(keyPair.getPublic(), file.getPath());
        assertArrayEquals(SM3Toolkit.SM3HashData(keyPair.getPublic(), data), withZ);
        assertFalse(java.util.Arrays.equals(SM3Toolkit.SM3HashData(data), withZ));
        // SM3(Z || M) is what an SM2 signature over M signs
        assertTrue(sm2.SM2VerifyHash(keyPair.getPublic(), withZ, sm2.SM2Sign(keyPair.getPrivate(), data)));
        try {
            SM3Toolkit.SM3HashFile(file.getPath() + ".missing");
            fail("missing file");
        } catch (PKIException expected) {
        }
    }

    @Test
    public void sm4EncryptsDataAndFilesInCbcWithPkcs7Padding() throws Exception {
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");
        SM4Toolkit sm4 = new SM4Toolkit();
        // Encryption before SM4Init throws instead of running with default parameters.
        try {
            sm4.SM4EncryptData(new byte[1]);
            fail("not inited");
        } catch (PKIException expected) {
            assertEquals("params not inited", expected.getMessage());
        }
        try {
            // A 15-byte key is one byte short of the 16 that SM4 needs and is refused with
            // IllegalArgumentException, not PKIException.
            sm4.SM4Init(new byte[15], iv);
            fail("short key");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(sm4.SM4Init(key, iv));

        byte[] data = new byte[100000];
        new Random(2).nextBytes(data);
        Cipher reference = Cipher.getInstance("SM4/CBC/PKCS7Padding", SM2ToolkitTest.BC);
        reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        // PKCS7 always adds padding: 100000 bytes is 6250 full blocks, so a whole 16-byte block is
        // appended and the ciphertext is 100016 bytes.
        byte[] expected = reference.doFinal(data);
        assertArrayEquals(expected, sm4.SM4EncryptData(data));
        assertArrayEquals(data, sm4.SM4DecryptData(expected));

        File plain = tempFile(data);
        File encrypted = tempFile(new byte[0]);
        File decrypted = tempFile(new byte[0]);
        // The file result must equal the data result computed earlier with the same object, so
        // every call starts again from the IV given to SM4Init rather than chaining from the
        // previous call.
        assertTrue(sm4.SM4EncryptFile(plain.getPath(), encrypted.getPath()));
        assertArrayEquals(expected, Files.readAllBytes(encrypted.toPath()));
        assertTrue(sm4.SM4DecryptFile(encrypted.getPath(), decrypted.getPath()));
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
        try {
            // 17 bytes is not a whole number of 16-byte blocks, so decryption fails with
            // PKIException.
            sm4.SM4DecryptData(new byte[17]);
            fail("not a ciphertext");
        } catch (PKIException expected2) {
        }
    }
}
