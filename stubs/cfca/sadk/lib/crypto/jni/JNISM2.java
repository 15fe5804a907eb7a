/*
 * STAND-IN: not the vendor's JNI library. The SDK's native SM2 can't be had here; this class keeps
 * its calling convention (32-byte hash, d, r, s, x, y arrays) and hands on to the software
 * cfca.sadk.lib.crypto.bcsoft.BCSoftSM2.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.util.Arrays;

import java.math.BigInteger;

public final class JNISM2 {

    private JNISM2() {
    }

    /**
     * 对32字节杂凑值e签名, r与s各32字节写入r32Out与s32Out
     */
    public static void sign(byte[] e32, byte[] d32, byte[] r32Out, byte[] s32Out) throws PKIException {
        byte[] rs = BCSoftSM2.sign(e32, new BigInteger(1, d32), false);
        System.arraycopy(rs, 0, r32Out, 0, 32);
        System.arraycopy(rs, 32, s32Out, 0, 32);
    }

    /**
     * 以公钥(x, y)验证32字节杂凑值e的签名(r, s)
     */
    public static boolean verify(byte[] r32, byte[] s32, byte[] x32, byte[] y32, byte[] e32) throws PKIException {
        return BCSoftSM2.verify(e32, Arrays.concatenate(r32, s32), new GMTPublicKey(x32, y32).getQ());
    }
}
