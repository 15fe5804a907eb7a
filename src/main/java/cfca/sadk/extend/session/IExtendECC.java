/*
 * Contract for an ECC device backend: key generation, hash-level signing and verification,
 * encryption, hashing, key-index checks and connectivity probes. Signing and verifying take an
 * already computed hash, so a caller hashes first and then calls signByHash or verifyByHash.
 * checkIdleTest forwards to idleTest unless an implementation overrides it, and getCryptoAPI
 * returns null by default, so callers must cope with a backend that has no bridge.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.bridge.ICryptoBridgePartECC;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECC密码设备扩展接口
 */
public interface IExtendECC {

    /**
     * 产生ECC密钥对
     *
     * @param isExport
     *            true: 可导出的密钥对; false: 设备内部密钥对
     * @param keyIndex
     *            内部密钥索引
     * @param keyUsage
     *            密钥用途：1加密，2签名
     * @param curveId
     *            曲线ID(见ECCCurveId)
     */
    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException;

    /**
     * 对杂凑值签名(ECDSA)
     */
    byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException;

    /**
     * 验证对杂凑值的签名(ECDSA)
     */
    boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException;

    /**
     * ECC加密(ECIES)
     */
    byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException;

    /**
     * ECC解密(ECIES)
     */
    byte[] decrypt(PrivateKey privateKey, byte[] encryptData, AlgorithmParameterSpec params) throws CryptoException;

    /**
     * 连通性检测
     */
    boolean idleTest() throws CryptoException;

    /**
     * 校验内部密钥索引
     */
    int ensureKeyIndexValid(int keyIndex) throws CryptoException;

    /**
     * 摘要运算，返回摘要值
     */
    byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException;

    /**
     * 摘要运算(输入流)，返回摘要值
     */
    byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException;

    /**
     * 连通性检测(可由实现类覆盖)
     */
    default boolean checkIdleTest() throws CryptoException {
        return idleTest();
    }

    /**
     * SDF规范实现类(软实现无)
     */
    default ICryptoBridgePartECC getCryptoAPI() {
        return null;
    }
}
