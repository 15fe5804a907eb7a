package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

/**
 * SM2公钥
 */
public class SM2PublicKey extends GMTPublicKey {

    private static final long serialVersionUID = 1L;

    /**
     * @param encoding SM2公钥编码: X.509 SubjectPublicKeyInfo, 04||X||Y 或 X||Y
     */
    public SM2PublicKey(byte[] encoding) {
        super(encoding);
    }
}
