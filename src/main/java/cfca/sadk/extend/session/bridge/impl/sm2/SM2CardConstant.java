/*
 * Byte sizes of 256-bit SM2 values and of the GM/T 0018 public key and cipher layouts, used as
 * offsets and bounds when these byte streams are split or built.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

public interface SM2CardConstant {

    /** 256bit的字节数 */
    int SM2_STRENGTH_MAXBYTES = 32;
    /** 256bit */
    int SM2_STRENGTH_MAXBITS = 256;

    /** ECCrefPublicKey: bits(4)+X(32)+Y(32) */
    int SM2_PUBLICKEY_LENGTH = 68;

    /** C1C3C2(C1不带0x04)中C2之前的长度: X(32)+Y(32)+C3(32) */
    int SM2_C1C3_LENGTH = 96;
    /** ECCCipher中C之前的长度: X(32)+Y(32)+M(32)+L(4) */
    int SM2_CIPHER_HEADER_LENGTH = 100;

}
