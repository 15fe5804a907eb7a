package cfca.sadk.algorithm.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * 对称加密参数: 算法类型、密钥、初始向量(CBC模式), 以及算法库(JNI)的算法标识 nidType
 */
public class SymmetricParams {

	/** 算法类型(DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4 ...) */
	final String mechanismType;
	/** 密钥 */
	final byte[] symmetricKey;
	/** 初始向量(CBC模式需要) */
	final byte[] iv;
	/** 算法类型与算法参数(iv=CBCParam.IV) */
	final Mechanism mechanism;
	/** 算法库(JNI)的算法标识: 5 RC4, 33 DESede/ECB, 44 DESede/CBC, 923 SM4/CBC; 0 表示算法库不支持 */
	final int nidType;

	/**
	 * @param mechanismType 算法类型
	 * @param symmetricKey 密钥(DESede 24字节/SM4 16字节/AES 大于等于16字节/RC4 16字节)
	 * @param iv 初始向量(CBC模式需要, DESede 8字节/SM4、AES 16字节), 其他为null
	 */
	public SymmetricParams(String mechanismType, byte[] symmetricKey, byte[] iv) {
		this.mechanismType = mechanismType;
		this.symmetricKey = symmetricKey;
		this.iv = iv;
		this.mechanism = new Mechanism(mechanismType, iv == null ? null : new CBCParam(iv));
		if ("RC4".equals(mechanismType)) {
			this.nidType = 5;
		}else if ("DESede/ECB/PKCS7Padding".equals(mechanismType)) {
			this.nidType = 33;
		}else if ("DESede/CBC/PKCS7Padding".equals(mechanismType)) {
			this.nidType = 44;
		}else if ("SM4/CBC/PKCS7Padding".equals(mechanismType)) {
			this.nidType = 923;
		}else {
			this.nidType = 0;
		}
	}

	/**
	 * @param withIV 是否带初始向量(CBC模式)
	 * @return ParametersWithIV(密钥, iv) 或 KeyParameter(密钥)
	 */
	CipherParameters buildCipherParameters(boolean withIV) {
		KeyParameter key = new KeyParameter(symmetricKey);
		if (withIV) {
			return new ParametersWithIV(key, iv);
		}
		return key;
	}
}
