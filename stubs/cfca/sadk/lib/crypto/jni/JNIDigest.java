/*
 * STAND-IN: not the vendor's JNI library. The SDK's native digest can't be had here; this class keeps
 * its calling convention (a digest chosen by OpenSSL NID) and computes with BouncyCastle in Java.
 * Only NID 922 (SM3) is known.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

public class JNIDigest implements Digest {

    private final Digest digest;

    /**
     * @param nid 922: SM3
     */
    public JNIDigest(int nid) throws PKIException {
        if (nid != 922) {
            throw new PKIException("JNIDigest not supported nid: " + nid);
        }
        this.digest = new SM3Digest();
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
