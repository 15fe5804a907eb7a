/*
 * STAND-IN: not the vendor's JNI library. The SDK's native digest can't be had here; this class keeps
 * its calling convention (a digest chosen by OpenSSL NID) and computes with BouncyCastle in Java.
 * NIDs known: 4 MD5, 64 SHA1, 672 SHA256, 673 SHA384, 674 SHA512, 675 SHA224, 922 SM3.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.util.DigestFactory;

public class JNIDigest implements Digest {

    private final Digest digest;

    /**
     * @param nid 4 MD5, 64 SHA1, 672 SHA256, 673 SHA384, 674 SHA512, 675 SHA224, 922 SM3
     */
    public JNIDigest(int nid) throws PKIException {
        switch (nid) {
        case 4: this.digest = DigestFactory.createMD5(); break;
        case 64: this.digest = DigestFactory.createSHA1(); break;
        case 672: this.digest = DigestFactory.createSHA256(); break;
        case 673: this.digest = DigestFactory.createSHA384(); break;
        case 674: this.digest = DigestFactory.createSHA512(); break;
        case 675: this.digest = DigestFactory.createSHA224(); break;
        case 922: this.digest = new SM3Digest(); break;
        default: throw new PKIException("JNIDigest not supported nid: " + nid);
        }
    }

    @Override
    public String getAlgorithmName() {
        return digest.getAlgorithmName();
    }

    @Override
    public int getDigestSize() {
        return digest.getDigestSize();
    }

    @Override
    public void update(byte in) {
        digest.update(in);
    }

    @Override
    public void update(byte[] in, int inOff, int len) {
        digest.update(in, inOff, len);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        return digest.doFinal(out, outOff);
    }

    @Override
    public void reset() {
        digest.reset();
    }
}
