/*
 * Converts between the 1028-byte RSAref public key blob and BouncyCastle RSAKeyParameters. The
 * byte[] constructor validates the length and header, reads m and e from fixed offsets and clones
 * the input. The other constructor derives bits from the modulus and writes both numbers
 * right-aligned.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/**
 * <ul>
 * <li>GM/T 0018 RSArefPublicKey(1028字節)與BC公鑰參數之間的轉換</li>
 * <li>佈局：bits(4) | m[512] | e[512]</li>
 * </ul>
 */
public final class RSARefPublicKeyParams {

	/**
	 * 4 + 2×512 = 1028 bytes, which places E_OFFSET at 516.
	 */
	static final int KEY_DATA_LENGTH = 4 + 2 * BigIntegers.MAX_LEN;

	static final int M_OFFSET = 4;

	static final int E_OFFSET = M_OFFSET + BigIntegers.MAX_LEN;

	/*
	 * 模長bits
	 */
	public final int bitLength;

	/*
	 * BC公鑰參數
	 */
	public final RSAKeyParameters params;

	/*
	 * RSArefPublicKey碼流
	 */
	public final byte[] keyData;

	/*
	 * 解析RSArefPublicKey碼流
	 */
	public RSARefPublicKeyParams(byte[] pubKeyData) throws CardException {
		if (pubKeyData == null || pubKeyData.length != KEY_DATA_LENGTH) {
			throw new CardParameterException("RSARefPublicKeyParams failure with pubKeyData is null/length invalid");
		}
		this.bitLength = BigIntegers.parseModulusBitLength(pubKeyData);
		BigInteger modulus = BigIntegers.parseBigInteger(pubKeyData, M_OFFSET, BigIntegers.MAX_LEN);
		BigIntegers.checkModulus(bitLength, modulus);
		BigInteger exponent = BigIntegers.parseBigInteger(pubKeyData, E_OFFSET, BigIntegers.MAX_LEN);
		try {
			// false marks these as public-key parameters.
			this.params = new RSAKeyParameters(false, modulus, exponent);
		} catch (IllegalArgumentException e) {
			throw new CardParameterException("RSARefPublicKeyParams failure: " + e.getMessage());
		}
		// Cloned, so later changes to the caller's array leave keyData unchanged.
		this.keyData = pubKeyData.clone();
	}

	/*
	 * 構建RSArefPublicKey碼流
	 */
	public RSARefPublicKeyParams(RSAKeyParameters params) throws CardException {
		if (params == null) {
			throw new CardParameterException("RSARefPublicKeyParams failure with params is null");
		}
		// The derived bit count is byte-aligned, for example 2048 for a 2048-bit modulus. It is
		// stored both in the field and in the blob header.
		this.bitLength = BigIntegers.modulusBitLength(params.getModulus());
		this.params = params;
		this.keyData = new byte[KEY_DATA_LENGTH];
		BigIntegers.copyBitLength(bitLength, keyData);
		BigIntegers.copyBigInteger("m", params.getModulus(), keyData, M_OFFSET, BigIntegers.MAX_LEN);
		BigIntegers.copyBigInteger("e", params.getExponent(), keyData, E_OFFSET, BigIntegers.MAX_LEN);
	}
}
