/*
 * Holds the initialisation vector that SymmetricParams wraps as a Mechanism's parameter when a CBC
 * mode is given an IV.
 */
package cfca.sadk.algorithm.common;

/**
 * CBC模式的算法参数: IV
 */
public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
