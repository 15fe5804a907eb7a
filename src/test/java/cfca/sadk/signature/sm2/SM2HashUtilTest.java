/*
 * Checks SM2HashUtil.hashFile, which SM3-hashes a region of a file, optionally prefixed with the Z
 * value of an SM2 public key, and can copy the region it read to another file. Expected hashes
 * come from the local sm3 helper, and bad input must raise PKIException.
 */
package cfca.sadk.signature.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class SM2HashUtilTest {

    /** 声明使用本地库的会话 */
    private static final Session NATIVE = new BCSoftLib() {
        @Override
        public boolean useJniNativeOperation() {
            return true;
        }
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashesFileRegionWithOrWithoutZ() throws Exception {
        byte[] content = new byte[200000];
        new Random(4).nextBytes(content);
        File source = folder.newFile("source.bin");
        Files.write(source.toPath(), content);
        File copy = new File(folder.getRoot(), "copy.bin");

        // 大于64K缓冲区的区段, 软算法, 写出所读数据
        byte[] region = Arrays.copyOfRange(content, 1000, 1000 + 150000);
        byte[] hash = SM2HashUtil.hashFile(false, null, source.getPath(), 1000, region.length, null, copy.getPath(),
                BCSoftLib.INSTANCE());
        assertArrayEquals(sm3(region), hash);
        assertArrayEquals(region, Files.readAllBytes(copy.toPath()));

        // 小区段, 带Z值, 本地库(stand-in)
        GMTPublicKey pubKey = (GMTPublicKey) SM2KeyPairGenerator.SM2GenerateKeyPair().getPublic();
        byte[] small = Arrays.copyOfRange(content, 7, 7 + 100);
        hash = SM2HashUtil.hashFile(true, null, source.getPath(), 7, small.length, pubKey, null, NATIVE);
        // With ifZValue true the expected hash is SM3 over the key's default Z followed by the 100
        // region bytes.
        assertArrayEquals(sm3(Arrays.concatenate(pubKey.getDefaultZ(), small)), hash);
    }

    @Test
    public void refusesMissingFileOrKey() throws Exception {
        assertFails(new File(folder.getRoot(), "missing.bin").getPath(), false);
        // An existing but empty file passes the file check, so this case fails only because
        // ifZValue is true and no public key is given.
        assertFails(folder.newFile("empty.bin").getPath(), true);
    }

    private static void assertFails(String path, boolean ifZValue) {
        try {
            SM2HashUtil.hashFile(ifZValue, null, path, 0, 0, null, null, null);
            fail("expected PKIException");
        } catch (PKIException expected) {
        }
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
