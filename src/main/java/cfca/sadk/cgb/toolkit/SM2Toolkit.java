/*
 * Wraps SM2 key generation, key loading, encryption, decryption, signing and verification in
 * methods that check their arguments and turn library failures into PKIException. The three
 * key-pair builders all end in SM2BuildKeyPair. It reads the private key and the first
 * certificate's public key from an SM2 container, which can be given as bytes, as Base64 text or
 * as a file path. SM2Sign and SM2Verify both hash the data with the private SM3 helper, putting
 * the Z value from the public key in front of the data, so both sides must use the same key's Z
 * for their digests to match. The class has no fields, so its methods need no call order.
 */
package cfca.sadk.cgb.toolkit;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2Crypto;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.crypto.generators.SM2KeyPairGenerator;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * <p><b>SM2算法工具类</b></p><br>
 * <b>请重点说明：</b><br>
 * 【输入】各函数输入参数中，String类型为Base64编码数据、byte[]类型不会进行编码处理<br>
 * 【输出】各函数输出结果，byte[]类型会返回未经Hex编码/Base64编码数据<br>
 * 【二进制】SM2Toolkit类中，不存在二进制书写方式，如：0xDD<br>
 *
 */

public final class SM2Toolkit {
	
	/**
	 * 生成SM2国密密钥对<br> 
	 * 【输入】无输入参数<br>
	 * 【输出】执行成功返回SM2密钥对，异常返回PKIException<br>
	 * 
	 * @return 执行成功返回SM2密钥对，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final KeyPair SM2GenerateKeyPair() throws PKIException {
		try {
			return SM2KeyPairGenerator.SM2GenerateKeyPair();
		}catch (Exception e) {
			// Any generator failure, checked or unchecked, reaches the caller as PKIException with
			// the cause attached.
			throw new PKIException("generate keypair failure", e);
		}
	}
	
	/**
	 * 构建SM2国密密钥对<br> 
	 * 【输入】sm2Base64Text，SM2文件内容的base64编码<br>
	 * 【输入】sm2FilePassword，SM2文件的口令<br>
	 * 【输出】执行成功返回SM2密钥对，异常返回PKIException<br>
	 * 
	 * @param sm2Base64Text    	SM2文件内容的base64编码
	 * @param sm2FilePassword 	SM2文件的口令<br>
	 * @return 执行成功返回SM2密钥对，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final KeyPair SM2BuildKeyPairByText(String sm2Base64Text, String sm2FilePassword) throws PKIException {
		if (sm2Base64Text == null)
			throw new IllegalArgumentException("null not allowed for sm2Base64Text");
		if (sm2FilePassword == null)
			throw new IllegalArgumentException("null not allowed for sm2FilePassword");
		// Decoding and building share one try, so a PKIException thrown by SM2BuildKeyPair is
		// wrapped again under the generic build keypair message, with the specific message kept
		// only in the cause.
		try {
			byte[] b = Base64.decode(sm2Base64Text);
			return SM2BuildKeyPair(b, sm2FilePassword);
		} catch (Exception e) {
			throw new PKIException("build keypair failure", e);
		}
	}
	
	/**
	 * 构建SM2国密密钥对<br> 
	 * 【输入】sm2FilePath，sm2文件路径<br>
	 * 【输入】sm2FilePassword，SM2文件的口令<br>
	 * 【输出】执行成功返回SM2密钥对，异常返回PKIException<br>
	 * 
	 * @param sm2FilePath     	sm2文件路径
	 * @param sm2FilePassword 	SM2文件的口令<br>
	 * @return 执行成功返回SM2密钥对，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final KeyPair SM2BuildKeyPairByFile(String sm2FilePath, String sm2FilePassword) throws PKIException {
		if (sm2FilePath == null)
			throw new IllegalArgumentException("null not allowed for sm2FilePath");
		if (sm2FilePassword == null)
			throw new IllegalArgumentException("null not allowed for sm2FilePassword");
		
		byte[] sm2Bytes = null;
		// Only the file read is wrapped here. SM2BuildKeyPair runs outside this try, so its own
		// not-found messages reach the caller unchanged.
		try {
			sm2Bytes = FileHelper.read(sm2FilePath);
		} catch (Exception e) {
			throw new PKIException("sm2FilePath read failure", e);
		}
		
		return SM2BuildKeyPair(sm2Bytes, sm2FilePassword);
	}
	
	/**
	 * 构建SM2国密密钥对<br> 
	 * 【输入】sm2Bytes，SM2文件字节数组<br>
	 * 【输入】sm2FilePassword，SM2文件的口令<br>
	 * 【输出】执行成功返回SM2密钥对，异常返回PKIException<br>
	 * 
	 * @param sm2Bytes        SM2文件字节数组
	 * @param sm2FilePassword SM2文件的口令
	 * @return 执行成功返回SM2密钥对 执行异常返回PKIException
	 * @throws PKIException 异常
	 */
	private final KeyPair SM2BuildKeyPair(byte[] sm2Bytes, String sm2FilePassword) throws PKIException {
		if (sm2Bytes == null)
			throw new IllegalArgumentException("null not allowed for sm2Bytes");
		if (sm2FilePassword == null)
			throw new IllegalArgumentException("null not allowed for sm2FilePassword");

		// The container is parsed outside the try, so a failure in this constructor is not wrapped
		// with the build keypair message.
		PKCS12_SM2 pkcs12 = new PKCS12_SM2(sm2Bytes);

		// PKIException is caught first and rethrown as it is, so the two not-found messages below
		// are not rewrapped by the generic handler.
		try {
			PrivateKey sm2Privatekey = pkcs12.getPrivateKey(sm2FilePassword);
			if (sm2Privatekey == null) 
				throw new PKIException("build keypair failure: not found sm2PrivateKey");
			
			X509Cert[] sm2Certs = pkcs12.getPublicCert();
			if (sm2Certs == null || sm2Certs.length == 0)
				throw new PKIException("build keypair failure: not found sm2PublicKey");
			
			// When the container holds several certificates, only the first one's public key is
			// paired with the private key.
			return new KeyPair(sm2Certs[0].getPublicKey(), sm2Privatekey);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("build keypair failure", e);
		}
	}
	
	/**
	 * 构建cfca.sadk.algorithm.sm2.SM2PublicKey实例<br> 
	 * 【输入】sm2Base64PublicKey，SM2公钥编码的base64编码原文<br>
	 * 【输出】执行成功返回cfca.sadk.algorithm.sm2.SM2PublicKey实例，异常返回PKIException<br>
	 * 
	 * @param sm2Base64PublicKey SM2公钥编码的base64编码原文
	 * @return 执行成功返回cfca.sadk.algorithm.sm2.SM2PublicKey实例，异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final PublicKey SM2BuildPublicKey(String sm2Base64PublicKey) throws PKIException {
		if (sm2Base64PublicKey == null) 
			throw new IllegalArgumentException("null not allowed for sm2Base64PublicKey");
		
		// Base64 decoding errors and key-parsing errors are both reported as build sm2PublicKey
		// failure, with the cause attached.
		try {
			byte[] encoding = Base64.decode(sm2Base64PublicKey);
			return new SM2PublicKey(encoding);
		} catch (Exception e) {
			throw new PKIException("build sm2PublicKey failure", e);
		}
	}
	
	/**
	 * 构建cfca.sadk.algorithm.sm2.SM2PrivateKey实例<br> 
	 * 【输入】sm2Base64PrivateKey，SM2私钥编码的base64编码原文<br>
	 * 【输出】执行成功返回cfca.sadk.algorithm.sm2.SM2PrivateKey实例，异常返回PKIException<br>
	 * 
	 * @param sm2Base64PrivateKey SM2私钥编码的base64编码原文
	 * @return 执行成功返回cfca.sadk.algorithm.sm2.SM2PrivateKey实例，异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final PrivateKey SM2BuildPrivateKey(String sm2Base64PrivateKey) throws PKIException {
		if (sm2Base64PrivateKey == null)
			throw new IllegalArgumentException("null not allowed for sm2Base64PrivateKey");
		
		try {
			byte[] encoding = Base64.decode(sm2Base64PrivateKey);
			return SM2PrivateKey.getInstance(encoding);
		} catch (Exception e) {
			throw new PKIException("build sm2PrivateKey failure", e);
		}
	}
	
	/**
	 * SM2公钥加密<br> 
	 * 【输入】sm2PublicKey 证书公钥
	 * 【输入】data 待加密数据<br>
	 * 【输出】成功执行返回密文字节数组，异常返回PKIException<br>
	 * 
	 * @param sm2PublicKey 证书公钥
	 * @param data        待加密数据
	 * @return 执行成功返回密文字节数组，异常返回PKIException
	 * @throws PKIException  异常
	 */
	public final byte[] SM2EncryptData(PublicKey sm2PublicKey, byte[] data) throws PKIException {
		// Any PublicKey implementation other than SM2PublicKey is refused here, because the cast
		// below needs that type to reach getQ.
		if(sm2PublicKey == null || !(sm2PublicKey instanceof SM2PublicKey))
			throw new IllegalArgumentException("null/type not allowed for sm2PublicKey");
		if (data == null) 
			throw new IllegalArgumentException("null not allowed for data");
		
		SM2PublicKey sm2PubkInst = (SM2PublicKey)sm2PublicKey;
		
		try {
			// A new SM2Crypto is built on each call and set up with the public point from getQ, so
			// no cipher state is carried between calls.
			SM2Crypto sm2Crypto = new SM2Crypto();
			sm2Crypto.initEncrypt(sm2PubkInst.getQ());
			return sm2Crypto.encrypt(data);
		} catch (Exception e) {
			throw new PKIException("encrypted failure", e);
		}
	}
	
	
	/**
	 * SM2私钥解密<br> 
	 * 【输入】sm2PrivateKey    解密私钥
	 * 【输入】data 			待解密数据<br>
	 * 【输出】成功执行返回字节数组，异常返回PKIException<br>
	 * 
	 * @param sm2PrivateKey  解密私钥
	 * @param data          待解密数据
	 * @return 成功执行返回字节数组，异常返回PKIException
	 * @throws PKIException  异常
	 */
	public final byte[] SM2DecryptData(PrivateKey sm2PrivateKey, byte[] data) throws PKIException {
		if(sm2PrivateKey == null || !(sm2PrivateKey instanceof SM2PrivateKey))
			throw new IllegalArgumentException("null/type not allowed for sm2PrivateKey");
		if (data == null) 
			throw new IllegalArgumentException("null not allowed for data");
		
		SM2PrivateKey sm2PrivkInst = (SM2PrivateKey)sm2PrivateKey;
		
		try {
			SM2Crypto sm2Crypto = new SM2Crypto();
			// Decryption uses a fresh SM2Crypto keyed by the private scalar from dBigInteger, the
			// counterpart of the public-point setup in SM2EncryptData.
			sm2Crypto.initDecrypt(sm2PrivkInst.dBigInteger());
			return sm2Crypto.decrypt(data);
		} catch (Exception e) {
			throw new PKIException("decrypted failure", e);
		}
	}
	
	/**
	 * SM2私钥签名<br> 
	 * 【输入】sm2PrivateKey  SM2证书私钥
	 * 【输入】data          待签名数据<br>
	 * 【输出】执行成功返回签名值，异常返回PKIException<br>
	 * 
	 * @param sm2PrivateKey 	SM2证书私钥
	 * @param data         	待签名数据
	 * @return 执行成功返回签名值，异常返回PKIException
	 * @throws PKIException  异常
	 */
	public final byte[] SM2Sign(PrivateKey sm2PrivateKey, byte[] data) throws PKIException {
		if(sm2PrivateKey == null || !(sm2PrivateKey instanceof SM2PrivateKey))
			throw new IllegalArgumentException("null/type not allowed for sm2PrivateKey");
		if (data == null) 
			throw new IllegalArgumentException("null not allowed for data");
		
		SM2PrivateKey sm2PrivkInst = (SM2PrivateKey)sm2PrivateKey;
		
		try {
			// The digest is SM3 over Z followed by the data, with Z taken from the public key that
			// belongs to this private key. SM2Verify rebuilds the same digest from the public key,
			// and the 32-byte result is then signed with the private scalar.
			byte[] dhash = SM3(data, sm2PrivkInst.getSM2PublicKey().getDefaultZ());
			return BCSoftSM2.sign(dhash, sm2PrivkInst.dBigInteger(), true);
		} catch (Exception e) {
			throw new PKIException("signature signed failure", e);
		}
	}
	
	/**
	 * SM2公钥验签<br> 
	 * 【输入】sm2PublicKey  SM2证书公钥
	 * 【输入】data          待验签数据
	 * 【输入】signature     待验签签名数据<br>
	 * 【输出】执行成功返回验签结果，true验签通过，false验签失败，异常返回PKIException<br>
	 * 
	 * @param sm2PublicKey  SM2证书公钥
	 * @param data         待验签数据
	 * @param signature    待验签签名数据，不足64字节时返回false
	 * @return 执行成功返回验签结果，true验签通过，false验签失败，异常返回PKIException
	 * @throws PKIException  异常
	 */
	public final boolean SM2Verify(PublicKey sm2PublicKey, byte[] data, byte[] signature) throws PKIException {
		if(sm2PublicKey == null || !(sm2PublicKey instanceof SM2PublicKey))
			throw new IllegalArgumentException("null/type not allowed for sm2PublicKey");
		if (data == null) 
			throw new IllegalArgumentException("null not allowed for data");
		
		// A null or short signature returns false without any hashing. For example, a 63-byte
		// array stops here, while a 64-byte one goes on to BCSoftSM2.verify. A null data argument
		// still throws.
		if (signature == null || signature.length < 64) {
			return false;
		}
		
		SM2PublicKey sm2PubkInst = (SM2PublicKey)sm2PublicKey;
		
		try {
			// Verification failures come back as false, but exceptions from hashing or verifying
			// are wrapped as signature verified failure.
			byte[] dhash = SM3(data, sm2PubkInst.getDefaultZ());
			return BCSoftSM2.verify(dhash, signature, sm2PubkInst.getQ());
		} catch (Exception e) {
			throw new PKIException("signature verified failure", e);
		}
	}
	
	/**
	 * 私钥签名，SM2算法私钥签名<br> 
	 * 【输入】sm2PrivateKey  SM2证书私钥
	 * 【输入】hash         	计算数据的SM3哈希值(32字节)<br>
	 * 【输出】执行成功返回签名值，异常返回PKIException<br>
	 * 
	 * @param sm2PrivateKey SM2证书私钥
	 * @param hash         计算数据的SM3哈希值(32字节)
	 * @return 执行成功返回签名值，异常返回PKIException
	 * @throws PKIException  异常
	 */
	public final byte[] SM2SignHash(PrivateKey sm2PrivateKey, byte[] hash) throws PKIException {
		if(sm2PrivateKey == null || !(sm2PrivateKey instanceof SM2PrivateKey))
			throw new IllegalArgumentException("null/type not allowed for sm2PrivateKey");
		// No Z prefix is added here: the caller supplies the final 32-byte digest, which must
		// already be SM3 over Z and the data for SM2Verify-style checking to agree. Nothing is
		// caught, so exceptions from BCSoftSM2.sign reach the caller unwrapped.
		if (hash == null || hash.length != 32) 
			throw new IllegalArgumentException("null/length not allowed for hash");
		
		return BCSoftSM2.sign(hash, ((SM2PrivateKey)sm2PrivateKey).dBigInteger(), true);
	}
	
	/**
	 * 公钥验签，SM2算法验证签名值<br> 
	 * 【输入】sm2PublicKey  SM2证书公钥
	 * 【输入】hash          计算数据的SM3哈希值(32字节)
	 * 【输入】signature     待验签签名数据<br>
	 * 【输出】执行成功返回验签结果，true验签通过，false验签失败，异常返回PKIException<br>
	 * 
	 * @param sm2PublicKey  SM2证书公钥
	 * @param hash         计算数据的SM3哈希值(32字节)
	 * @param signature    待验签签名数据，不足64字节时返回false
	 * @return 执行成功返回验签结果，true验签通过，false验签失败，异常返回PKIException
	 * @throws PKIException  异常
	 */
	public final boolean SM2VerifyHash(PublicKey sm2PublicKey, byte[] hash, byte[] signature) throws PKIException {
		if(sm2PublicKey == null || !(sm2PublicKey instanceof SM2PublicKey))
			throw new IllegalArgumentException("null/type not allowed for sm2PublicKey");
		// Here a null hash, or one that is not exactly 32 bytes, gives false, whereas SM2SignHash
		// throws IllegalArgumentException for the same input.
		if (hash == null || hash.length != 32) 
			return false;
		if (signature == null || signature.length < 64) {
			return false;
		}
		
		return BCSoftSM2.verify(hash, signature, ((SM2PublicKey)sm2PublicKey).getQ());
	}
	
	/**
	 * SM3 哈希计算<br>
	 * 【输入】data  待SM3计算数据
	 * 【输入】zvalue    SM3计算Z值<br>
	 * 【输出】返回SM3计算结果(32字节)<br>
	 *
	 * @param data 待SM3计算数据
	 * @param zvalue   SM3计算Z值
	 * @return 返回SM3计算结果(32字节)
	 */
	private final byte[] SM3(byte[] data, byte[] zvalue) {
        // The output is always 32 bytes, the SM3 digest size. zvalue is fed in before data and
        // cannot be null, since its length is read. Both callers pass getDefaultZ.
        byte[] dhash = new byte[32];
        SM3Digest sm3Digest = new SM3Digest();
        sm3Digest.update(zvalue, 0, zvalue.length);
        sm3Digest.update(data, 0, data.length);
        sm3Digest.doFinal(dhash, 0);
        return dhash;
	}
}
