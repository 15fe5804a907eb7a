package cfca.sadk.extend.session.bridge.impl.rsa;

/**
 * GM/T 0018 RSAref结构常量(RSAref_MAX_BITS=4096)
 */
public interface RSACardConstant {

    /** RSAref_MAX_BITS */
    int RSAREF_MAX_BITS = 4096;

    /** RSAref_MAX_LEN: m, e, d字段长度 */
    int RSAREF_MAX_LEN = 512;

    /** RSAref_MAX_PLEN: p, q, dp, dq, coef字段长度 */
    int RSAREF_MAX_PLEN = 256;

    /** sizeof(RSArefPublicKey) = 4 + 2 * 512 */
    int RSAREF_PUBLIC_KEY_LENGTH = 1028;

    /** sizeof(RSArefPrivateKey) = 4 + 3 * 512 + 5 * 256 */
    int RSAREF_PRIVATE_KEY_LENGTH = 2820;

}
