package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * Crypto Bridge for SM2
 *
 */
public interface ICryptoBridgePartSM2 {

    /**
     * 将保护的密钥对导出
     * @param publicKeyData w 保护公钥(ECCrefPublicKey)
     * @return  返回值为errcode
     */
    int exportProtectECCKey(byte[] publicKeyData) throws CryptoException;

    /**
     * 将保护的密钥导入
     * @param keyIndex               r 密钥索引
     * @param encryptedKeyCipherData r 要导入的密钥对(保护公钥加密)
     * @return           返回值为errcode
     */
    int importEncryptedECCKeyPairs(int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException;

    /**
     * 生成密钥对
     * @param algID          r 算法标识
     * @param keyBits        r 密钥长度(位)
     * @param publicKeyData  w 公钥(ECCrefPublicKey)
     * @param privateKeyData w 私钥(ECCrefPrivateKey)
     * @return              返回值为errcode
     */
    int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

    /**
     * 获取公钥信息
     * @param keyIndex      r 密钥索引
     * @param algType       r 密钥用途：1加密，2签名
     * @param publicKeyData w 所要获得的公钥值(ECCrefPublicKey)
     * @return          返回值为errcode
     */
    int exportPublicKeyECC(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    /**
     * 使用服务端私钥进行签名
     * @param index      r  私钥索引
     * @param hash       r  原文的摘要值
     * @param hashLength r  摘要值的长度
     * @param signature  w  签名(ASN)
     * @return           返回值为errcode
     */
    int internalSignECC(int index, byte[] hash, int hashLength, byte[] signature) throws CryptoException;

    /**
     * 使用用户提供的私钥进行签名
     * @param algID             r 算法标识
     * @param privateKey        r 用户提供的私钥，可以为加密密钥
     * @param hash              r 原文的摘要值
     * @param hashLength        r 摘要值的长度
     * @param signature         w 签名(ASN)
     * @return                  返回值为errcode
     */
    int externalSignECC(int algID, byte[] privateKey, byte[] hash, int hashLength, byte[] signature) throws CryptoException;

    /**
     * 使用服务端公钥进行验证签名
     * @param index      r 公钥索引
     * @param hash       r 原文的摘要值
     * @param hashLength r 摘要值的长度
     * @param signature  r 签名(ASN)
     * @return           返回值为errcode
     */
    int internalVerifyECC(int index, byte[] hash, int hashLength, byte[] signature) throws CryptoException;

    /**
     * 使用用户提供的公钥进行验证签名
     * @param algID           r 算法标识
     * @param publicKey  r 用户提供的公钥，可以是加密公钥
     * @param hash       r 原文的摘要值
     * @param hashLength r 摘要值的长度
     * @param signature  r 签名(ASN)
     * @return           返回值为errcode
     */
    int externalVerifyECC(int algID, byte[] publicKey, byte[] hash, int hashLength, byte[] signature) throws CryptoException;

    /**
     * 使用服务端公钥进行加密
     * @param index      r 公钥索引
     * @param algID      r 算法标识
     * @param plainText  r 原文
     * @param len        r 原文长度
     * @param cipherText w 密文
     * @return           返回值为errcode
     */
    int internalEncryptECC(int index, int algID, byte[] plainText, int len, byte[] cipherText) throws CryptoException;

    /**
     * 使用用户提供的公钥进行加密
     * @param algID           r 算法标识
     * @param publicKey  r 用户提供的公钥，可以是加密公钥
     * @param plainText  r 原文
     * @param len        r 原文长度
     * @param cipherText w 密文
     * @return           返回值为errcode
     */
    int externalEncryptECC(int algID, byte[] publicKey, byte[] plainText, int len, byte[] cipherText) throws CryptoException;

    /**
     * 使用服务端私钥进行解密
     * @param index      r 私钥索引
     * @param algID      r 算法标识(签名或加密密钥对)
     * @param cipherText r 密文
     * @param plainText  w 原文
     * @param plainLen   w 原文长度
     * @return           返回值为errcode
     */
    int internalDecryptECC(int index, int algID, byte[] cipherText, byte[] plainText, int[] plainLen) throws CryptoException;

    /**
     * 使用用户提供的私钥进行解密
     * @param algID            r 算法标识
     * @param privateKey       r 用户提供的私钥，可以是加密私钥
     * @param encryptedData    r 密文
     * @param data             w 原文
     * @param dataLengthBuffer w 原文长度
     * @return           返回值为errcode
     */
    int externalDecryptECC(int algID, byte[] privateKey, byte[] encryptedData, byte[] data, int[] dataLengthBuffer) throws CryptoException;

    /**
     * Keep alive
     * 
     * @return successful return true
     */
    boolean idleTest() throws CryptoException;

}
