/*
 * Converts in both directions between the 2820-byte RSAref private key blob and BouncyCastle CRT
 * parameters. Parsing checks the length, validates the header bits against the modulus, reads the
 * eight fields at fixed offsets and keeps a copy of the input. Building writes the header and each
 * component right-aligned into a zeroed blob. The first 1028 bytes match the public key layout.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

/**
 * <ul>
 * <li>GM/T 0018 RSArefPrivateKey(2820字節)與BC私鑰參數之間的轉換</li>
 * <li>佈局：bits(4) | m[512] | e[512] | d[512] | p[256] | q[256] | dp[256] | dq[256] | coef[256]，
 * 前1028字節即RSArefPublicKey</li>
 * </ul>
 */
public final class RSARefPrivateKeyParams {

	/**
	 * 4 + 3×512 + 5×256 = 2820 bytes.
	 */
	static final int KEY_DATA_LENGTH = 4 + 3 * BigIntegers.MAX_LEN + 5 * BigIntegers.MAX_PLEN;

	/**
	 * The offsets chain on from the public layout. D_OFFSET is 1028 and P_OFFSET is 1540.
	 * COEF_OFFSET is 2564, which leaves exactly 256 bytes to the end.
	 */
	static final int D_OFFSET = RSARefPublicKeyParams.E_OFFSET + BigIntegers.MAX_LEN;

	static final int P_OFFSET = D_OFFSET + BigIntegers.MAX_LEN;

	static final int Q_OFFSET = P_OFFSET + BigIntegers.MAX_PLEN;

	static final int DP_OFFSET = Q_OFFSET + BigIntegers.MAX_PLEN;

	static final int DQ_OFFSET = DP_OFFSET + BigIntegers.MAX_PLEN;

	static final int COEF_OFFSET = DQ_OFFSET + BigIntegers.MAX_PLEN;

	/*
	 * BC私鑰參數
	 */
	public final RSAPrivateCrtKeyParameters params;

	/*
	 * RSArefPrivateKey碼流
	 */
	public final byte[] keyData;

	/*
	 * 解析RSArefPrivateKey碼流
	 */
	public RSARefPrivateKeyParams(byte[] priKeyData) throws CardException {
		if (priKeyData == null || priKeyData.length != KEY_DATA_LENGTH) {
			throw new CardParameterException("RSARefPrivateKeyParams failure with priKeyData is null/length invalid");
		}
		int bitLength = BigIntegers.parseModulusBitLength(priKeyData);
		BigInteger modulus = BigIntegers.parseBigInteger(priKeyData, RSARefPublicKeyParams.M_OFFSET, BigIntegers.MAX_LEN);
		// Only the modulus is checked against the header; the other fields are taken as read.
		BigIntegers.checkModulus(bitLength, modulus);
		try {
			this.params = new RSAPrivateCrtKeyParameters(modulus,
					BigIntegers.parseBigInteger(priKeyData, RSARefPublicKeyParams.E_OFFSET, BigIntegers.MAX_LEN),
					BigIntegers.parseBigInteger(priKeyData, D_OFFSET, BigIntegers.MAX_LEN),
					BigIntegers.parseBigInteger(priKeyData, P_OFFSET, BigIntegers.MAX_PLEN),
					BigIntegers.parseBigInteger(priKeyData, Q_OFFSET, BigIntegers.MAX_PLEN),
					BigIntegers.parseBigInteger(priKeyData, DP_OFFSET, BigIntegers.MAX_PLEN),
					BigIntegers.parseBigInteger(priKeyData, DQ_OFFSET, BigIntegers.MAX_PLEN),
					BigIntegers.parseBigInteger(priKeyData, COEF_OFFSET, BigIntegers.MAX_PLEN));
		} catch (IllegalArgumentException e) {
			// A rejection from the BouncyCastle constructor becomes CardParameterException, the
			// same type as the length and header failures.
			throw new CardParameterException("RSARefPrivateKeyParams failure: " + e.getMessage());
		}
		// Cloned, so later changes to the caller's array leave keyData unchanged.
		this.keyData = priKeyData.clone();
	}

	/*
	 * 構建RSArefPrivateKey碼流
	 */
	public RSARefPrivateKeyParams(RSAPrivateCrtKeyParameters params) throws CardException {
		if (params == null) {
			throw new CardParameterException("RSARefPrivateKeyParams failure with params is null");
		}
		this.params = params;
		this.keyData = new byte[KEY_DATA_LENGTH];
		// bits is the modulus length rounded up to bytes. A modulus over 4096 bits throws before
		// any field is written.
		BigIntegers.copyBitLength(BigIntegers.modulusBitLength(params.getModulus()), keyData);
		BigIntegers.copyBigInteger("m", params.getModulus(), keyData, RSARefPublicKeyParams.M_OFFSET, BigIntegers.MAX_LEN);
		BigIntegers.copyBigInteger("e", params.getPublicExponent(), keyData, RSARefPublicKeyParams.E_OFFSET, BigIntegers.MAX_LEN);
		BigIntegers.copyBigInteger("d", params.getExponent(), keyData, D_OFFSET, BigIntegers.MAX_LEN);
		BigIntegers.copyBigInteger("p", params.getP(), keyData, P_OFFSET, BigIntegers.MAX_PLEN);
		BigIntegers.copyBigInteger("q", params.getQ(), keyData, Q_OFFSET, BigIntegers.MAX_PLEN);
		BigIntegers.copyBigInteger("dp", params.getDP(), keyData, DP_OFFSET, BigIntegers.MAX_PLEN);
		BigIntegers.copyBigInteger("dq", params.getDQ(), keyData, DQ_OFFSET, BigIntegers.MAX_PLEN);
		// coef holds qInv. Any CRT component longer than 256 bytes throws, so primes over 2048
		// bits are rejected.
		BigIntegers.copyBigInteger("coef", params.getQInv(), keyData, COEF_OFFSET, BigIntegers.MAX_PLEN);
	}
}
