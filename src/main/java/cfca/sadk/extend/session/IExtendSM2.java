package cfca.sadk.extend.session;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2密码设备扩展接口
 */
public interface IExtendSM2 {

    /**
     * 产生SM2密钥对
     * 
     * @param isExport
     *            true: 可导出的密钥对; false: 设备内部密钥对
     * @param keyIndex
     *            内部密钥索引
     * @param keyUsage
     *            内部密钥用途：1加密，2签名
     */
    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException;

    /**
     * 对SM3杂凑值(32字节)签名，返回64字节的r||s
     */
    byte[] signByHash(PrivateKey privateKey, byte[] sm3HashValue) throws CryptoException;

    /**
     * 验证对SM3杂凑值(32字节)的签名(64字节的r||s)
     */
    boolean verifyByHash(PublicKey publicKey, byte[] sm3HashValue, byte[] signedData) throws CryptoException;

    /**
     * SM2加密，返回C1C3C2格式密文(C1不带0x04)
     */
    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException;

    /**
     * SM2解密，密文为C1C3C2格式(C1不带0x04)
     */
    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException;

    /**
     * 导出设备保护公钥
     */
    PublicKey exportSM2ProtectKey() throws CryptoException;

    /**
     * 导入由设备保护公钥加密的密钥对(192字节C1C3C2密文，明文为d||x||y)
     */
    boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException;

    /**
     * 连通性检测
     */
    boolean idleTest() throws CryptoException;

    /**
     * SM3杂凑：cardKey非空时先计入其Z值
     */
    byte[] sm3(GMTKey cardKey, byte[] sourceData) throws CryptoException;

    /**
     * SM3杂凑(输入流)：cardKey非空时先计入其Z值
     */
    byte[] sm3(GMTKey cardKey, InputStream sourceStream) throws CryptoException;
}
