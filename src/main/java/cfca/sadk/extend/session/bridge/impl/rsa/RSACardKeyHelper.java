/*
 * Factory methods that turn JCA RSA keys, or raw card-format byte blocks, into the card key
 * classes of this package. The byte-block builders check their arguments and construct the key; on
 * failure they log part of the data and rethrow as CryptoException, and the internal builders also
 * demand a positive key index. buildPublicKey and buildPrivateKey return card keys unchanged and
 * convert other RSA keys by passing their numbers through the RSACard parameter classes. A private
 * CRT key is converted only when every component passes the size checks in
 * isValidRSAPrivateCrtKey.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cfca.sadk.system.logging.LoggerManager;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class RSACardKeyHelper {
	
	private RSACardKeyHelper() {		
	}
	
	public final static RSAPublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoParameterException("RSACard buildExternalPublicKey failure with null publicKey");
		}
		RSAPublicKey pubKey;
		// Card keys are returned as they are; any other RSAPublicKey is rebuilt from its modulus
		// and exponent, so the provider's original object is not kept.
		if (publicKey instanceof RSACardPublicKey) {
			pubKey = (RSACardPublicKey) publicKey;
		} else if (publicKey instanceof RSAPublicKey) {
			byte[] keyData = buildExternalKeyData((RSAPublicKey) publicKey);
			pubKey = RSACardPublicKey.buildExternalSoftKey(keyData);
		} else {
			throw new CryptoException("RSACard buildExternalPublicKey failure with not support key: " + publicKey.getClass());
		}

		return pubKey;
	}

	/**
	 * 构建外部软件PUBLIC KEY
	 * 
	 * @param pubKeyData
	 * @throws CryptoException
	 */
	public final static RSAPublicKey buildExternalPublicKey(byte[] pubKeyData) throws CryptoException {
		if (pubKeyData == null) {
			throw new CryptoParameterException("RSACard buildExternalPublicKey failure with null pubKeyData");
		}
		try {
			return RSACardPublicKey.buildExternalSoftKey(pubKeyData);
		} catch (Exception e) {
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				// The log call runs only when error logging is enabled, so dump4KPartData is not
				// computed otherwise.
				LoggerManager.exceptionLogger.error("RSACard buildExternalPublicKey failure with invalid pubKeyData: {}", DataHelper.dump4KPartData(pubKeyData), e);
			}
			throw new CryptoException("RSACard buildExternalPublicKey failure with invalid pubKeyData", e);
		}
	}

	/**
	 * 构建内部硬件PUBLIC KEY
	 * 
	 * @param keyIndex 只支持 keyIndex > 0.
	 * @param keyUsage
	 * @param pubKeyData
	 * @throws CryptoException
	 */
	public final static RSAPublicKey buildInternalPublicKey(
		int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
		// Checked before any parsing, so a bad index is reported with its value instead of being
		// wrapped as invalid pubKeyData by the catch below.
		if (keyIndex <= 0) {
			throw new CryptoParameterException("RSACard buildInternalPublicKey failure with keyIndex=" + keyIndex);
		}
		if (pubKeyData == null) {
			throw new CryptoParameterException("RSACard buildInternalPublicKey failure with null pubKeyData");
		}
		try {
			return RSACardPublicKey.buildInternalHardKey(keyIndex, keyUsage, pubKeyData);
		} catch (Exception e) {
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				LoggerManager.exceptionLogger.error(
					"RSACard buildInternalPublicKey failure with invalid pubKeyData: {}, keyIndex={}", 
										DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
			}
			throw new CryptoException("RSACard buildInternalPublicKey failure with invalid pubKeyData", e);
		}
	}

	/**
	 * 构建特定 JCA 和 硬件PrivateKey
	 * 
	 * @param privateKey
	 * @throws CryptoException
	 */
	public final static RSAPrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {		
		if (privateKey == null) {
			throw new CryptoParameterException("RSACard buildExternalPrivateKey failure with null privateKey");
		}		
		RSAPrivateKey privKey;		
		if (privateKey instanceof RSACardExternalPrivateKey) {
			privKey = (RSACardExternalPrivateKey) privateKey;
		} else if (privateKey instanceof RSACardInternalPrivateKey) {
			privKey = (RSACardInternalPrivateKey) privateKey;
		} else if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
			// A key that fails the size checks is not converted and is returned as the original
			// object, so the result can be a plain JCA key rather than a card key.
			boolean valid = isValidRSAPrivateCrtKey(crtKey);
			if (valid) {
				// 利用BC接口,将PrivateKey的数据作为外部导入的private key.
				byte[] keyData = buildExternalKeyData(crtKey);
				privKey = new RSACardExternalPrivateKey(keyData);
			} else {
				privKey = (RSAPrivateKey) privateKey;
			}
		} else if (privateKey instanceof RSAPrivateKey) {
			privKey = (RSAPrivateKey) privateKey;
		} else {
			throw new CryptoParameterException("RSACard buildExternalPrivateKey failure with not RSAPrivateKey");
		}
	
		return privKey;
	}

	/**
	 * 构建外部软件PRIVATE KEY
	 * 
	 * @param priKeyData
	 * @throws CryptoException
	 */
	public final static RSAPrivateKey buildExternalPrivateKey(byte[] priKeyData) throws CryptoException {
		if (priKeyData == null) {
			throw new CryptoParameterException("RSACard buildExternalPrivateKey failure with null priKeyData");
		}
		try {
			// Any exception from parsing, unchecked ones included, is logged and wrapped, so
			// callers see only CryptoException.
			return new RSACardExternalPrivateKey(priKeyData);
		} catch (Exception e) {
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				LoggerManager.exceptionLogger.error("RSACard buildExternalPrivateKey failure with invalid priKeyData: {}", DataHelper.dump4KPartData(priKeyData), e);
			}
			throw new CryptoException("RSACard buildExternalPrivateKey failure with invalid priKeyData", e);
		}
		
	}

	/**
	 * 构建内部硬件PRIVATE KEY
	 * 
	 * @param keyIndex 只支持 keyIndex > 0.
	 * @param keyUsage
	 * @param pubKeyData
	 * @throws CryptoException
	 */
	public final static RSAPrivateKey buildInternalPrivateKey(
		int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
		// As in buildInternalPublicKey, the index is checked before construction so it is not
		// reported as bad data; the constructor checks it again.
		if (keyIndex <= 0) {
			throw new CryptoParameterException("RSACard buildInternalPrivateKey failure with keyIndex=" + keyIndex);
		}
		if (pubKeyData == null) {
			throw new CryptoParameterException("RSACard buildInternalPrivateKey failure with null pubKeyData");
		}
		try {
			return new RSACardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
		} catch (Exception e) {
			if (LoggerManager.exceptionLogger.isErrorEnabled()) {
				LoggerManager.exceptionLogger.error(
					"RSACard buildInternalPrivateKey failure with invalid pubKeyData: {}, keyIndex={}", 
										DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
			}
			throw new CryptoException("RSACard buildInternalPrivateKey failure with invalid pubKeyData", e);
		}
	}

	/**
	 * 由PUBLIC KEY导出底层接口所需的字节数据
	 * 
	 * @param publicKey
	 * @throws CryptoException
	 */
	private final static byte[] buildExternalKeyData(RSAPublicKey publicKey) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoParameterException("RSACard buildExternalKeyData failure: missing publicKey");
		}

		// The first argument false marks these BC parameters as a public key;
		// RSACardRefPublicKeyParams then produces the card key data from them.
		RSAKeyParameters params = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
		RSACardRefPublicKeyParams keyParameters = new RSACardRefPublicKeyParams(params);
		// Cloned, so the returned array is not shared with the parameter object.
		return keyParameters.keyData.clone();
	}

	/**
	 * 由PRIVATE KEY导出底层接口所需的字节数据 mudulus pubExp prvExp prime1P prime2Q prime1ExpP
	 * prime2ExpQ crtCoeff
	 * 
	 * @param privateKey
	 * @throws CryptoException
	 */
	private final static byte[] buildExternalKeyData(RSAPrivateCrtKey privateKey) throws CryptoException {
		if (privateKey == null) {
            throw new CryptoParameterException("RSACard buildExternalKeyData failure: missing privateKey");
        }
        // Arguments follow the BC constructor order: modulus, public and private exponent, P, Q,
        // the two prime exponents, then the CRT coefficient.
        RSAPrivateCrtKeyParameters params = new RSAPrivateCrtKeyParameters(
                privateKey.getModulus(),
                privateKey.getPublicExponent(),
                privateKey.getPrivateExponent(),
                privateKey.getPrimeP(), 
                privateKey.getPrimeQ(),
                privateKey.getPrimeExponentP(), 
                privateKey.getPrimeExponentQ(), 
                privateKey.getCrtCoefficient());

        RSACardRefPrivateKeyParams keyParameters = new RSACardRefPrivateKeyParams(params);

        return keyParameters.keyData.clone();
	}

	private final static boolean isValidRSAPrivateCrtKey(RSAPrivateCrtKey crtKey) {
		boolean isValidRSAPrivateCrtKey;
		if (crtKey == null) {
			isValidRSAPrivateCrtKey = false;
		} else {
			// Limits: the modulus and the private exponent may have up to 4096 bits, the public
			// exponent up to 32 bits, and each CRT component up to half the byte-aligned modulus
			// length.
			int modulusBitsLengthLimited = 4096;
			int exponentBitsLengthLimited = 32;
			BigInteger n = crtKey.getModulus();
			BigInteger e = crtKey.getPublicExponent();
			// Rounds up to a multiple of 8: a 2047-bit modulus gives (7+2047)>>3<<3 = 2048, so the
			// primes and CRT values may have up to 1024 bits; a 4097-bit modulus already fails the
			// first check.
			int modulusBitsLength = ((7 + n.bitLength()) >> 3 << 3);// 按照8位对齐
			int othersBitsLength = modulusBitsLength >> 1;
			BigInteger d = crtKey.getPrivateExponent();
			// The && chain stops at the first component that fails; a null component also fails,
			// because checkBitLength returns false for null.
			isValidRSAPrivateCrtKey = checkBitLength(n, modulusBitsLengthLimited)
					&& checkBitLength(e, exponentBitsLengthLimited)
					&& checkBitLength(d, modulusBitsLengthLimited) 
					&& checkBitLength(crtKey.getPrimeP(), othersBitsLength) 
					&& checkBitLength(crtKey.getPrimeQ(), othersBitsLength) 
					&& checkBitLength(crtKey.getPrimeExponentP(), othersBitsLength)
					&& checkBitLength(crtKey.getPrimeExponentQ(), othersBitsLength)
					&& checkBitLength(crtKey.getCrtCoefficient(), othersBitsLength);
		}
		return isValidRSAPrivateCrtKey;
	}

	private final static boolean checkBitLength(BigInteger x, int bitLengthLimited) {
		boolean isValidParameter;
        if (x == null) {
            isValidParameter = false;
        } else {
            int bitLength = x.bitLength();
            // Zero has bit length 0 and is rejected, as is any value longer than the limit.
            isValidParameter = (bitLength > 0) && (bitLength <= bitLengthLimited);
        }

        return isValidParameter;
	}
}
