package cfca.sadk.algorithm.sm2;

/**
 * SM3摘要算法
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
