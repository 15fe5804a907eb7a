/*
 * Encrypts and decrypts byte arrays, whole input streams, and byte ranges of a file located by
 * ASN1Node positions, using DESede, SM4 or AES with PKCS7 padding or the RC4 stream cipher,
 * through either BouncyCastle engines or the JNISymAlg native library. Public overloads turn a
 * Mechanism plus key into a SymmetricParams, then choose a stream or block path from the algorithm
 * name or nidType. Each path first builds one cipher context (a StreamCipher or an MBlockCipher)
 * and then pumps data through it in chunks of at most 64 KiB. Every block context must receive all
 * processBytes calls before a single doFinal. No state is shared between calls beyond the
 * buffer-size constant.
 */
package cfca.sadk.algorithm.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.asn1.parser.ASN1Node;
import cfca.sadk.lib.crypto.jni.JNISymAlg;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SymmetricHelper {

	/** 文件加密缓冲大小 */
	private static final int buffersize = 64 * 1024;

	/**
	 * 文件加密
	 * @param forJNILib  是否使用jni提供服务
	 * @param mechanism 加密算法：算法类型(DES ECB/DESede CBC/AES ECB/ AES CBC), 算法参数(CBCParam) ; 
	 * @param symmetricKey (DESParam密钥24字节/AESParam密钥大于等于16字节)
	 * @param fileEncrypt  待加密文件输入流
	 * @param fileDecrypt  加密后文件输出流
	 * @return 加密是否成功
	 * @throws PKIException
	 */
	public static boolean fileEncrypt(
			boolean forJNILib,
			Mechanism mechanism,
			byte[] symmetricKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		// Passes forEncryption=true to the private Mechanism overload, which pulls any CBC IV out
		// of the mechanism and builds a SymmetricParams before reaching the shared stream path.
		return fileEncrypt(true, forJNILib, mechanism, symmetricKey, fileEncrypt, fileDecrypt);
	}
	
	/**
	 * 文件加密
	 * @param forJNILib
	 * @param mechanismKey 加密算法：算法类型(算法库 DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4); 算法参数(iv=CBCParam.IV) ; 密钥大于等于16字节 
	 * @param fileEncrypt  待加密文件输入流
	 * @param fileDecrypt  加密后文件输出流
	 * @return 加密是否成功
	 * @throws PKIException
	 */
	public static boolean fileEncrypt(
			boolean forJNILib,
			SymmetricParams mechanismKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		// The SymmetricParams already carries type, key and IV, so this goes straight to the
		// shared stream path. The caller's streams are not closed here.
		return fileEncrypt(true, forJNILib, mechanismKey, fileEncrypt, fileDecrypt);
	}
	/**
	 * 文件解密
	 * @param forJNILib
	 * @param mechanism 加密算法：算法类型(DES ECB/DESede CBC/AES ECB/ AES CBC), 算法参数(CBCParam) ; 
	 * @param symmetricKey 密钥大于等于16字节 
	 * @param fileEncrypt 待解密文件输入流
	 * @param fileDecrypt 文件解密后文件输出流
	 * @return 解密是否成功
	 * @throws PKIException
	 */
	public static boolean fileDecrypt(
			boolean forJNILib,
			Mechanism mechanism,
			byte[] symmetricKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		// Decryption runs through the same private path as encryption; only the forEncryption
		// flag, false here, changes the cipher direction.
		return fileEncrypt(false, forJNILib, mechanism, symmetricKey, fileEncrypt, fileDecrypt);
	}
	/**
	 * 文件解密
	 * @param mechanismKey 加密算法：算法类型(算法库 DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4); 算法参数(iv=CBCParam.IV) ; 密钥大于等于16字节 
	 * @param fileEncrypt 待解密文件输入流
	 * @param fileDecrypt 文件解密后文件输出流
	 * @return 解密是否成功
	 * @throws PKIException
	 */
	public static boolean fileDecrypt(
			boolean forJNILib,
			SymmetricParams mechanismKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		// Same as the Mechanism overload above, but it skips the Mechanism-to-SymmetricParams
		// conversion.
		return fileEncrypt(false, forJNILib, mechanismKey, fileEncrypt, fileDecrypt);
	}

	/**
	 * 文件解密
	 * @param mechanismKey 加密算法：算法类型(算法库 DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4); 算法参数(iv=CBCParam.IV) ; 密钥大于等于16字节 
	 * @param nodeFile 待解密文件信息
	 * @param fileDecrypt 文件解密后文件输出流
	 * @return 解密是否成功
	 * @throws PKIException
	 */
	public static boolean fileDecrypt(
			boolean forJNILib,
			SymmetricParams mechanismKey,
			ASN1Node nodeFile,
			OutputStream fileDecrypt) throws Exception {
		// Decrypts only the value bytes of one ASN1Node, read straight from the node's backing
		// file, and treats them as one complete ciphertext. Argument checks come before the file
		// is opened, so a bad argument leaves nothing to close.
		if (mechanismKey == null) {
			throw new PKIException("fileDecrypt mechanismKey required not null!");
		}
		if (nodeFile == null) {
			throw new PKIException("fileDecrypt nodeFile required not null!");
		}
		final boolean FORENCRYPT = false;
		File sourceFile = nodeFile.f;
		if (sourceFile==null) {
			throw new PKIException("fileDecrypt nodeFile@file required not null!");
		}
		if (!sourceFile.exists()) {
			throw new PKIException("fileDecrypt nodeFile@file not exists: "+sourceFile);
		}
		RandomAccessFile rFile = null;
		try {
			rFile = new RandomAccessFile(nodeFile.f, "r");
			// Seeking to valueStartPos and limiting the wrapper to valueLength confines reading to
			// this node's value. For example, a node at offset 40 with length 32 yields exactly
			// bytes 40..71.
			rFile.seek(nodeFile.valueStartPos);
			StreamFile inFile = new StreamFile(rFile, nodeFile.valueLength); 
			boolean result = false;
			// nidType 5: RC4
			if (mechanismKey.nidType == 5) {
				// nidType, not the mechanism name, picks the stream path here, so an RC4
				// SymmetricParams must carry nidType 5 for this method to take the stream path.
				StreamCipher streamCipher = symmetricStreamEncryptInit(FORENCRYPT, forJNILib, mechanismKey);
				result = symmetricStreamEncrypt(streamCipher, inFile, fileDecrypt);
			}else {
				MBlockCipher blockCipher = symmetricBlockEncryptInit(FORENCRYPT, forJNILib, mechanismKey);
				// forLastBlock is true because the node holds the whole ciphertext, so doFinal
				// runs and strips the PKCS7 padding.
				result = symmetricBlockEncrypt(blockCipher, inFile, fileDecrypt, true);
			}
			return result;
		}catch (PKIException e) {
			throw e;
		}catch (Exception e) {
			throw new PKIException("fileDecrypt failed", e);
		}catch (Throwable e) {
			throw new PKIException("fileDecrypt failed", e);
		}finally {
			// This method opened the file, so it also closes it. A close failure is ignored so
			// that it cannot replace the result or the exception already in flight.
			if (rFile != null) {
				try {
					rFile.close();
				}catch (IOException e) {
					;
				}
			}
		}
	}

	/**
	 * 文件解密
	 * @param forJNILib
	 * @param mechanismKey 加密算法：算法类型(算法库 DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4); 算法参数(iv=CBCParam.IV) ; 密钥大于等于16字节 
	 * @param files 待解密文件信息
	 * @param fileDecrypt 文件解密后文件输出流
	 * @param fileEncrypt 待解密文件的文件源
	 * @return 解密是否成功
	 * @throws PKIException
	 */
	public static boolean fileDecrypt(
			boolean forJNILib,
			SymmetricParams mechanismKey,
			ASN1Node files,
			OutputStream fileDecrypt,
			RandomAccessFile fileEncrypt) throws PKIException {
		// Decrypts the values of all child nodes in order as one continuous ciphertext and writes
		// the plaintext to fileDecrypt. The caller owns fileEncrypt, which is only seeked and read
		// here and is left open.
		if (mechanismKey == null) {
			throw new PKIException("fileDecrypt mechanismKey required not null!");
		}
		if (files == null) {
			throw new PKIException("fileDecrypt nodeFiles required not null!");
		}
		if (fileDecrypt == null) {
			throw new PKIException("fileDecrypt outputStream required not null!");
		}
		if (fileEncrypt == null) {
			throw new PKIException("fileDecrypt sourceFile required not null!");
		}
		final boolean FORENCRYPT = false;
		boolean result = false;
		boolean isStream = false;
		StreamCipher streamCipher = null;
		MBlockCipher blockCipher = null;
		// nidType 5: RC4
		if (mechanismKey.nidType == 5) {
			isStream = true;
			// The cipher is initialised once before the loop, so its internal state (RC4 keystream
			// position or a buffered partial block) carries across node boundaries.
			streamCipher = symmetricStreamEncryptInit(FORENCRYPT, forJNILib, mechanismKey);
		}else {
			blockCipher = symmetricBlockEncryptInit(FORENCRYPT, forJNILib, mechanismKey);
		}
		try {
			// With no children, end is -1: the loop never runs, doFinal is never called, nothing
			// is written, and the method still returns true.
			int end = files.childNodes.size()-1;
			ASN1Node nodeFile = null;
			StreamFile inFile = null;
			for (int i=0;i<=end;i++) {
				nodeFile = files.childNodes.get(i);
				// Each child is located by its own valueStartPos, so the children need not be
				// adjacent in the file; only their order in childNodes matters.
				fileEncrypt.seek(nodeFile.valueStartPos);
				inFile = new StreamFile(fileEncrypt, nodeFile.valueLength);
				if (isStream) {
					result = symmetricStreamEncrypt(streamCipher, inFile, fileDecrypt);
				}else {
					// Only the last child triggers doFinal. With three children, i=0 and i=1 only
					// process bytes and i=2 also finalises and removes padding, so a block
					// boundary may fall anywhere between children.
					result = symmetricBlockEncrypt(blockCipher, inFile, fileDecrypt, (i==end));
				}
			}
			// Reaching this line means no chunk threw, because every failure inside
			// symmetricBlockEncrypt or symmetricStreamEncrypt surfaces as an exception.
			result = true;
		}catch (PKIException e) {
			throw e;
		}catch (IOException e) {
			throw new PKIException("fileDecrypt failed", e);
		}catch (Exception e) {
			throw new PKIException("fileDecrypt failed", e);
		}
		return result;
	}
	
	/**
	 * 数据加密
	 * @param forJNILib
	 * @param symmetricParams 加密参数(包括算法类型(算法库DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4);算法参数(iv=CBCParam.IV);密钥大于等于16字节)
	 * @param dataEncrypt 原文
	 * @return 加密结果
	 * @throws PKIException
	 */
	public static byte[] dataEncrypt(
			boolean forJNILib,
			SymmetricParams symmetricParams,
			byte[] dataEncrypt) throws PKIException {
		// Only the mechanism and symmetricKey fields of symmetricParams are used. The IV and type
		// are rebuilt from the Mechanism, so the IV comes from its CBCParam, if any.
		return dataEncrypt(true, forJNILib, symmetricParams.mechanism, symmetricParams.symmetricKey, dataEncrypt); 
	}
	/**
	 * 数据解密
	 * @param forJNILib
	 * @param symmetricParams 加密参数(包括算法类型(算法库DESede/CBC/PKCS7Padding, SM4/CBC/PKCS7Padding, AES/CBC/PKCS7Padding, AES/ECB/PKCS7Padding, RC4);算法参数(iv=CBCParam.IV);密钥大于等于16字节)
	 * @param dataDecrypt 密文
	 * @return 解密结果
	 * @throws PKIException
	 */
	public static byte[] dataDecrypt(
			boolean forJNILib,
			SymmetricParams symmetricParams,
			byte[] dataDecrypt) throws PKIException {
		// Same rebuild as dataEncrypt, with forEncryption false.
		return dataEncrypt(false, forJNILib, symmetricParams.mechanism, symmetricParams.symmetricKey, dataDecrypt); 
	}
	
	/**
	 * 数据加密
	 * @param forJNILib 是否使用jni提供服务
	 * @param mechanism 加密算法：算法类型(DES ECB/DESede CBC/AES ECB/ AES CBC), 算法参数(CBCParam) ; 
	 * @param symmetricKey 密钥大于等于16字节 
	 * @param dataEncrypt 原文
	 * @return 加密结果
	 * @throws PKIException
	 */
	public static byte[] dataEncrypt(
			boolean forJNILib,
			Mechanism mechanism,
			byte[] symmetricKey,
			byte[] dataEncrypt) throws PKIException {
		return dataEncrypt(true, forJNILib, mechanism, symmetricKey, dataEncrypt);
	}

	/**
	 * 数据解密
	 * @param forJNILib 是否使用jni提供服务
	 * @param mechanism 加密算法：算法类型(DES ECB/DESede CBC/AES ECB/ AES CBC), 算法参数(CBCParam) ; 
	 * @param symmetricKey 密钥大于等于16字节 
	 * @param dataDecrypt 密文
	 * @return 解密结果
	 * @throws PKIException
	 */
	public static byte[] dataDecrypt(
			boolean forJNILib,
			Mechanism mechanism,
			byte[] symmetricKey,
			byte[] dataDecrypt) throws PKIException {
		return dataEncrypt(false, forJNILib, mechanism, symmetricKey, dataDecrypt);
	}
	
	
	
	/**
	 * Shared by the Mechanism-based data overloads. It converts Mechanism plus key into a
	 * SymmetricParams and hands it to the byte-array dispatcher.
	 */
	private static byte[] dataEncrypt(
			boolean forEncryption,
			boolean forJNILib, 
			Mechanism mechanism,
			byte[] symmetricKey,
			byte[] dataEncrypt) throws PKIException {
		if (mechanism == null) {
			throw new PKIException("fileEncrypt mechanism required not null!");
		}
		if (symmetricKey == null) {
			throw new PKIException("fileEncrypt key required not null!");
		}
		byte[] iv = null;
		Object param = mechanism.getParam();
		// Only a CBCParam supplies an IV. Any other parameter type, or none, leaves iv null, which
		// suits the ECB modes and RC4 that never read it.
		if (param != null && param instanceof CBCParam) {
			iv = ((CBCParam) param).getIv();
		}
		SymmetricParams mechanismKey = new SymmetricParams(mechanism.getMechanismType(), symmetricKey, iv);
		return symmetricEncrypt(forEncryption, forJNILib, mechanismKey, dataEncrypt);
	}

	private static boolean fileEncrypt(
			boolean forEncryption,
			boolean forJNILib,
			SymmetricParams mechanismKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		// Thin forward kept so that both file overload families meet at one stream dispatcher.
		return symmetricEncrypt(forEncryption, forJNILib, mechanismKey, fileEncrypt, fileDecrypt);
	}
	
	private static boolean fileEncrypt(
			boolean forEncryption,
			boolean forJNILib, 
			Mechanism mechanism,
			byte[] symmetricKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		// Same Mechanism-to-SymmetricParams conversion as the data path, so the file and
		// byte-array APIs accept identical mechanisms.
		if (mechanism == null) {
			throw new PKIException("fileEncrypt mechanism required not null!");
		}
		if (symmetricKey == null) {
			throw new PKIException("fileEncrypt key required not null!");
		}
		byte[] iv = null;
		Object param = mechanism.getParam();
		if (param != null && param instanceof CBCParam) {
			iv = ((CBCParam) param).getIv();
		}
		SymmetricParams mechanismKey = new SymmetricParams(mechanism.getMechanismType(), symmetricKey, iv);
		return fileEncrypt(forEncryption, forJNILib, mechanismKey, fileEncrypt, fileDecrypt);
	}
	
	private static boolean symmetricEncrypt(
			boolean forEncryption,
			boolean forJNILib,
			SymmetricParams mechanismKey,
			InputStream fileEncrypt,
			OutputStream fileDecrypt) throws PKIException {
		if (mechanismKey == null) {
			throw new PKIException("symmetricEncrypt mechanismKey required not null!");
		}
		if (fileEncrypt == null) {
			throw new PKIException("symmetricEncrypt inputStream required not null!");
		}
		if (fileDecrypt == null) {
			throw new PKIException("symmetricEncrypt outputStream required not null!");
		}
		// Here the mechanism name, not nidType, chooses the path, unlike the ASN1Node decrypt
		// methods.
		String algorithm = mechanismKey.mechanismType;
		if (algorithm == null) {
			throw new PKIException("symmetricEncrypt mechanismType required not null!");
		}
		// available()不是流的总长度(网络流/管道流只返回当前可读部分): 读到流结束为止
		StreamFile inFile = new StreamFile(fileEncrypt, StreamFile.UNTIL_END); 
		boolean result = false;
		// RC4 needs an exact match, while AES matches any name containing "AES" (e.g.
		// "AES/CBC/PKCS7Padding"). The AES branch passes false for forJNILib, so AES always runs
		// on BouncyCastle even when the native library is requested.
		if ("RC4".equals(algorithm)) {
			StreamCipher streamCipher = symmetricStreamEncryptInit(forEncryption, forJNILib, mechanismKey);
			result = symmetricStreamEncrypt(streamCipher, inFile, fileDecrypt);
		}else if (algorithm.indexOf("AES")!=-1){
			MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, false, mechanismKey);
			// A whole input stream is one message, so forLastBlock is always true here.
			result = symmetricBlockEncrypt(blockCipher, inFile, fileDecrypt, true);
		}else {
			MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, forJNILib, mechanismKey);
			result = symmetricBlockEncrypt(blockCipher, inFile, fileDecrypt, true);
		}
		return result;
	}
	
	private static byte[] symmetricEncrypt(
			boolean forEncryption,
			boolean forJNILib,
			SymmetricParams mechanismKey,
			byte[] dataEncrypt) throws PKIException {
		if (mechanismKey == null) {
			throw new PKIException("symmetricEncrypt mechanismKey required not null!");
		}
		if (dataEncrypt == null) {
			throw new PKIException("symmetricEncrypt blockData required not null!");
		}
		// Same three-way choice as the stream dispatcher, applied to an in-memory array.
		String algorithm = mechanismKey.mechanismType;
		if (algorithm == null) {
			throw new PKIException("symmetricEncrypt mechanismType required not null!");
		}
		byte[] result = null;
		if ("RC4".equals(algorithm)) {
			StreamCipher streamCipher = symmetricStreamEncryptInit(forEncryption, forJNILib, mechanismKey);
			// Returns output of equal length to the input, as checked inside
			// symmetricStreamEncrypt.
			result = symmetricStreamEncrypt(streamCipher, dataEncrypt);
		}else if (algorithm.indexOf("AES")!=-1){
			MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, false, mechanismKey);
			result = symmetricBlockEncrypt(blockCipher, dataEncrypt);
		}else {
			MBlockCipher blockCipher = symmetricBlockEncryptInit(forEncryption, forJNILib, mechanismKey);
			result = symmetricBlockEncrypt(blockCipher, dataEncrypt);
		}
		return result;
	}
	
	private static MBlockCipher symmetricBlockEncryptInit(
			boolean forEncryption,
			boolean forJNILib, 
			SymmetricParams mechanismKey) throws PKIException {
		if (mechanismKey == null) {
			throw new PKIException("symmetricBlockEncryptInit mechanismKey required not null!");
		}
		MBlockCipher mBlockCipher;
		// The native path is taken only when it is requested and nidType is nonzero. A nidType of
		// 0 always falls back to the BouncyCastle cipher chosen by name.
		if (forJNILib && mechanismKey.nidType!=0) {
			mBlockCipher = symmetricBlockEncryptInit(forEncryption, mechanismKey.nidType, mechanismKey.symmetricKey, mechanismKey.iv);
		}else {
			mBlockCipher = symmetricBlockEncryptInit(forEncryption, mechanismKey);
		}
		return mBlockCipher;
	}
	
	/**  
	 * 初始化块密码
	 * @param forEncrypt 是否是加密
	 * @param mechanismKey 加密算法：算法类型(DES ECB/DESede CBC/AES ECB/ AES CBC), 算法参数(CBCParam) ; 密钥大于等于16字节 
	 * @return MBlockCipher
	 * @throws PKIException
	 */
	private static MBlockCipher symmetricBlockEncryptInit(
			boolean forEncrypt,
			SymmetricParams mechanismKey) throws PKIException {
		// Builds a BouncyCastle PaddedBufferedBlockCipher with PKCS7 padding for one of six exact,
		// case-sensitive names. The CBC variants wrap the engine in CBCBlockCipher and pass true
		// to buildCipherParameters; the ECB variants use the bare engine and pass false.
		if (mechanismKey ==null) {
			throw new PKIException("symmetricBlockEncryptInit mechanismKey required not null!");
		}
		String algorithm = mechanismKey.mechanismType;
		if (algorithm == null) {
			throw new PKIException("symmetricBlockEncryptInit mechanismType required not null!");
		}
		if (mechanismKey.symmetricKey == null) {
			throw new PKIException("symmetricBlockEncryptInit symmetricKey required not null!");
		}
		PaddedBufferedBlockCipher blockCipher = null;
		try{
			if (algorithm.equals("DESede/CBC/PKCS7Padding")) {
				blockCipher =
						new PaddedBufferedBlockCipher(
								new CBCBlockCipher(new DESedeEngine()),
								new PKCS7Padding());
				CipherParameters params = mechanismKey.buildCipherParameters(true);
				blockCipher.init(forEncrypt, params);
			}else if (algorithm.equals("SM4/CBC/PKCS7Padding")) {

				blockCipher =
						new PaddedBufferedBlockCipher(
								new CBCBlockCipher(new SM4Engine()),
								new PKCS7Padding());
				CipherParameters params = mechanismKey.buildCipherParameters(true);
				blockCipher.init(forEncrypt, params);
			}else if (algorithm.equals("DESede/ECB/PKCS7Padding")) {

				blockCipher =
						new PaddedBufferedBlockCipher(
								new DESedeEngine(),
								new PKCS7Padding());
				CipherParameters params = mechanismKey.buildCipherParameters(false);
				blockCipher.init(forEncrypt, params);
			}else if (algorithm.equals("SM4/ECB/PKCS7Padding")) {

				blockCipher =
						new PaddedBufferedBlockCipher(
								new SM4Engine(),
								new PKCS7Padding());
				CipherParameters params = mechanismKey.buildCipherParameters(false);
				blockCipher.init(forEncrypt, params);
			}else if (algorithm.equals("AES/CBC/PKCS7Padding")) {

				blockCipher =
						new PaddedBufferedBlockCipher(
								new CBCBlockCipher(new AESEngine()),
								new PKCS7Padding());
				CipherParameters params = mechanismKey.buildCipherParameters(true);
				blockCipher.init(forEncrypt, params);
			}else if (algorithm.equals("AES/ECB/PKCS7Padding")) {

				blockCipher =
						new PaddedBufferedBlockCipher(
								new AESEngine(),
								new PKCS7Padding());
				CipherParameters params = mechanismKey.buildCipherParameters(false);
				blockCipher.init(forEncrypt, params);
			}else {
				throw new PKIException("symmetricBlockEncryptInit not support algorithm:"+algorithm);
			}
		}catch (Exception e) {
			throw new PKIException("symmetricBlockEncryptInit init failed for "+algorithm, e);
		}
		// The block size comes from the engine: 8 for DESede, 16 for AES and SM4. Callers use it
		// to size output buffers and check ciphertext length.
		return new MBlockCipher(forEncrypt, blockCipher.getBlockSize(), blockCipher, algorithm);
	}
	/**
	 * 初始化块密码
	 * @param forEncrypt 是否是加密
	 * @param nid_type 加密算法id
	 * @param symmetricKey 密钥（DESede 必需24字节/SM4必需16字节）
	 * @param iv 初始向量(CBC模式需要)
	 * @return MBlockCipher
	 * @throws PKIException
	 */
	private static MBlockCipher symmetricBlockEncryptInit(
			boolean forEncrypt,
			int nid_type, 
			byte[] symmetricKey,
			byte[] iv) throws PKIException {
		// Native counterpart of the previous method. Key and IV lengths are checked before the
		// native call, and the block size and mechanism name are set by hand because there is no
		// Java cipher to ask.
		int blockSize = 0;
		String mechanismType = null;
		switch (nid_type) {
			// nid 33 maps to DESede ECB: only a 24-byte key is required, and the iv argument is
			// passed through unchecked.
			case 33:{
				if (symmetricKey == null || symmetricKey.length != 24) {
					throw new PKIException("symmetricBlockEncryptInit required DESedeKey 24-bytes");
				}
				blockSize = 8;
				mechanismType = "DESede/ECB/PKCS7Padding";
				break;
			}
			// nid 44 maps to DESede CBC: the IV must equal the 8-byte DESede block and the key
			// must be 24 bytes.
			case 44:{
				if (iv == null || iv.length != 8) {
					throw new PKIException("symmetricBlockEncryptInit required DESedeIV 8-bytes");
				}
				if (symmetricKey == null || symmetricKey.length != 24) {
					throw new PKIException("symmetricBlockEncryptInit required DESedeKey 24-bytes");
				}
				blockSize = 8;
				mechanismType = "DESede/CBC/PKCS7Padding";
				break;
			}
			// nid 923 maps to SM4 CBC, which takes a 16-byte key and a 16-byte IV.
			case 923:{
				if (iv == null || iv.length != 16) {
					throw new PKIException("symmetricBlockEncryptInit required SM4IV 16-bytes");
				}
				if (symmetricKey == null || symmetricKey.length != 16) {
					throw new PKIException("symmetricBlockEncryptInit required SM4Key 16-bytes");
				}
				blockSize = 16;
				mechanismType = "SM4/CBC/PKCS7Padding";
				break;
			}
			default:
				throw new PKIException("symmetricBlockEncryptInit not suportted nid_type="+nid_type);
		}
		JNISymAlg jni = null;
		try {
			// A fresh native context is created on each call, so every MBlockCipher owns its own
			// native state.
			jni = new JNISymAlg();
			if (forEncrypt) {
				jni.encryptInit(nid_type, symmetricKey, iv);
			}else {
				jni.decryptInit(nid_type, symmetricKey, iv);
			}
		}catch (Exception e) {
			throw new PKIException("symmetricBlockEncryptInit failed", e);
		}catch (Throwable e) {
			throw new PKIException("symmetricBlockEncryptInit failed", e);
		}
		// The native-backed constructor leaves the BouncyCastle field null, which sends
		// MBlockCipher's calls to the native library.
		MBlockCipher blockCipher =new MBlockCipher(forEncrypt, blockSize, jni, mechanismType);
		return blockCipher;
	}
	
	/**  
	 * 块密码
	 * @param blockCipher 块密码算法
	 * @param inFile 待加密文件输入流(包装)
	 * @param outputStream 加密后文件输出流
	 * @param forLastBlock 是否是最后一块
	 * @return 加密是否成功
	 * @throws PKIException
	 */
	private static boolean symmetricBlockEncrypt(
			MBlockCipher blockCipher, 
			StreamFile inFile, 
			OutputStream outputStream, 
			boolean forLastBlock) throws PKIException {
		// Reads at most streamLength bytes, feeds each chunk to the cipher, writes whatever output
		// it releases, and optionally finalises. It returns true or throws a PKIException
		// describing the stage that failed.
		if (blockCipher==null) {
			throw new PKIException("symmetricBlockEncrypt blockCipher required not null!");
		}
		if (inFile==null) {
			throw new PKIException("symmetricBlockEncrypt streamFile required not null!");
		}
		// UNTIL_END is Long.MAX_VALUE, so unknown-length streams pass this check; only negative
		// declared lengths are rejected.
		if (inFile.streamLength < 0) {
			throw new PKIException("symmetricStreamEncrypt streamLength inavailable: "+inFile.streamLength);
		}
		if (outputStream==null) {
			throw new PKIException("symmetricBlockEncrypt outputStream required not null!");
		}
		
		final String algorithmName = (blockCipher.mechanismType==null) ? "" : blockCipher.mechanismType;
		final int blockSize = blockCipher.blockSize;
		long remainLength = inFile.streamLength; 
		int buffersize;
		// Examples: a streamLength of 100 gives a 100-byte buffer, 1 MiB gives 65536, and
		// UNTIL_END gives 65536. A streamLength of 0 gives an empty buffer, and the first read
		// then returns 0 and ends the loop.
		buffersize = (remainLength < SymmetricHelper.buffersize) ? (int)remainLength : SymmetricHelper.buffersize;
		byte[] buffer = new byte[buffersize];
		// The extra block leaves room for output a padded cipher releases beyond the current
		// input, such as a held-back block plus padding from doFinal, which reuses this buffer.
		byte[] outbuffer = new byte[buffersize+blockSize];
		int readerlength = 0;
		int outpocessbyte = 0;
		long processtotallength = 0;
		try {
			do{
				// Each read is clamped to the bytes still owed, so a RandomAccessFile reader never
				// runs past the node's value. A return of 0 or -1 ends the loop, which is how
				// UNTIL_END streams stop.
				if ((readerlength = inFile.read(buffer, 0, (remainLength < buffer.length) ? (int)remainLength : buffer.length))<=0) break;
				// The output count can differ from the input count because the cipher keeps a
				// partial block. For example, 20 bytes into AES release 16 now and hold 4 until
				// more data arrives or doFinal runs.
				outpocessbyte = blockCipher.processBytes(buffer, 0, readerlength, outbuffer, 0);
				outputStream.write(outbuffer, 0, outpocessbyte);
				remainLength -= readerlength;
				processtotallength += outpocessbyte;
			}while(remainLength>0);
		}catch (Exception e) {
			throw new PKIException(String.format("symmetricBlockEncrypt@%s processBytes failed: remainLength=%s,streamLength=%s",algorithmName, remainLength, inFile.streamLength), e);
		}
		// doFinal emits the padded last block when encrypting, or the last block with its padding
		// removed when decrypting. Multi-node decryption skips it for every node except the last.
		if (forLastBlock) {
			try {
				outpocessbyte = blockCipher.doFinal(outbuffer,0);
				if (outpocessbyte>0) {
					outputStream.write(outbuffer, 0, outpocessbyte);
					processtotallength += outpocessbyte;
				}
			}catch (Exception e) {
				throw new PKIException(String.format("symmetricBlockEncrypt@%s doFinal failed: remainLength=%s,streamLength=%s",algorithmName, remainLength, inFile.streamLength), e);
			}
		}
		// For a known length, every declared byte must have been read. A node claiming 1000 bytes
		// in a file that ends after 600 leaves remainLength 400 and fails. UNTIL_END streams skip
		// this check because their remainLength never reaches zero.
		if (remainLength != 0 && inFile.streamLength != StreamFile.UNTIL_END) {
			throw new PKIException(String.format("symmetricBlockEncrypt@%s check failed: remainLength=%s,streamLength=%s",algorithmName, remainLength, inFile.streamLength));
		}
		// These checks apply only to encryption: ciphertext must be at least as long as the
		// plaintext consumed and a whole number of blocks. For example, 20 AES bytes become 32,
		// and 32 % 16 == 0.
		if (blockCipher.forEncryption) {
			if (processtotallength < inFile.streamLength - remainLength) {
				throw new PKIException(String.format("symmetricBlockEncrypt@%s encrypt check failed: processTotalLength=%s,streamLength=%s",algorithmName, processtotallength, inFile.streamLength));
			}
			if ((processtotallength % blockSize)!=0) {
				throw new PKIException(String.format("symmetricBlockEncrypt@%s encrypt check failed: processTotalLength=%s,blockSize=%s",algorithmName, processtotallength, blockSize));
			}
		}
		return true;
	}
	
	/**  
	 * 块密码
	 * @param blockCipher 加密上下文
	 * @param dataEncrypt 原文或密文
	 * @return 处理结果
	 * @throws PKIException
	 */
	private static byte[] symmetricBlockEncrypt(
			MBlockCipher blockCipher, 
			byte[] dataEncrypt) throws PKIException {
		// One-shot version for arrays: a single processBytes call followed by doFinal on the same
		// buffer, continuing at the offset where processBytes stopped.
		if (blockCipher==null) {
			throw new PKIException("symmetricBlockEncrypt blockCipher required not null!");
		}
		if (dataEncrypt==null) {
			throw new PKIException("symmetricBlockEncrypt blockData required not null!");
		}
		byte[] dataBuffer;
		if (blockCipher.forEncryption){
			// PKCS7 encryption adds 1 to blockSize bytes, so input plus one block always fits.
			// Decryption never produces more than its input.
			dataBuffer = new byte[dataEncrypt.length+blockCipher.blockSize];
		}else{
			dataBuffer = new byte[dataEncrypt.length];
		}
		int totalLength = 0;
		totalLength += blockCipher.processBytes(dataEncrypt, 0, dataEncrypt.length, dataBuffer, 0);
		totalLength += blockCipher.doFinal(dataBuffer, totalLength);
		byte[] dataResult = null;
		// The result is trimmed to the real length. For example, 20 AES bytes use a 36-byte buffer
		// but return only the 32 bytes written; decryption removes the padding bytes the same way.
		if (totalLength < dataBuffer.length) {
			dataResult = new byte[totalLength];
			System.arraycopy(dataBuffer, 0, dataResult, 0, totalLength);
		}else {
			dataResult = dataBuffer;
		}
		return dataResult;
	}
	
	/**
	 * 初始化流密码 (包含JAVA实现与JNI实现)
	 * @param forEncryption 是否是加密
	 * @param forJNILib 是否使用jni提供服务
	 * @param mechanismKey 加密算法(现仅支持RC4)
	 * @return StreamCipher
	 * @throws PKIException
	 */
	private static StreamCipher symmetricStreamEncryptInit(
			boolean forEncryption,
			boolean forJNILib,
			SymmetricParams mechanismKey) throws PKIException  {
		// The native path requires a nonzero nidType and, through JNIStreamCipher, accepts only 5.
		// The Java path always builds an RC4Engine and ignores nidType.
		if (mechanismKey == null) {
			throw new PKIException("symmetricStreamEncryptInit mechanismKey required not null!");
		}
		StreamCipher streamCipher = null;
		try {
			if (forJNILib) {
				if (mechanismKey.nidType == 0) {
					throw new PKIException("symmetricStreamEncryptInit do not support nidType="+mechanismKey.nidType);
				}
				streamCipher = new JNIStreamCipher(mechanismKey.nidType);
			}else{
				streamCipher = new RC4Engine();
			}
			// false is passed, as for the ECB modes, because RC4 takes a key and no IV.
			CipherParameters params = mechanismKey.buildCipherParameters(false);
			streamCipher.init(forEncryption, params);
		}catch (PKIException e) {
			throw e;
		}catch (Exception e) {
			throw new PKIException("symmetricStreamEncryptInit failed", e);
		}catch (Throwable e) {
			throw new PKIException("symmetricStreamEncryptInit failed", e);
		}
		return streamCipher;
	}
	
	/**
	 * 流密码 
	 * @param cipherContext 加密上下文
	 * @param inFile 待加密文件输入流(包装)
	 * @param outputStream 加密后文件输出流
	 * @return true
	 * @throws PKIException
	 */
	private static boolean symmetricStreamEncrypt(
			StreamCipher cipherContext, 
			StreamFile inFile, 
			OutputStream outputStream) throws PKIException{
		// Stream counterpart of the block pump. Every input byte yields exactly one output byte,
		// so there is no doFinal and no held-back data, and chunks from several nodes can be
		// chained freely.
		if (cipherContext==null) {
			throw new PKIException("symmetricStreamEncrypt streamCipher required not null!");
		}
		if (inFile==null) {
			throw new PKIException("symmetricStreamEncrypt streamFile required not null!");
		}
		if (inFile.streamLength < 0) {
			throw new PKIException("symmetricStreamEncrypt streamLength inavailable: "+inFile.streamLength);
		}
		if (outputStream==null) {
			throw new PKIException("symmetricStreamEncrypt outputStream required not null!");
		}
		long remainLength = inFile.streamLength; 
		// Sized like the block path, but the output buffer matches the input exactly because a
		// stream cipher never expands data.
		int buffersize = (remainLength < SymmetricHelper.buffersize) ? (int)remainLength : SymmetricHelper.buffersize;
		byte[] inBuffer = new byte[buffersize];
		byte[] outBuffer = new byte[buffersize];
		// The first read asks for a full buffer; later reads ask only for what is still owed. With
		// streamLength 70000: read 65536, then 4464, after which remainLength is 0 and the loop
		// breaks.
		int readerlength = buffersize;
		try {
			while((readerlength = inFile.read(inBuffer, 0, readerlength))>0) {
				// 流密码读入数据与输出数据 等长
				cipherContext.processBytes(inBuffer, 0, readerlength, outBuffer, 0);
				outputStream.write(outBuffer, 0, readerlength);
				remainLength -= readerlength;
				// Breaking before the next read keeps a RandomAccessFile reader from touching
				// bytes past this node's value.
				if (remainLength <= 0) break;
				if (remainLength < inBuffer.length) {
					readerlength = (int)remainLength;
				}else {
					readerlength = inBuffer.length;
				}
			}
		}catch (Exception e) {
			throw new PKIException(String.format("symmetricStreamEncrypt@RC4 failed: remainLength=%s,streamLength=%s", remainLength, inFile.streamLength), e);
		}catch (Throwable e) {
			throw new PKIException(String.format("symmetricStreamEncrypt@RC4 failed: remainLength=%s,streamLength=%s", remainLength, inFile.streamLength), e);
		}
		// Same completeness rule as the block path: a known length must be read in full, while
		// UNTIL_END streams are exempt.
		if (remainLength != 0 && inFile.streamLength != StreamFile.UNTIL_END) {
			throw new PKIException(String.format("symmetricStreamEncrypt@RC4 check failed: remainLength=%s,streamLength=%s", remainLength, inFile.streamLength));
		}
		return true;
	}
	
	/**  
	 * 流密码
	 * @param streamCipher 加密上下文
	 * @param dataEncrypt 原文
	 * @return 加密后字节数组
	 * @throws PKIException
	 */
	private static byte[] symmetricStreamEncrypt(
			StreamCipher streamCipher, 
			byte[] dataEncrypt) throws PKIException {
		if (streamCipher==null) {
			throw new PKIException("symmetricStreamEncrypt streamCipher required not null!");
		}
		if (dataEncrypt==null) {
			throw new PKIException("symmetricStreamEncrypt blockData required not null!");
		}
		// The output array has the same length as the input because a stream cipher neither pads
		// nor buffers.
		byte[] dataBuffer = new byte[dataEncrypt.length];
		// 流密码是一对一 等长加解密
		int totalLength = streamCipher.processBytes(dataEncrypt, 0, dataEncrypt.length, dataBuffer, 0);
		// This turns a native implementation that returns a short count into an error instead of a
		// partly filled array.
		if (totalLength != dataBuffer.length) {
			throw new PKIException(String.format("symmetricStreamEncrypt required inDataLength(%s)=ouDataLength(%s)",totalLength,dataBuffer.length));
		}
		return dataBuffer;
	}
	
	/**
	 * 流Wrapper
	 */
	static final class StreamFile {
		/** 长度未知: 读到流结束为止 */
		static final long UNTIL_END = Long.MAX_VALUE;
		/**
		 * Each constructor sets exactly one of stream or file. read tries stream first and fails
		 * if neither is set.
		 */
		private InputStream stream;
		private RandomAccessFile file;
		/**
		 * This is the number of bytes the caller intends to read, or UNTIL_END. read does not
		 * enforce it, so callers must clamp len themselves.
		 */
		final long streamLength;
		StreamFile(InputStream stream, long streamLength){
			this.stream = stream;
			this.streamLength = streamLength;
		}
		StreamFile(RandomAccessFile file, long streamLength){
			this.file = file;
			this.streamLength = streamLength;
		}
		/**
		 * Delegates unchanged, so end of data shows up as -1 following the InputStream and
		 * RandomAccessFile contracts.
		 */
		final int read(byte[] b, int off, int len) throws IOException{
			if (stream!=null) {
				return stream.read(b, off, len);
			}
			if (file != null) {
				return file.read(b, off, len);
			}
			throw new IOException("missing stream&file");
		}
	}
	
	/**
	 * 分组密码上下文：包装JNI\JAVA实现
	 */
	static final class MBlockCipher {
		/**
		 * Each constructor sets exactly one backend, either jni or blockCipher, and leaves the
		 * other null.
		 */
		JNISymAlg jni;
		PaddedBufferedBlockCipher blockCipher;
		/**
		 * For the native backend this flag decides between encrypt and decrypt calls. The
		 * BouncyCastle cipher already fixed its own direction in init.
		 */
		final boolean forEncryption;
		final int blockSize;
		final String mechanismType;
		MBlockCipher(boolean forEncryption,int blockSize,JNISymAlg jni,String mechanismType) throws PKIException{
			this.forEncryption = forEncryption;
			this.blockSize = blockSize;
			this.jni = jni;
			this.blockCipher = null;
			this.mechanismType = mechanismType;
		}
		MBlockCipher(boolean forEncryption, int blockSize, PaddedBufferedBlockCipher blockCipher, String mechanismType) throws PKIException{
			this.forEncryption = forEncryption;
			this.blockSize = blockSize;
			this.jni = null;
			this.blockCipher = blockCipher;
			this.mechanismType = mechanismType;
		}
		/**
		 * The native backend is checked first, and the flag picks its encryptProcess or
		 * decryptProcess. Every failure, including native Throwables, becomes a PKIException.
		 */
		public int processBytes(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws PKIException {
			int ouPocessByte = 0;
			if (jni != null) {
				try {
					if (forEncryption) {
						ouPocessByte = jni.encryptProcess(in, inOff, inLen, out, outOff);
					}else {
						ouPocessByte = jni.decryptProcess(in, inOff, inLen, out, outOff);
					}
				}catch (Exception e) {
					throw new PKIException("MBlockCipher encryptProcess/decryptProcess failed", e);
				}catch (Throwable e) {
					throw new PKIException("MBlockCipher encryptProcess/decryptProcess failed", e);
				}
			}else if (blockCipher != null) {
				try {
					ouPocessByte = blockCipher.processBytes(in, inOff, inLen, out, outOff);
				}catch (Exception e) {
					throw new PKIException("MBlockCipher processBytes failed", e);
				}
			}else {
				throw new PKIException("MBlockCipher required blockCipher/jni");
			}
			return ouPocessByte;
		}
		/**
		 * Call this once, after the last processBytes. It writes the final padded or unpadded
		 * block at outOff and returns its length.
		 */
		int doFinal(byte[] out,int outOff) throws PKIException {
			int ouPocessByte = 0;
			if (jni != null) {
				try {
					if (forEncryption) {
						ouPocessByte = jni.encryptFinal(out, outOff);
					}else {
						ouPocessByte = jni.decryptFinal(out, outOff);
					}
				}catch (Exception e) {
					throw new PKIException("MBlockCipher encryptFinal/decryptFinal failed", e);
				}catch (Throwable e) {
					throw new PKIException("MBlockCipher encryptFinal/decryptFinal failed", e);
				}
			}else if (blockCipher != null) {
				try {
					ouPocessByte = blockCipher.doFinal(out, outOff);
				}catch (Exception e) {
					throw new PKIException("MBlockCipher doFinal failed", e);
				}
			}else {
				throw new PKIException("MBlockCipher required blockCipher/jni");
			}
			return ouPocessByte;
		}
	}

	/**
	 * JNI实现的流密码
	 */
	static final class JNIStreamCipher implements StreamCipher {
		/**
		 * Wraps a native RC4 context in BouncyCastle's StreamCipher interface, so
		 * symmetricStreamEncrypt handles native and Java RC4 the same way.
		 */
		final int nid_type;
		final JNISymAlg jni;
		final String algorithmName;
		boolean forEncryption;
		/**
		 * Only nid_type 5 is accepted; any other value throws, so the native stream path supports
		 * nothing but RC4.
		 */
		JNIStreamCipher(int nid_type) throws PKIException{
			switch (nid_type) {
				// nidType 5: RC4
				case 5:{
					this.algorithmName = "RC4";
					this.jni = new JNISymAlg();
					this.nid_type = nid_type;
					break;
				}
				default:throw new PKIException("JNIStreamCipher not support nid_type="+nid_type);
			}
		}
		@Override
		public void init(boolean forEncryption, CipherParameters params)
				throws IllegalArgumentException {
			if (params == null) {
				throw new IllegalArgumentException("JNIStreamCipher missing params");
			}
			if (!(params instanceof KeyParameter)) {
				throw new IllegalArgumentException("JNIStreamCipher required KeyParameter");
			}
			KeyParameter key = (KeyParameter) params;
			byte[] kBytes = key.getKey();
			// The native RC4 path accepts only 16-byte keys, while the RC4Engine path imposes no
			// length check here.
			if (kBytes == null || kBytes.length !=16) {
				throw new IllegalArgumentException("JNIStreamCipher required KeyParameter with 16-bytes");
			} 
			try {
				if (forEncryption) { 
					jni.encryptInit(nid_type, kBytes, null);
				}else {
					jni.decryptInit(nid_type, kBytes, null);
				}
			}catch (Exception e) {
				// StreamCipher.init declares only IllegalArgumentException, so native failures are
				// thrown as an unchecked SecurityException and later wrapped into PKIException by
				// symmetricStreamEncryptInit.
				throw new SecurityException("JNIStreamCipher encryptInit/decryptInit failed", e);
			}catch (Throwable e) {
				throw new SecurityException("JNIStreamCipher encryptInit/decryptInit failed", e);
			}
			// The direction is stored only after native init succeeds, so processBytes on a
			// context whose init failed still sees the default false.
			this.forEncryption = forEncryption;
		}
		@Override
		public String getAlgorithmName() {
			return algorithmName;
		}

		@Override
		public byte returnByte(byte in) {
			// Single-byte processing is not supported; this class only handles bulk processBytes
			// calls.
			throw new UnsupportedOperationException("JNIStreamCipher returnByte");
		}

		@Override
		public int processBytes(byte[] in, int inOff, int len, byte[] out,
				int outOff) throws DataLengthException {
			int ouPocessByte = 0;
			try {
				if (forEncryption) {
					ouPocessByte = jni.encryptProcess(in, inOff, len, out, outOff);
				}else {
					ouPocessByte = jni.decryptProcess(in, inOff, len, out, outOff);
				}
			}catch (Exception e) {
				// Native failures surface as SecurityException, which symmetricStreamEncrypt
				// catches and rethrows as PKIException.
				throw new SecurityException("JNIStreamCipher encryptProcess/decryptProcess failed", e);
			}catch (Throwable e) {
				throw new SecurityException("JNIStreamCipher encryptProcess/decryptProcess failed", e);
			}
			return ouPocessByte;
		}

		@Override
		public void reset() {
			// Reset is not supported, so each message needs a new instance, and
			// symmetricStreamEncryptInit creates one per call.
			throw new UnsupportedOperationException("JNIStreamCipher reset");
		}
	}
	
}
