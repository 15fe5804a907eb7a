package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * Crypto Bridge for SM2
 *
 */
public interface ICryptoBridgePartSM2 {

    /**
     * 将保护的密钥对导出
     * @param buffer    w 导出的密钥对列表(ASN)
     * @return  返回值为errcode
     */
    int exportProtectECCKey(byte[] buffer) throws CryptoException;

    /**
     * 将保护的密钥导入
     * @param bufferLength r 以ASN方式保存的密钥对列表长度
     * @param buffer       r 要导入的密钥对列表(ASN)
     * @return           返回值为errcode
     */
    int importEncryptedECCKeyPairs(int bufferLength, byte[] buffer) throws CryptoException;

    /**
     * 生成密钥对
     * @param decPublicKey  w 如果加密密钥对则该项非空,其内容为与decPrivateKey对应的公钥(ASN)
     * @param signPublicKey w 签名密钥对的公钥(ASN)
     * @return              返回值为errcode
     */
    int generateKeyPairECC(int type, int index, byte[] decPublicKey, byte[] signPublicKey) throws CryptoException;

    /**
     * 获取公钥信息
     * @param publicKey w 所要获得的公钥值(ASN)
     * @return          返回值为errcode
     */
    int exportPublicKeyECC(int indexLength, int index, byte[] publicKey) throws CryptoException;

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
     * @param privateKeyLength  r 私钥长度
     * @param privateKey        r 用户提供的私钥，可以为加密密钥
     * @param hash              r 原文的摘要值
     * @param hashLength        r 摘要值的长度
     * @param signature         w 签名(ASN)
     * @return                  返回值为errcode
     */
    int externalSignECC(int privateKeyLength, byte[] privateKey, byte[] hash, int hashLength, byte[] signature) throws CryptoException;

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
     * @param publicKeyLength r 公钥长度
     * @param publicKey  r 用户提供的公钥，可以是加密公钥
     * @param hash       r 原文的摘要值
     * @param hashLength r 摘要值的长度
     * @param signature  r 签名(ASN)
     * @return           返回值为errcode
     */
    int externalVerifyECC(int publicKeyLength, byte[] publicKey, byte[] hash, int hashLength, byte[] signature) throws CryptoException;

    /**
     * 使用服务端公钥进行加密
     * @param type       r 公钥的类型(加密或签名类型)
     * @param index      r 公钥索引
     * @param plainText  r 原文
     * @param len        r 原文长度
     * @param cipherText w 密文
     * @return           返回值为errcode
     */
    int internalEncryptECC(int type, int index, byte[] plainText, int len, byte[] cipherText) throws CryptoException;

    /**
     * 使用用户提供的公钥进行加密
     * @param publicKeyLength r 公钥长度
     * @param publicKey  r 用户提供的公钥，可以是加密公钥
     * @param plainText  r 原文
     * @param len        r 原文长度
     * @param cipherText w 密文
     * @return           返回值为errcode
     */
    int externalEncryptECC(int publicKeyLength, byte[] publicKey, byte[] plainText, int len, byte[] cipherText) throws CryptoException;

    /**
     * 使用服务端私钥进行解密
     * @param type       r 私钥的类型(加密或签名类型)
     * @param index      r 私钥索引
     * @param cipherText r 密文
     * @param plainText  w 原文
     * @param plainLen   w 原文长度
     * @return           返回值为errcode
     */
    int internalDecryptECC(int type, int index, byte[] cipherText, byte[] plainText, int[] plainLen) throws CryptoException;

    /**
     * 使用用户提供的私钥进行解密
     * @param privateKeyLength r 私钥长度
     * @param privateKey       r 用户提供的私钥，可以是加密私钥
     * @param encryptedData    r 密文
     * @param data             w 原文
     * @param dataLengthBuffer w 原文长度
     * @return           返回值为errcode
     */
    int externalDecryptECC(int privateKeyLength, byte[] privateKey, byte[] encryptedData, byte[] data, int[] dataLengthBuffer) throws CryptoException;

    /**
     * Keep alive
     * 
     * @return successful return true
     */
    boolean idleTest() throws CryptoException;

}
