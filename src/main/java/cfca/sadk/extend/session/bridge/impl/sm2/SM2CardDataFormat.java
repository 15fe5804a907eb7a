/*
 * Rewrites SM2 ciphertext between the device ECCCipher layout and raw C1C3C2. The first 96 bytes
 * (X, Y and the hash) stay in place, while C2 moves across the 4-byte big-endian length field that
 * only the device layout has.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

/**
 * SM2密文格式转换：
 * <ul>
 * <li>设备ECCCipher: X(32)|Y(32)|M(32)|L(4,大端)|C(L)</li>
 * <li>C1C3C2(C1不带0x04): X(32)|Y(32)|C3(32)|C2</li>
 * </ul>
 */
final class SM2CardDataFormat {

    private SM2CardDataFormat() {
    }

    /**
     * 设备ECCCipher转换为C1C3C2
     */
    static byte[] convertToC1C3C2RAWEncryptData(final byte[] cardEncryptData) throws CryptoException {
        if (cardEncryptData == null || cardEncryptData.length < SM2CardConstant.SM2_CIPHER_HEADER_LENGTH) {
            throw new CryptoParameterException("convertToC1C3C2RAWEncryptData failure with cardEncryptData is null/not enough length");
        }
        // L sits right after X|Y|M, at offset 96.
        final int length = SM2CardBigIntegers.parseInt(cardEncryptData, SM2CardConstant.SM2_C1C3_LENGTH);
        // L must be positive and must fit in the bytes after the 100-byte header; any bytes past L
        // are dropped. Example: a 120-byte input with L=16 gives 96+16=112 bytes.
        if (length <= 0 || length > cardEncryptData.length - SM2CardConstant.SM2_CIPHER_HEADER_LENGTH) {
            throw new CryptoParameterException("convertToC1C3C2RAWEncryptData failure with invalid cipher length=" + length);
        }
        byte[] encryptData = new byte[SM2CardConstant.SM2_C1C3_LENGTH + length];
        System.arraycopy(cardEncryptData, 0, encryptData, 0, SM2CardConstant.SM2_C1C3_LENGTH);
        System.arraycopy(cardEncryptData, SM2CardConstant.SM2_CIPHER_HEADER_LENGTH, encryptData, SM2CardConstant.SM2_C1C3_LENGTH, length);
        return encryptData;
    }

    /**
     * C1C3C2转换为设备ECCCipher
     */
    static byte[] convertToCardEncryptData(final byte[] encryptData) throws CryptoException {
        // At least one byte of C2 is required, which matches the L>0 rule of the reverse
        // conversion.
        if (encryptData == null || encryptData.length <= SM2CardConstant.SM2_C1C3_LENGTH) {
            throw new CryptoParameterException("convertToCardEncryptData failure with encryptData is null/not enough length");
        }
        // Example: a 112-byte C1C3C2 input gives L=16 and a 116-byte ECCCipher.
        final int length = encryptData.length - SM2CardConstant.SM2_C1C3_LENGTH;
        byte[] cardEncryptData = new byte[SM2CardConstant.SM2_CIPHER_HEADER_LENGTH + length];
        System.arraycopy(encryptData, 0, cardEncryptData, 0, SM2CardConstant.SM2_C1C3_LENGTH);
        SM2CardBigIntegers.copyLength(length, cardEncryptData, SM2CardConstant.SM2_C1C3_LENGTH);
        System.arraycopy(encryptData, SM2CardConstant.SM2_C1C3_LENGTH, cardEncryptData, SM2CardConstant.SM2_CIPHER_HEADER_LENGTH, length);
        return cardEncryptData;
    }
}
