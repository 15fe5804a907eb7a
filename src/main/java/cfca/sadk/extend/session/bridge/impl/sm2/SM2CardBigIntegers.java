/*
 * Big-endian readers and writers for the fixed-width fields of GM/T 0018 ECC byte streams: 4-byte
 * integers, the 4-byte bit-length prefix and 32-byte coordinate slots. Each reader checks bounds
 * against its source array and each writer against its destination, throwing
 * CryptoParameterException before any indexing or arraycopy can fail. The writers return the
 * number of bytes they wrote, so callers can add it to a running offset.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

final class SM2CardBigIntegers {
    private SM2CardBigIntegers() {}


    static int parseInt(final byte[] bytes, final int offset) throws CryptoException {
        if (bytes == null || bytes.length - offset < 4) {
            throw new CryptoParameterException("parseInt failure with data is null/not enough length");
        }
        int starter = offset;
        // Each byte is masked with 0xFF before shifting so that Java's signed bytes do not
        // sign-extend; for example 00 00 01 00 reads as 256. A first byte of 0x80 or above gives a
        // negative int.
        int length = ((bytes[starter++] & 0xFF) << 24) | ((bytes[starter++] & 0xFF) << 16) | ((bytes[starter++] & 0xFF) << 8) | ((bytes[starter++] & 0xFF));
        return length;
    }

    /**
     * 从第0字节起读取位长度：<br>
     * 前两个字节必须为0<br>
     * 后两个字节为大端位长度，不超过256
     */
    static int parseBitLength(final byte[] bytes) throws CryptoException {
        int offset = 0;
        if (bytes == null || bytes.length < (4 + offset)) {
            throw new CryptoParameterException("parseBitLength failure with sm2KeyData is null/not enough length");
        }
        // The first two bytes are the high half of the 32-bit field; since no value above 256 is
        // accepted, they must both be zero.
        if (bytes[offset++] != 0 || bytes[offset++] != 0) {
            throw new CryptoParameterException("parseBitLength failure with sm2KeyData[0/1] invalid");
        }
        // Example: 00 00 01 00 gives 256, the largest accepted value; 00 00 01 01 gives 257 and is
        // refused below.
        int bitLength = (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);
        if (bitLength > SM2CardConstant.SM2_STRENGTH_MAXBITS) {
            throw new CryptoParameterException("parseBitLength failure with sm2KeyData[2/3] invalid");
        }
        return bitLength;
    }


    static byte[] parseBytes(final byte[] bytes, final int offset, final int length) throws CryptoException {
        if (bytes == null || bytes.length < (offset + length)) {
            throw new CryptoParameterException("parseBytes failure with sm2KeyData is null/not enough length");
        }
        // Returns a new array, so the caller can keep or change it without touching the source
        // stream.
        byte[] out = new byte[length];
        System.arraycopy(bytes, offset, out, 0, out.length);
        return out;
    }

    /**
     * @return 数据实际字节长度
     */
    static int copyBytes(String paramName, final byte[] data, final byte[] bytes, final int offset) throws CryptoException {
        if (data == null) {
            throw new CryptoParameterException(String.format("copyBytes[%s] failure with input is null", paramName));
        }
        // Inputs longer than 32 bytes are refused. Shorter ones are written from offset without
        // padding, and the real length is returned, so a 31-byte value advances the caller's
        // offset by 31.
        if (data.length > SM2CardConstant.SM2_STRENGTH_MAXBYTES) {
            throw new CryptoParameterException(String.format("copyBytes[%s] failure with input length invalid", paramName));
        }
        if (bytes == null || bytes.length < (data.length + offset)) {
            throw new CryptoParameterException(String.format("copyBytes[%s] failure with output is null/not enough space", paramName));
        }

        System.arraycopy(data, 0, bytes, offset, data.length);
        return data.length;
    }

    /**
     * @return 写入的字节长度
     */
    static int copyBitLength(final int bitLength, final byte[] bytes, final int offset) throws CryptoException {
        if (bytes == null || bytes.length < (offset + 4)) {
            throw new CryptoParameterException("copyBitLength failure with output is null/not enough length");
        }
        int starter = offset;
        // The two high bytes are always zero, matching the layout parseBitLength expects, so a
        // value up to 256 reads back unchanged.
        bytes[starter++] = 0;
        bytes[starter++] = 0;
        bytes[starter++] = (byte) (bitLength >> 8 & 0xFF);
        bytes[starter++] = (byte) (bitLength & 0xFF);
        return 4;
    }


    static int copyLength(final int length, final byte[] bytes, final int offset) throws CryptoException {
        if (bytes == null || bytes.length < (offset + 4)) {
            throw new CryptoParameterException("copyLength failure with output is null/not enough length");
        }
        int starter = offset;
        // Uses the same big-endian order that parseInt reads; for example, length 100 is written
        // as 00 00 00 64.
        bytes[starter++] = (byte) (length >> 24 & 0xFF);
        bytes[starter++] = (byte) (length >> 16 & 0xFF);
        bytes[starter++] = (byte) (length >> 8 & 0xFF);
        bytes[starter++] = (byte) (length & 0xFF);
        return 4;
    }
}
