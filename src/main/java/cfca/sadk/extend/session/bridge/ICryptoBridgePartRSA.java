package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * Crypto Bridge for RSA
 *
 */
public interface ICryptoBridgePartRSA {

    /**
     * 产生可导出的RSA密钥对
     * @param keyBits        r 模长(位)
     * @param publicKeyData  w RSArefPublicKey(1028字节)
     * @param privateKeyData w RSArefPrivateKey(2820字节)
     * @return 返回值为errcode
     */
    int generateKeyPairRSA(int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

    /**
     * 导出内部RSA公钥
     * @param keyIndex      r 密钥索引
     * @param algType       r 密钥用途：1加密，2签名
     * @param publicKeyData w RSArefPublicKey(1028字节)
     * @return 返回值为errcode
     */
    int exportPublicKeyRSA(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    /**
     * 内部私钥运算(无填充，输入输出均为模长)
     * @return 返回值为errcode
     */
    int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    /**
     * 外部私钥(RSArefPrivateKey)运算(无填充，输入输出均为模长)
     * @return 返回值为errcode
     */
    int externalPrivateKeyOperationRSA(byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    /**
     * 内部公钥运算(无填充，输入输出均为模长)
     * @return 返回值为errcode
     */
    int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    /**
     * 外部公钥(RSArefPublicKey)运算(无填充，输入输出均为模长)
     * @return 返回值为errcode
     */
    int externalPublicKeyOperationRSA(byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    /**
     * Keep alive
     * 
     * @return successful return true
     */
    boolean idleTest() throws CryptoException;

}
