/*
 * Computes SM3 digests, either over a byte array or over a stream read in chunks. When a key is
 * given, its 32-byte default Z value is fed to the digest first, so the result is the SM3 of Z
 * followed by the data. With a null key only the data is hashed. Both methods turn every failure
 * into CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Hash处理支持，用于SM3摘要计算。
 */
final class SM2CardHashHelper {

    /**
     * 构造器
     */
    private SM2CardHashHelper() {
    }

    /**
     * 计算SM3摘要（input streaming）。
     * 
     * @param cardKey
     *            非空时先将其Z值计入摘要
     * @param stream
     *            输入流
     * @return 摘要数据
     * @throws CryptoException
     */
    static final byte[] sm3(GMTKey cardKey, InputStream stream) throws CryptoException {
        // Only this null check sits outside the try. The Z-value checks below throw inside it, so
        // they reach the caller wrapped as the cause of an "sm3 Failure" CryptoException.
        if (null == stream)
            throw new CryptoException("sm3 missing stream");
        byte[] hashValue = new byte[32];
        InputStream sourceData = null;
        try {
            SM3Digest digest = new SM3Digest();

            /*
             * 指定密钥时，先将其32字节的Z值计入摘要
             */
            if (null != cardKey) {
                byte[] zvalue = cardKey.getDefaultZ();
                if (null == zvalue) {
                    throw new CryptoException("sm3 cardKey without tDefaultZ");
                }
                if (zvalue.length != 32) {
                    throw new CryptoException("sm3 cardKey with invalid DefaultZ");
                }
                digest.update(zvalue, 0, 32);
            }

            hashValue = new byte[digest.getDigestSize()];
            // 64 << 10 gives a 65536-byte read buffer. The stream is wrapped but never closed
            // here, so the caller keeps ownership of it.
            byte[] buffer = new byte[64 << 10];

            sourceData = new BufferedInputStream(stream);
            int rLength = 0;
            // read returns -1 at end of stream, which ends the loop. An empty stream leaves only
            // Z, or nothing, in the digest.
            while ((rLength = sourceData.read(buffer)) > 0)
                digest.update(buffer, 0, rLength);

            digest.doFinal(hashValue, 0);

        } catch (Exception e) {
            throw new CryptoException("sm3 Failure", e);
        } catch (Throwable e) {
            throw new CryptoException("sm3 Failure", e);
        }
        return hashValue;
    }

    /**
     * 计算SM3摘要。
     * 
     * @param cardKey
     *            非空时先将其Z值计入摘要，Z值必须为32字节
     * @param sourceData
     *            不能为空
     * @return 摘要数据
     * @throws CryptoException
     */
    static final byte[] sm3(GMTKey cardKey, byte[] sourceData) throws CryptoException {
        if (null == sourceData)
            throw new CryptoException("sm3 missing sourceData");
        byte[] hashValue = new byte[32];
        try {
            SM3Digest digest = new SM3Digest();

            /*
             * 指定密钥时，先将其32字节的Z值计入摘要
             */
            if (null != cardKey) {
                byte[] zvalue = cardKey.getDefaultZ();
                if (null == zvalue) {
                    throw new CryptoException("sm3 cardKey without tDefaultZ");
                }
                if (zvalue.length != 32) {
                    throw new CryptoException("sm3 cardKey with invalid DefaultZ");
                }
                digest.update(zvalue, 0, 32);
            }
            digest.update(sourceData, 0, sourceData.length);
            digest.doFinal(hashValue, 0);

        } catch (Exception e) {
            throw new CryptoException("sm3 Failure", e);
        } catch (Throwable e) {
            throw new CryptoException("sm3 Failure", e);
        }
        return hashValue;
    }

}
