package cfca.sadk.cgb.toolkit;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.logging.LoggerManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * <p><b>SM4分组加密算法工具类</b></p><br>
 * 【加密】 支持数据及文件的加密、解密，文件按64KB分块处理<br>
 * 【线程】 SM4Toolkit类非线程安全，只允许一个init之后使用<br>
 * 【CBC】  SM4Toolkit类init之后的多次 加密/解密运算操作，没有上一次运算的结果，即单次加密运算 <br>
 * 【PKCS7】使用PKCS7Padding对数据进行填充<br>
 * 
 *
 */

public final class SM4Toolkit {

    /**
     * Every call after SM4Init shares this key and IV. Each call starts a fresh CBC chain from the
     * same IV, so equal plaintexts under one init give equal ciphertexts.
     */
    private ParametersWithIV params = null;
    
    /**
	 * SM4加密、解密的init初始化，进行KEY和IV的设置<br>
	 * 【输入】key： 加密密钥字节数组（16字节）<br>
	 * 【输入】iv：  加密初始向量（16字节）<br>
	 * 【输出】成功返回true，异常返回PKIException<br>
	 * 
	 * @param key sm4算法的密钥(16字节)
	 * @param iv  sm4算法的初始向量(16字节)
	 * @return 执行成功返回true、异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final boolean SM4Init(byte[] key, byte[] iv) throws PKIException {
		if(key == null || key.length != 16) 
			throw new IllegalArgumentException("null/length not allowed for key");
		if(iv == null || iv.length != 16) 
			throw new IllegalArgumentException("null/length not allowed for iv");
        
        this.params = new ParametersWithIV(new KeyParameter(key), iv);
        
        return true;
	}
	
	/**
	 * SM4数据加密<br> 
	 * 【输入】data  待加密数据<br>
	 * 【输出】成功返回加密结果，异常返回PKIException<br>
	 * 
	 * @param data    待加密数据
	 * @return 执行成功返回加密结果，异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final byte[] SM4EncryptData(byte[] data) throws PKIException {
		return SM4Message(true, data);
	}
	
	/**
	 * SM4数据解密<br> 
	 * 【输入】data  待解密数据<br>
	 * 【输出】成功返回解密结果，异常返回PKIException<br>
	 * 
	 * @param data    待解密数据
	 * @return 执行成功返回解密结果，异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final byte[] SM4DecryptData(byte[] data) throws PKIException {
		return SM4Message(false, data);
	}
	
	/**
	 * SM4文件加密<br>
	 * 【输入】inFile     源文件路径<br>
	 * 【输入】outFile    目标文件路径<br>
	 * 【输出】执行成功返回true，异常返回PKIException<br>
	 * 
	 * @param inFile    源文件路径
	 * @param outFile   目标文件路径
	 * @return 执行成功返回true，异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final boolean SM4EncryptFile(String inFile, String outFile) throws PKIException {
		return SM4File(true, inFile, outFile);
	}
	
	/**
	 * SM4文件解密<br>
	 * 【输入】inFile     源文件路径<br>
	 * 【输入】outFile    目标文件路径<br>
	 * 【输出】执行成功返回true，异常返回PKIException<br>
	 * 
	 * @param inFile    源文件路径
	 * @param outFile   目标文件路径
	 * @return 执行成功返回true，异常返回PKIException
	 * @throws PKIException 异常
	 */
	public final boolean SM4DecryptFile(String inFile, String outFile) throws PKIException {
		return SM4File(false, inFile, outFile);
	}
	
	/**
	 * SM4数据处理<br>
	 * 【输入】forEncryption   是否加密运算<br>
	 * 【输入】data     		数据<br>
	 * 【输出】执行成功返回字节数组，异常返回PKIException<br>
	 * 【加密】处理{@code data}的加密运算<br>
	 * 【解密】处理{@code data}的解密运算<br>
	 * 
	 * @param forEncryption   是否加密运算
	 * @param data    		数据
	 * @return 执行成功返回字节数组，异常返回PKIException 
	 * @throws PKIException 异常
	 * @see #SM4Init(byte[], byte[])
	 */
	private final byte[] SM4Message(boolean forEncryption, byte[] data) throws PKIException {
		if (data == null) 
			throw new IllegalArgumentException("null not allowed for data");
		if (this.params == null)
			throw new PKIException("params not inited");
		
		try {
			// A new cipher per call means no chaining state carries over from earlier calls.
			PaddedBufferedBlockCipher sm4Engine = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
			sm4Engine.init(forEncryption, this.params);
			
			// This is an upper bound. For encryption with PKCS7 it rounds up to the next multiple
			// of 16, e.g. 20 bytes to 32 and 32 to 48. For decryption it can exceed the plaintext,
			// hence the trim below.
			int len = sm4Engine.getOutputSize(data.length);
			byte[] buffer = new byte[len];
			int dLength = sm4Engine.processBytes(data, 0, data.length, buffer, 0);
			// On encryption this appends the padding. On decryption it checks and strips it, and
			// bad padding or a length not a multiple of 16 throws and becomes PKIException.
			int fLength = sm4Engine.doFinal(buffer, dLength);
			int rLength = dLength + fLength;
			// When the bound was exact, the buffer is returned without a copy.
			if (rLength >= len) {
				return buffer;
			}
			
			byte[] out = new byte[rLength];
			System.arraycopy(buffer, 0, out, 0, rLength);
			
			return out;
		} catch (Exception e) {
			throw new PKIException("SM4 operation failure", e);
		}
	}
	
	/**
	 * SM4文件处理<br>
	 * 【输入】forEncryption   是否加密运算<br>
	 * 【输入】inFile   	源文件路径<br>
	 * 【输入】outFile   	目标文件路径<br>
	 * 【输出】执行成功返回true，异常返回PKIException<br>
	 * 【加密】处理{@code inFile}的加密运算<br>
	 * 【解密】处理{@code inFile}的解密运算<br>
	 * 
	 * @param forEncryption 是否加密运算
	 * @param inFile		源文件路径
	 * @param outFile   	目标文件路径
	 * @return 执行成功返回true，异常返回PKIException 
	 * @throws PKIException 异常
	 * @see #SM4Init(byte[], byte[])
	 */
	private final boolean SM4File(boolean forEncryption, String inFile, String outFile) throws PKIException {
		if (inFile == null) 
			throw new IllegalArgumentException("null not allowed for inFile");
		if (outFile == null) 
			throw new IllegalArgumentException("null not allowed for outFile");
		if(this.params == null) 
			throw new PKIException("params not inited");
		
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try {
			in = new FileInputStream(inFile);
			// The output file is opened, and so truncated, before any data is processed. A failure
			// part way leaves a partial or empty file at outFile.
			out = new FileOutputStream(outFile);
			
			PaddedBufferedBlockCipher sm4Engine = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
			sm4Engine.init(forEncryption, this.params);
			
			int rLength = -1;
			int oLength = -1;
			byte[] inBytes = new byte[1024 * 64];
			// There are 16 bytes of slack over the read size because processBytes may release a
			// block held back from the previous chunk along with this one.
			byte[] ouBytes = new byte[inBytes.length + 16];
			while ((rLength = in.read(inBytes, 0, inBytes.length)) != -1) {
				oLength = sm4Engine.processBytes(inBytes, 0, rLength, ouBytes, 0);
				out.write(ouBytes, 0, oLength);
				out.flush();
			}
			// On encryption this writes the final padded block. On decryption it writes the last
			// plaintext bytes once padding is stripped, and zero-length output is skipped.
			oLength = sm4Engine.doFinal(ouBytes, 0);
			if (oLength > 0) {
				out.write(ouBytes, 0, oLength);
				out.flush();
			}
			
			return true;
		} catch (FileNotFoundException e) {
			throw new PKIException("SM4 operation failure", e);
		} catch (Exception e) {
			throw new PKIException("SM4 operation failure", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}

			// Close errors on the output are logged, since a failed close can mean data was not
			// written. Close errors on the input are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					LoggerManager.exceptionLogger.error("SM4File closeFile failure", e);
				}
			}
		}
	}
}
