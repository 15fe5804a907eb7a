/*
 * Declares the SDF ECC/SM2 primitives in internal and external pairs. Internal forms name a device
 * key slot by keyIndex, while external forms pass key bytes in the GM/T 0018 layouts. Every call
 * takes a session handle, returns an SDF status code and writes its results into arrays that the
 * caller allocates.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * SDF原语：ECC/SM2部分。返回值为SDF错误码(0成功)
 * <p>
 * 数据格式(GM/T 0018)：公钥68字节 bits(4)|X(32)|Y(32)；私钥36字节 bits(4)|D(32)；签名64字节 r|s；
 * 密文 X(32)|Y(32)|M(32)|L(4)|C(L)。
 */
public interface ICryptoLinkPartSM2 {

    /**
     * The caller allocates both output arrays, which are filled in the 68-byte and 36-byte key
     * layouts.
     */
    int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

    int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    int exportProtectECCKey(long sessionHandle, byte[] publicKeyData) throws CryptoException;

    int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException;

    /**
     * The hash length is passed separately from the hash array, so the two are separate arguments
     * at the native boundary.
     */
    int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException;

    int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException;

    int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException;

    int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException;

    /**
     * The encrypt calls take the input length as an argument and write into dataOutput in the
     * X|Y|M|L|C layout.
     */
    int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

    int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

    /**
     * Unlike the encrypt calls, the decrypt calls take an int array next to dataOutput, so a
     * length can come back to the caller.
     */
    int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException;

    int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException;

}
