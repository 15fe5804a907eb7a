/*
 * Converts byte arrays to and from hexadecimal text through one shared HexEncoder, and reports the
 * length of arrays and streams, treating null as empty. dump4KPartData and toHexString(byte[])
 * both build on the offset/length overload of toHexString, which trims the requested range to fit
 * the array.
 */
package cfca.sadk.extend.session.util;

import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Encoder;
import org.bouncycastle.util.encoders.HexEncoder;
import cfca.sadk.system.logging.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据辅助类
 */
public final class DataHelper {

	/**
	 * 编码器
	 */
	private static final Encoder encoder = new HexEncoder(); 
	
	/**
	 * 最大长度
	 */
	private static final int MAX_DUMP_LENGTH = 4096;
	
	/**
	 * 超长数据截取的片断长度
	 */
	private static final int MAX_DUMP_PART_LENGTH = 256;
	
	/**
	 * 隐藏构造函数
	 */
	private DataHelper() {
		
	}
	
	/**
	 * 计算数据长度
	 * @param data 数据
	 * @return 数据长度
	 */
	public static final int dataLength(byte [] data) {
		return data == null ? 0 : data.length;
	}
	
	/**
	 * 计算数据长度
	 * @param sourceStream 数据输入流
	 * @return 数据长度, 如果异常, 则返回-1
	 */
	public static final int dataLength(InputStream sourceStream) {
		try {
			// available() only estimates how many bytes can be read without blocking, so this may
			// be less than the stream's full length; null gives 0 and an IOException gives -1.
			return sourceStream == null ? 0 : sourceStream.available();
		} catch (IOException e) {
			//这里不处理异常
			return -1;
		}
	}
	
	/**
	 * 转换数据为Hex字符串, 超过4K时只转换前256字节并附带长度
	 * @param data 数据
	 * @return Hex字符串
	 */
	public static final String dump4KPartData(byte [] data) { 
		String message = null;
		if (data != null && data.length != 0) {
			// Example: 4096 bytes give all 8192 hex characters, while 5000 bytes give the first
			// 256 bytes as 512 characters followed by "...(len=5000)".
			if (data.length <= MAX_DUMP_LENGTH) {
				message = toHexString(data);
			}
			else {
				String hex = toHexString(data, 0, MAX_DUMP_PART_LENGTH);
				message = String.format("%s...(len=%d)", hex, data.length); 
			}
		}
		else {
			// Null and empty input both give an empty string rather than null.
			message = "";
		}
		
		return message;
	}
	
	/**
	 * 解码Hex字符串
	 * @param hex Hex字符串
	 * @return 数据
	 */
	public static final byte [] decodeHexString(String hex) {
		byte [] outBytes = null;
		if (hex == null || hex.length() == 0) {
			outBytes = new byte[0];
		}
		else {
			// Capacity is half the character count because two hex digits form one byte; decode
			// failures are logged and rethrown as unchecked exceptions, unlike encode failures.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(hex.length() / 2);
			try {
				encoder.decode(hex, bOut);
				outBytes = bOut.toByteArray();
				bOut = null;
			}
			catch (Exception e) {
				LoggerManager.exceptionLogger.error("exception decoding Hex string", e);
				throw new RuntimeException("exception decoding Hex string: " + e.getMessage(), e);
			}
			finally {
				bOut = null;
			}
		}
		
		return outBytes;
	}
	
	/**
	 * 转换数据成为Hex字符串
	 * @param data 数据
	 * @return Hex字符串
	 */
	public static final String toHexString(byte [] data) {
		String hex;
		if (data != null && data.length != 0) {
			hex = toHexString(data, 0, data.length);
		}
		else {
			hex = "";
		}
		
		return hex;
	}
	
	/**
	 * 转换数据成为Hex字符串
	 * @param data 数据
	 * @param offset 开始位置
	 * @param length 长度
	 * @return Hex字符串
	 */
	public static final String toHexString(byte [] data, int offset, int length) {
		String hex = null;
		// An out-of-range request yields "" instead of an exception. Example: for a 10-byte array
		// with offset 8 and length 5, validLength is min(2, 5) = 2, giving 4 hex characters.
		if (data != null && offset >= 0 && length > 0 && data.length > offset) {
			int validLength = Math.min(data.length - offset, length);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(validLength * 2);
			try {
				encoder.encode(data, offset, validLength, bOut);
				hex = Strings.fromByteArray(bOut.toByteArray());
				bOut = null;
			}
			catch (Exception e) {
				// Here hex stays null and is returned, so this path can hand callers null where
				// every other path gives a string.
				LoggerManager.exceptionLogger.error("exception encoding Hex string", e);
				bOut = null;
			}
			finally {
				bOut = null;
			}
		}
		else {
			hex = "";
		}
		
		return hex;
	}
}
