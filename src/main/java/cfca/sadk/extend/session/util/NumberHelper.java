/*
 * Formats numbers as zero-padded hex and turns byte arrays into MD5 fingerprints for log output.
 * md5(byte[]) hex-encodes the digest from md5(a, b), passing null as the second part so that only
 * data is digested.
 */
package cfca.sadk.extend.session.util;

import org.bouncycastle.util.encoders.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 数值辅助类：十六进制输出与MD5指纹(用于日志，不泄露密钥数据)
 */
public final class NumberHelper {

    /**
     * 隐藏构造函数
     */
    private NumberHelper() {

    }

    /**
     * @return 形如0x0000001d的十六进制串
     */
    public static String hex(int value) {
        return String.format("0x%08x", value);
    }

    /**
     * @return 形如0x00001001的十六进制串
     */
    public static String hex(long value) {
        // For a long, %08x pads to at least eight digits but never truncates, so 4294967296 prints
        // as 0x100000000.
        return String.format("0x%08x", value);
    }

    /**
     * @return data的MD5摘要的十六进制串，data为空时返回"null"
     */
    public static String md5(byte[] data) {
        // A null array yields the literal text "null" instead of a digest.
        return data == null ? "null" : Hex.toHexString(md5(data, null));
    }

    /**
     * @return MD5(a||b)，为空的部分不计入
     */
    public static byte[] md5(byte[] a, byte[] b) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
        if (a != null) {
            digest.update(a);
        }
        if (b != null) {
            digest.update(b);
        }
        return digest.digest();
    }
}
