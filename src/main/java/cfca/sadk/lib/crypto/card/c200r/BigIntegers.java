/*
 * Reads and writes the fixed-size big-endian fields of RSAref key blobs for RSARefPublicKeyParams
 * and RSARefPrivateKeyParams. The modulus bit count in the first four bytes must be byte-aligned
 * and at most 4096. Each number is copied unsigned and right-aligned into its field. Size
 * violations raise CardParameterException.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * <ul>
 * <li>C200R RSAref密鑰碼流的大數工具類</li>
 * <li>描述：GM/T 0018 RSAref結構(RSAref_MAX_BITS=4096)：首4字節為大端的模長bits，
 * 其後各大數字段為無符號大端、右對齊、前補零</li>
 * </ul>
 */
public final class BigIntegers {

	/*
	 * RSAref_MAX_BITS
	 */
	static final int MAX_BITS = 4096;

	/*
	 * RSAref_MAX_LEN: m, e, d字段長度
	 */
	static final int MAX_LEN = 512;

	/*
	 * RSAref_MAX_PLEN: p, q, dp, dq, coef字段長度
	 */
	static final int MAX_PLEN = 256;

	private BigIntegers() {
		// nop
	}

	/**
	 * 讀取RSAref密鑰碼流首4字節(大端)的模長bits：(0, 4096]且按字節對齊
	 *
	 * @param keyData RSAref公鑰或私鑰碼流
	 * @return 模長bits
	 * @throws CardException 碼流無效
	 */
	public static int parseModulusBitLength(byte[] keyData) throws CardException {
		if (keyData == null || keyData.length < 4) {
			throw new CardParameterException("parseModulusBitLength failure with keyData is null/not enough length");
		}
		// Big-endian, so bytes 00 00 08 00 give 2048.
		int bitLength = ((keyData[0] & 0xFF) << 24) | ((keyData[1] & 0xFF) << 16) | ((keyData[2] & 0xFF) << 8)
				| (keyData[3] & 0xFF);
		// A multiple of 8 converts exactly to a byte count. This rejects 1025, and also a negative
		// int produced by a first byte of 0x80 or more.
		if (bitLength <= 0 || bitLength > MAX_BITS || (bitLength & 7) != 0) {
			throw new CardParameterException("parseModulusBitLength failure with bits=" + bitLength);
		}
		return bitLength;
	}

	/*
	 * 模長bits：模數位長按字節對齊
	 */
	static int modulusBitLength(BigInteger modulus) throws CardException {
		// Rounds up to whole bytes: a 2047-bit modulus gives 2048, and a 2049-bit modulus gives
		// 2056.
		int bitLength = ((modulus.bitLength() + 7) >> 3) << 3;
		if (modulus.signum() <= 0 || bitLength > MAX_BITS) {
			throw new CardParameterException("modulus invalid with bitLength=" + modulus.bitLength());
		}
		return bitLength;
	}

	/*
	 * 校驗模數與碼流中的模長bits一致
	 */
	static void checkModulus(int bitLength, BigInteger modulus) throws CardException {
		// The header must equal the modulus length rounded up to bytes, so a 2048 header with a
		// 2040-bit modulus fails.
		if (modulus.signum() <= 0 || ((modulus.bitLength() + 7) >> 3) << 3 != bitLength) {
			throw new CardParameterException("modulus invalid with bits=" + bitLength + ", modulusBitLength="
					+ modulus.bitLength());
		}
	}

	/*
	 * 寫入大端的模長bits
	 */
	static void copyBitLength(int bitLength, byte[] keyData) {
		keyData[0] = (byte) (bitLength >>> 24);
		keyData[1] = (byte) (bitLength >>> 16);
		keyData[2] = (byte) (bitLength >>> 8);
		keyData[3] = (byte) bitLength;
	}

	static BigInteger parseBigInteger(byte[] keyData, int offset, int length) {
		// Leading zero padding does no harm, because the bytes are read as a positive number.
		return new BigInteger(1, Arrays.copyOfRange(keyData, offset, offset + length));
	}

	/*
	 * 寫入大數：無符號大端、右對齊
	 */
	static void copyBigInteger(String paramName, BigInteger x, byte[] keyData, int offset, int length)
			throws CardException {
		if (x == null || x.signum() < 0) {
			throw new CardParameterException(String.format("copyBigInteger[%s] failure with input is null/negative", paramName));
		}
		byte[] data = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(x);
		if (data.length > length) {
			throw new CardParameterException(String.format("copyBigInteger[%s] failure with input length=%s > %s",
					paramName, data.length, length));
		}
		// Writes only the last data.length bytes of the field. Callers pass freshly allocated
		// arrays, so the leading bytes are already zero.
		System.arraycopy(data, 0, keyData, offset + length - data.length, data.length);
	}
}
