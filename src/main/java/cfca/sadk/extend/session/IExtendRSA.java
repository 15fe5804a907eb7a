package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA密码设备扩展接口
 */
public interface IExtendRSA {

    /**
     * 产生RSA密钥对
     *
     * @param isExport
     *            true: 可导出的密钥对(bitLength: 1024/2048/4096); false: 设备内部密钥对
     * @param bitLength
     *            模长bits(可导出的密钥对)
     * @param keyIndex
     *            内部密钥索引
     * @param keyUsage
     *            密钥用途：1加密，2签名
     */
    KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CryptoException;

    /**
     * 对DER编码的DigestInfo签名(PKCS#1 v1.5)
     */
    byte[] signByHash(PrivateKey privateKey, byte[] hashWithAlgorithm) throws CryptoException;

    /**
     * 验证对DER编码的DigestInfo的签名(PKCS#1 v1.5)
     */
    boolean verifyByHash(PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signedData) throws CryptoException;

    /**
     * RSA加密(PKCS#1 v1.5)
     */
    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException;

    /**
     * RSA解密(PKCS#1 v1.5)
     */
    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException;

    /**
     * 连通性检测
     */
    boolean idleTest() throws CryptoException;

    /**
     * 摘要运算，返回DER编码的DigestInfo
     */
    byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException;

    /**
     * 摘要运算(输入流)，返回DER编码的DigestInfo
     */
    byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException;

    /**
     * 由摘要值构建DER编码的DigestInfo
     */
    byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException;
}
