/*
 * Declares the SDF device and session calls and the RSA primitives, and adds them to the SM2 set
 * it extends. openSession needs a handle from openDevice, and every other call needs a session
 * handle. The RSA calls return the SDF status and write their results into output arrays that the
 * caller allocates.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * SDF原语：设备、会话、ECC/SM2与RSA运算。运算的返回值为SDF错误码(0成功)
 * <p>
 * RSA数据格式(GM/T 0018)：公钥1028字节 RSArefPublicKey；私钥2820字节 RSArefPrivateKey；运算输入输出均为模长(无填充)。
 */
public interface ICryptoLink extends ICryptoLinkPartSM2 {

    /**
     * 加载SDF动态库
     */
    void loadSDFLib(String sdfLibPath) throws CryptoException;

    /**
     * 打开设备，返回设备句柄
     */
    long openDevice() throws CryptoException;

    /**
     * 打开会话，返回会话句柄
     */
    long openSession(long deviceHandle) throws CryptoException;

    /**
     * 读取设备信息(21字节)
     */
    int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException;

    /**
     * 连通性检测：0为成功
     */
    int idleTest(long sessionHandle) throws CryptoException;

    /**
     * The caller supplies both output buffers; the JNI implementation requires at least 1028 bytes
     * for the public key and 2820 for the private key.
     */
    int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

    /**
     * keyIndex picks a key slot on the device; the result goes into publicKeyData.
     */
    int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    /**
     * External calls pass the key as a byte stream, while internal ones name a device slot. In the
     * JNI implementation, the output array must be at least as long as the input and the int array
     * must not be empty.
     */
    int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

    int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException;

}
