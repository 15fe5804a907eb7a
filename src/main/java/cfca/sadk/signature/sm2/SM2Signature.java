/*
 * Signs or verifies SM2 signatures over a digest of the message, with the digest and the curve
 * operations done either natively through JNI or in Java. Callers first call initSign or
 * initVerify, which accept SM2 keys or convert generic EC keys and reset the digest. They may then
 * feed prefix data such as a Z value through update, and finally call sign or verify with the
 * message. The digest state, the key and the initialised flag are shared across these calls, and
 * sign and verify clear them in finally, so each operation needs a fresh init.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import cfca.sadk.lib.crypto.jni.JNISM2;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 简版sm2signature
 *
 */
public class SM2Signature {

	/**
	 * Chosen once in the constructor, it selects both the digest class and whether JNISM2 or
	 * BCSoftSM2 does the signing math.
	 */
	private final boolean jniFlag;
	/**
	 * Accumulates everything passed to update plus the source data given to sign or verify, and is
	 * reset by each init and after each operation.
	 */
	private final Digest hash;
	/**
	 * Set by either init method and cleared after every sign or verify, so update, sign and verify
	 * fail until a key is set again.
	 */
	private boolean initedKey = false;
	private GMTPrivateKey priKey;
	private GMTPublicKey pubKey;

	public SM2Signature() throws PKIException {
		// The no-argument constructor always uses the Java implementation.
		this(false);
	}

	/** 
	 * @param jniFlag true-> 通过jni调用本地动态库，false->纯java实现
	 */
	public SM2Signature(boolean jniFlag) throws PKIException {
		if (jniFlag) {
			this.hash = new JNIDigest(922);
		} else {
			this.hash = new SM3Digest();
		}
		this.jniFlag = jniFlag;
	}

	/**
	 * 签名的时候初始化私钥
	 *
	 * @param privateKey 私钥
     */
	public final void initSign(PrivateKey privateKey) throws PKIException {

		if (privateKey == null) {
			throw new PKIException("SM2Signature@initSign required privateKey not null");
		}

		if (privateKey instanceof GMTPrivateKey) {
			this.priKey = (GMTPrivateKey) privateKey;
		} else {
			if (privateKey instanceof ECPrivateKey) {
				try {
					// EC private keys that are not SM2 keys are re-created from their encoded
					// form, and a key whose encoding GMTPrivateKey cannot read is reported as an
					// unrecognised type.
					this.priKey = new GMTPrivateKey(privateKey.getEncoded());
				} catch (Exception e) {
					throw new PKIException("SM2Signature@initSign can't recognise key type in SM2 based signer", e);
				}
			} else {
				throw new PKIException("SM2Signature@initSign can't recognise key type in SM2 based signer");
			}
		}
		this.initedKey = true;
		// Resetting here drops any data fed to update before this key was set.
		this.hash.reset();
	}

	/**
	 * 验签的时候初始化公钥
	 *
	 * @param publicKey 公钥
     */
	public final void initVerify(PublicKey publicKey) throws PKIException {

		if (publicKey == null) {
			throw new PKIException("SM2Signature@initVerify required publicKey not null");
		}

		if (publicKey instanceof GMTPublicKey) {
			this.pubKey = (GMTPublicKey) publicKey;
		} else {
			if (publicKey instanceof ECPublicKey) {
				try {
					this.pubKey = new GMTPublicKey(publicKey.getEncoded());
				} catch (Exception e) {
					throw new PKIException("SM2Signature@initVerify Can't recognise key type in SM2 based signer");
				}
			} else {
				throw new PKIException("SM2Signature@initVerify Can't recognise key type in SM2 based signer");
			}
		}
		this.initedKey = true;
		this.hash.reset();
	}

	/**
	 * 验签或者签名时，用来更新原文数据，字节流更新的方式
	 *
	 * @param in 原文内容
     */
	public final void update(byte in) throws PKIException {
		if (!initedKey) {
			throw new PKIException("SM2Signature@update failed: key not yet inited");
		}
		this.hash.update(in);
	}

	/**
	 * 验签或者签名时，用来更新原文数据，字节数据更新的方式
	 *
	 * @param in 原文内容
	 * @param inOff 原文内容偏移下标
	 * @param len 原文内容待处理的长度
     */
	public final void update(byte[] in, int inOff, int len) throws PKIException {
		if (!initedKey) {
			throw new PKIException("SM2Signature@update failed: key not yet inited");
		}
		if (in == null) {
			throw new PKIException("SM2Signature@update failed: required in not null");
		}
		if (inOff < 0) {
			throw new PKIException("SM2Signature@update failed: required inOff>=0");
		}
		if (len < 0) {
			throw new PKIException("SM2Signature@update failed: required len>=0");
		}
		// Rejects ranges past the end of the array: for example, length 10, inOff 8 and len 3
		// fails because 10 - 8 = 2 is less than 3.
		if (in.length - inOff < len) {
			throw new PKIException("SM2Signature@update failed: required in.length-inOff>=len=" + len);
		}
		this.hash.update(in, inOff, len);
	}

	/**
	 * 签名
	 *
	 * @param sourceData 待签的原文数据
	 * @return 签名结果
     */
	public final byte[] sign(byte[] sourceData) throws PKIException {
		try {
			if (!initedKey) {
				throw new PKIException("SM2Signature@sign failed: key not yet inited");
			}
			if (priKey == null) {
				throw new PKIException("SM2Signature@sign failed: priKey not yet inited");
			}
			if (sourceData == null) {
				throw new PKIException("SM2Signature@sign failed: required sourceData not null");
			}

			byte[] hashData = hashData(sourceData);

			byte[] signData;
			if (jniFlag) {
				// The native signer needs the private scalar as exactly 32 bytes and returns R and
				// S separately, which are joined into a 64-byte array with R followed by S.
				byte[] d32Bytes = priKey.getDByBytes();
				if (d32Bytes == null || d32Bytes.length != 32) {
					throw new PKIException("SM2Signature@sign failed: required d32BytesLength=32");
				}
				byte[] R32Bytes = new byte[32];
				byte[] S32Bytes = new byte[32];

				try {
					JNISM2.sign(hashData, d32Bytes, R32Bytes, S32Bytes);
				} catch (PKIException e) {
					throw new PKIException("SM2Signature@sign jni failed", e);
				} catch (Exception e) {
					throw new PKIException("SM2Signature@sign jni failed", e);
				} catch (Throwable e) {
					throw new PKIException("SM2Signature@sign jni failed", e);
				}

				signData = new byte[64];
				System.arraycopy(R32Bytes, 0, signData, 0, 32);
				System.arraycopy(S32Bytes, 0, signData, 32, 32);
			} else {
				try {
					signData  = BCSoftSM2.sign(hashData, priKey.getDByInt(), false);
				} catch (Exception e) {
					throw new PKIException("SM2Signature@sign java failed", e);
				}
			}
			return signData;
		} finally {
			// Clearing the key and digest even on failure means a failed sign cannot reuse the
			// private key or leftover digest input.
			this.initedKey = false;
			this.priKey = null;
			this.hash.reset();
		}
	}

	/**
	 * 验签
	 *
	 * @param signature 签名结果
	 * @param sourceData 原文数据
	 * @return 验签结果，true->验签成功，false->验签失败
     */
	public final boolean verify(byte[] signature, byte[] sourceData) throws PKIException {
		try {
			if (!initedKey) {
				throw new PKIException("SM2Signature@verify failed: key not yet inited");
			}
			if (pubKey == null) {
				throw new PKIException("SM2Signature@verify failed: pubKey not yet inited");
			}
			if (sourceData == null) {
				throw new PKIException("SM2Signature@verify failed: required sourceData not null");
			}
			if (signature == null) {
				throw new PKIException("SM2Signature@verify failed: required signature not null");
			}

			byte[] hashData = hashData(sourceData);
			// The signature is parsed as ASN1SM2Signature and normalised to 64 raw bytes, so the
			// first 32 are R and the last 32 are S for the native call.
			byte[] signData = new ASN1SM2Signature(signature).getRSRaw64Bytes();

			boolean passed;
			if (jniFlag) {
				// The native verifier takes the public point as separate 32-byte X and Y
				// coordinates.
				byte[] X32Bytes = pubKey.getPubXByBytes();
				if (X32Bytes == null || X32Bytes.length != 32) {
					throw new PKIException("SM2Signature@verify failed: required X32BytesLength=32");
				}
				byte[] Y32Bytes = pubKey.getPubYByBytes();
				if (Y32Bytes == null || Y32Bytes.length != 32) {
					throw new PKIException("SM2Signature@verify failed: required Y32BytesLength=32");
				}
				byte[] R32Bytes = new byte[32];
				byte[] S32Bytes = new byte[32];
				System.arraycopy(signData, 0, R32Bytes, 0, 32);
				System.arraycopy(signData, 32, S32Bytes, 0, 32);

				try {
					passed = JNISM2.verify(R32Bytes, S32Bytes, X32Bytes, Y32Bytes, hashData);
				} catch (PKIException e) {
					throw new PKIException("SM2Signature@verify jni failed", e);
				} catch (Exception e) {
					throw new PKIException("SM2Signature@verify jni failed", e);
				} catch (Throwable e) {
					throw new PKIException("SM2Signature@verify jni failed", e);
				}
			} else {
				try {
					// The Java path checks the digest against the raw 64-byte signature using the
					// public point Q.
					passed  = BCSoftSM2.verify(hashData, signData, pubKey.getQ());
				} catch (Exception e) {
					throw new PKIException("SM2Signature@verify jni failed", e);
				}
			}
			return passed;
		} finally {
			this.initedKey = false;
			this.pubKey = null;
			this.hash.reset();
		}
	}

	/**
	 * Appends sourceData after whatever update already fed, then finalises into a buffer sized by
	 * the digest, which also resets the digest for its next use.
	 */
	private final byte[] hashData(byte[] sourceData) throws PKIException {
		try{
			byte[] hashData = new byte[hash.getDigestSize()];
			this.hash.update(sourceData, 0, sourceData.length);
			this.hash.doFinal(hashData, 0);
			return hashData;
		} catch (Exception e) {
			throw new PKIException("SM2Signature@hashData failed", e);
		}
	}
}
