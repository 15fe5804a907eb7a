package cfca.sadk.cgb.toolkit;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PublicKey;

/**
 * <p><b>SM3哈希算法实用工具类</b></p><br>
 * 
 */

public final class SM3Toolkit {

	/**
	 * 根据输入的原文，返回SM3消息摘要值<br> 
	 * 【输入】data   待计算数据<br>
	 * 【输出】执行成功返回字节数组(32字节)，异常返回PKIException<br>
	 * 
	 * @param data   待计算数据
	 * @return 执行成功返回字节数组(32字节)，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final static byte[] SM3HashData(byte[] data) throws PKIException {
		// A null key means plain SM3(data) with no Z prefix.
		return SM3HashData(null, data);
	}
	
	/**
	 * 根据输入的文件，返回SM3消息摘要值<br> 
	 * 【输入】filePath   待计算数据文件<br>
	 * 【输出】执行成功返回字节数组(32字节)，异常返回PKIException<br>
	 * 
	 * @param filePath   待计算数据文件
	 * @return 执行成功返回byte[]，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final static byte[] SM3HashFile(String filePath) throws PKIException {
		return SM3HashFile(null, filePath);
	}
	
	/**
	 * 根据输入的SM2公钥 和 原文，返回SM3消息摘要值<br> 
	 * 【输入】sm2PublicKey   SM2证书公钥，证书公钥可以为null，格式「SM3(Z & 原文)」<br>
	 * 【输入】data         待计算数据<br>
	 * 【输出】执行成功返回字节数组(32字节)，异常返回PKIException<br>
	 * 
	 * @param sm2PublicKey cfca.sadk.algorithm.sm2.SM2PublicKey实例，可以为null
	 * @param data        待计算数据
	 * @return 执行成功返回字节数组(32字节)，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final static byte[] SM3HashData(PublicKey sm2PublicKey, byte[] data) throws PKIException {
		if (data == null) 
			throw new IllegalArgumentException("null not allowed for data");
		
		try {
	        byte[] dhash = new byte[32];
	        SM3Digest sm3Digest = new SM3Digest();
	        // With a key, the digest is SM3(Z || data), the same input SM2Toolkit.SM2Sign hashes
	        // before signing.
	        if (sm2PublicKey != null) {
	        	// A PublicKey that is not an SM2PublicKey fails this cast and is reported as "hash
	        	// message failure".
	        	byte[] zval = ((SM2PublicKey)sm2PublicKey).getDefaultZ();
	        	sm3Digest.update(zval, 0, zval.length);
	        }
	        sm3Digest.update(data, 0, data.length);
	        sm3Digest.doFinal(dhash, 0);
	    		
			return dhash;
		} catch (Exception e) {
			throw new PKIException("hash message failure", e);
		}
	}
	
	/**
	 * 根据输入的SM2公钥 和 文件，返回SM3消息摘要值。<br> 
	 * 【输入】sm2PublicKey   SM2证书公钥，证书公钥可以为null，SM3(Z & 原文)<br>
	 * 【输入】filePath     待计算数据文件<br>
	 * 【输出】执行成功返回字节数组(32字节)，异常返回PKIException<br>
	 * 
	 * @param sm2PublicKey 	cfca.sadk.algorithm.sm2.SM2PublicKey实例，可以为null
	 * @param filePath     	待计算数据文件
	 * @return 执行成功返回字节数组(32字节)，异常返回PKIException 
	 * @throws PKIException 异常
	 */
	public final static byte[] SM3HashFile(PublicKey sm2PublicKey, String filePath) throws PKIException {
		if (filePath == null) 
			throw new IllegalArgumentException("null not allowed for filePath");
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			
	        byte[] dhash = new byte[32];
	        SM3Digest sm3Digest = new SM3Digest();
	        if (sm2PublicKey != null) {
	        	byte[] zval = ((SM2PublicKey)sm2PublicKey).getDefaultZ();
	        	sm3Digest.update(zval, 0, zval.length);
	        }
			
			// The file is hashed in 64 KB chunks, so memory stays fixed whatever the file size. An
			// empty file gives the hash of Z alone, or of nothing when no key is given.
			int rLength = -1;
			byte[] buffer = new byte[1024 * 64];
			while ((rLength = in.read(buffer, 0, buffer.length)) != -1) {
				sm3Digest.update(buffer, 0, rLength);
			}
			sm3Digest.doFinal(dhash, 0);
			
			return dhash;
		} catch (FileNotFoundException e) {
			throw new PKIException("hash file failure", e);
		} catch (Exception e) {
			throw new PKIException("hash file failure", e);
		} finally {
			// Close errors are ignored so they cannot replace the returned hash or the original
			// exception.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
	}
}
