package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import java.security.PublicKey;

/**
 * sm2 sign 简版sm2签名工具类
 *
 */
public class SM2SignUtil {

	/**
	 * 验签，先以userId计算的Z值更新hash
	 *
	 * @param sourceData 原文数据内容
	 * @param userId 用户ID
	 * @param signature 签名数据
	 * @param pubKey 公钥
	 * @return 验签结果，true->验签成功，false->验签失败
	 * @throws PKIException PKIException
	 */
	public static boolean verify(byte[] sourceData, byte[] userId, byte[] signature, PublicKey pubKey)
            throws PKIException {

		// Null data or a null signature returns false instead of throwing. A null key still throws
		// from initVerify.
		if (sourceData == null || signature == null) {
			return false;
		}

		SM2Signature signer = new SM2Signature();
		signer.initVerify(pubKey);
		
		// initVerify 也接受并转换通用的EC公钥
		GMTPublicKey sm2PubKey = (pubKey instanceof GMTPublicKey) ? (GMTPublicKey) pubKey : new GMTPublicKey(pubKey.getEncoded());
		// Z is computed from the key and userId and fed before the message. Only signatures made
		// with the same userId will verify.
		byte[] zvalue = sm2PubKey.calcZ(userId);
		signer.update(zvalue, 0, zvalue.length);

		if (signer.verify(signature, sourceData)) {
			return true;
		}
		return false;
	}

	/**
	 * 验签，不计算Z值
	 *
	 * @param sourceData sourceData
	 * @param signature 签名数据
	 * @param pubKey 公钥
	 * @return 验签结果，true->验签成功，false->验签失败
	 * @throws PKIException PKIException
	 */
	public static boolean verify(byte[] sourceData, byte[] signature, PublicKey pubKey)
            throws PKIException {
		// This form hashes the message alone, so sourceData must already include Z if the signer
		// hashed one.
		if (sourceData == null || signature == null) {
			return false;
		}

		SM2Signature signer = new SM2Signature();
		signer.initVerify(pubKey);

		if (signer.verify(signature, sourceData)) {
			return true;
		}
		return false;
	}
}
