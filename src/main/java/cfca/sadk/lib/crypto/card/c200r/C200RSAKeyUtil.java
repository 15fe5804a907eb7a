/*
 * Converts Java RSA keys into the C200RSAKey forms used by the card code. Keys that are already of
 * a C200 type pass through unchanged. Standard RSAPublicKey and RSAPrivateCrtKey values are copied
 * into Bouncy Castle parameter objects, encoded into byte form by RSARefPublicKeyParams or
 * RSARefPrivateKeyParams, and wrapped as software keys. Private CRT keys are first screened by
 * per-component bit-length limits; a key that fails, or a plain RSAPrivateKey without CRT
 * components, maps to the shared C200RSAInvalidKey instance rather than raising an exception.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * <ul>
 * <li>C200R RSA算法密鑰工具類</li>
 * <li>描述：本類負責JAVA安全編程體系的RSA算法操作過程中認證密鑰校驗，以及内外部密鑰數據轉換</li>
 * </ul>
 */
public final class C200RSAKeyUtil {

	private C200RSAKeyUtil() {
		// nop
	}

	/**
	 * <ul>
	 * <li>描述：將{@link PrivateKey}類型的外部私鑰轉成C200RSA規定的私鑰格式</li>
	 * <li>主要用途：JAVA安全編程體系~自動轉換</li>
	 * </ul>
	 * @param privateKey
	 * @return C200RSAKey
	 * @throws CardException 卡異常
	 */
	public static C200RSAKey buildC200RSAPrivateKey(PrivateKey privateKey) throws CardException {
		C200RSAKey privKey;
		// The C200 wrapper types are tested before the generic interfaces, so a key that is
		// already converted is returned as it is and not encoded again.
		if (privateKey instanceof C200ExternalRSAPrivateKey) {
			privKey = (C200ExternalRSAPrivateKey) privateKey;
		} else if (privateKey instanceof C200InternalRSAPrivateKey) {
			privKey = (C200InternalRSAPrivateKey) privateKey;
		} else if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
			boolean valid = isValidRSAPrivateCrtKey(crtKey);
			if (valid) {
				byte[] keyData = buildExternalKeyData(crtKey);
				privKey = new C200ExternalRSAPrivateKey(keyData);
			} else {
				// 无效的
				privKey = C200RSAInvalidKey.INSTANCE;
			}
		} else if (privateKey instanceof RSAPrivateKey) {
			// 无效的
			privKey = C200RSAInvalidKey.INSTANCE;
		} else {
			// Keys that implement none of the RSA private key interfaces end up here.
			throw new CardException("C200RSACard decrypt failure: not support key: " + privateKey.getClass());
		}
		return privKey;
	}
	
	/**
	 * <ul>
	 * <li>描述：將{@link PublicKey}類型的外部公鑰轉成C200RSA規定的公鑰格式</li>
	 * <li>主要用途：JAVA安全編程體系~自動轉換</li>
	 * </ul>
	 * @param publicKey RSA公鑰
	 * @return C200RSAKey C200R RSA密鑰
	 * @throws CardException 卡異常
	 */
	public static C200RSAKey buildC200RSAPublicKey(PublicKey publicKey) throws CardException {
		C200RSAKey pubKey;
		if (publicKey instanceof C200RSAPublicKey) {
			pubKey = (C200RSAPublicKey) publicKey;
		} else if (publicKey instanceof RSAPublicKey) {
			// Becomes a software key with index -1, so isHardKey() is false for the result.
			byte[] keyData = buildExternalKeyData((RSAPublicKey) publicKey);
			pubKey = C200RSAPublicKey.buildExternalSoftKey(keyData);
		} else {
			throw new CardException("C200RSACard verifyByHash failure: not support key: " + publicKey.getClass());
		}
		return pubKey;
	}

	/**
	 * <ul>
	 * <li>描述：從{@link RSAPublicKey}轉化成外部公鑰内容</li>
	 * <li>主要用途：JAVA安全編程體系~RSA算法過程中認證密鑰校驗，以及外部密鑰數據提取</li>
	 * </ul>
	 * @param publicKey 外部公鑰
	 * @return 外部公鑰碼流
	 */
	private static byte[] buildExternalKeyData(RSAPublicKey publicKey) throws CardException {
		if (publicKey == null) {
			throw new CardParameterException("buildExternalKeyData failure: missing publicKey");
		}
		// The first constructor argument, false, marks the parameters as public rather than
		// private in Bouncy Castle's RSAKeyParameters.
		RSAKeyParameters params = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
		RSARefPublicKeyParams keyParameters = new RSARefPublicKeyParams(params);
		return keyParameters.keyData.clone();
	}

	/**
	 * <ul>
	 * <li>描述：從{@link RSAPrivateCrtKey}轉化成外部私鑰內容</li>
	 * <li>主要用途：JAVA安全編程體系~RSA算法過程中認證密鑰校驗，以及外部密鑰數據提取</li>
	 * </ul>
	 * @param privateKey 外部私鑰
	 * @return 外部私鑰碼流
	 */	
	private static final byte[] buildExternalKeyData(RSAPrivateCrtKey privateKey) throws CardException {
		if (privateKey == null) {
			throw new CardParameterException("buildExternalKeyData failure: missing privateKey");
		}
		// All eight CRT components are copied; this runs only after isValidRSAPrivateCrtKey has
		// accepted the key in buildC200RSAPrivateKey.
		RSAPrivateCrtKeyParameters params = new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey.getPublicExponent(),
				privateKey.getPrivateExponent(), privateKey.getPrimeP(), privateKey.getPrimeQ(), privateKey.getPrimeExponentP(),
				privateKey.getPrimeExponentQ(), privateKey.getCrtCoefficient());
		RSARefPrivateKeyParams keyParameters = new RSARefPrivateKeyParams(params);
		return keyParameters.keyData.clone();
	}

	/**
	 * <ul>
	 * <li>描述：JDK規範中{@link RSAPrivateCrtKey}常見私鑰屬性規格決定的合法性校驗</li>
	 * <li>主要用途：JAVA安全編程體系～增加中間校驗，便于排查問題</li>
	 * </ul>
	 * @param crtKey RSAPrivateCrtKey私鑰
	 * @return 是否校驗成功
	 */
	private static boolean isValidRSAPrivateCrtKey(RSAPrivateCrtKey crtKey) {
		if (crtKey == null) {
			// 空Key
			return false;
		}
		final int modulusBitsLengthLimited = 4096;
		final int exponentBitsLengthLimited = 32;
		BigInteger modulus = crtKey.getModulus();
		BigInteger publicExponent = crtKey.getPublicExponent();
		// Rounds the modulus size up to a whole byte. For example, a 2047-bit modulus gives
		// (2047+7)>>3 = 256 bytes, which is 2048 bits again, so the primes, CRT exponents and
		// coefficient may each have at most 1024 bits.
		int modulusBitsLength = ((modulus.bitLength() + 7) >> 3) << 3;
		int othersBitsLength = modulusBitsLength >> 1;
		BigInteger privateExponent = crtKey.getPrivateExponent();
		// The && chain stops at the first component that is null, zero or too long. The modulus
		// and private exponent may reach 4096 bits and the public exponent 32 bits, so 65537 (17
		// bits) passes.
		return checkBitLength(modulus, modulusBitsLengthLimited) //
				&& checkBitLength(publicExponent, exponentBitsLengthLimited) //
				&& checkBitLength(privateExponent, modulusBitsLengthLimited) //
				&& checkBitLength(crtKey.getPrimeP(), othersBitsLength) //
				&& checkBitLength(crtKey.getPrimeQ(), othersBitsLength) //
				&& checkBitLength(crtKey.getPrimeExponentP(), othersBitsLength) //
				&& checkBitLength(crtKey.getPrimeExponentQ(), othersBitsLength) //
				&& checkBitLength(crtKey.getCrtCoefficient(), othersBitsLength);
	}

	/**
	 * <ul>
	 * <li>描述：校验指定參數的bitLength是否在(0, bitLengthLimited]</li>
	 * <li>主要用途：C200R算法密鑰工具類內部使用</li>
	 * </ul>
	 * @param x 大數
	 * @param bitLengthLimited 大數最大bit長度
	 * @return 是否校验成功
	 */
	private static boolean checkBitLength(BigInteger x, int bitLengthLimited) {
		if (x == null) {
			return false;
		}
		int bitLength = x.bitLength();
		// A zero component has bit length 0 and so fails, the same as null.
		return bitLength > 0 && bitLength <= bitLengthLimited;
	}

}
