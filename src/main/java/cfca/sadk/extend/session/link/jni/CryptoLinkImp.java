/*
 * Implements the SDF primitives over a JNISDF native binding. Every ECC/SM2 call is forwarded
 * unchanged to a CryptoLinkPartSM2Imp that uses the same binding and warning threshold. The RSA
 * and device-info calls all follow one pattern: running logs the start and returns a timestamp,
 * and buffer checks reject undersized arrays before any native call. The native call itself is
 * wrapped so that any Throwable becomes CryptoException. Finally, finished logs a nonzero status
 * and the elapsed time, then returns the status unchanged. openDevice and openSession differ: they
 * throw when the native side returns a zero handle.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * SDF原语的JNI实现：ECC/SM2运算由{@link CryptoLinkPartSM2Imp}完成，设备、会话与RSA运算直接调用JNISDF
 */
public final class CryptoLinkImp implements ICryptoLink {

    /**
     * Size of the RSArefPublicKey stream; public key buffers smaller than this are rejected before
     * the native call.
     */
    private static final int RSA_PUBLICKEYDATA_LENGTH = 1028;

    /**
     * Size of the RSArefPrivateKey stream; private key buffers smaller than this are rejected in
     * the same way.
     */
    private static final int RSA_PRIVATEKEYDATA_LENGTH = 2820;

    /**
     * Minimum size of a deviceInfo buffer, and also the size of the scratch buffer that idleTest
     * allocates.
     */
    private static final int DEVICEINFO_LENGTH = 21;

    private final JNISDF jnisdf;

    /**
     * In milliseconds; finished sends a call to the timeout logger only when its elapsed time is
     * strictly greater than this value.
     */
    private final long warningTimeThreshold;

    /**
     * When false, idleTest reports success without calling the device.
     */
    private final boolean supportIdleTest;

    /**
     * Handles every ECC/SM2 call; the constructor builds it from the same JNISDF, so both parts
     * use one native binding.
     */
    private final CryptoLinkPartSM2Imp partSM2;

    public CryptoLinkImp(JNISDF jnisdf, long warningTimeThreshold, boolean supportIdleTest) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
        this.supportIdleTest = supportIdleTest;
        this.partSM2 = new CryptoLinkPartSM2Imp(jnisdf, warningTimeThreshold);
    }

    @Override
    public void loadSDFLib(String sdfLibPath) throws CryptoException {
        LoggerManager.systemLogger.info("CryptoLinkImp loadSDFLib Running: sdfLibPath={}", sdfLibPath);
        // Catches Throwable rather than Exception, so Errors raised while the library loads also
        // come back as CryptoException.
        try {
            jnisdf.loadSDFLib(sdfLibPath);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoLinkImp loadSDFLib failed: sdfLibPath={}", sdfLibPath, e);
            throw new CryptoException("CryptoLinkImp loadSDFLib failed: sdfLibPath=" + sdfLibPath, e);
        }
    }

    @Override
    public long openDevice() throws CryptoException {
        final long deviceHandle;
        try {
            deviceHandle = jnisdf.openDevice();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoLinkImp openDevice failed", e);
            throw new CryptoException("CryptoLinkImp openDevice failed", e);
        }
        // A handle of 0 is treated as a failure even when no exception was raised, so callers
        // never receive a 0 device handle.
        if (deviceHandle == 0L) {
            LoggerManager.exceptionLogger.error("CryptoLinkImp openDevice failed: deviceHandle={}", NumberHelper.hex(deviceHandle));
            throw new CryptoException("CryptoLinkImp openDevice failed: deviceHandle=" + NumberHelper.hex(deviceHandle));
        }
        LoggerManager.systemLogger.info("CryptoLinkImp openDevice: deviceHandle={}", NumberHelper.hex(deviceHandle));
        return deviceHandle;
    }

    @Override
    public long openSession(long deviceHandle) throws CryptoException {
        final long sessionHandle;
        try {
            sessionHandle = jnisdf.openSession(deviceHandle);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoLinkImp openSession failed: deviceHandle={}", NumberHelper.hex(deviceHandle), e);
            throw new CryptoException("CryptoLinkImp openSession failed", e);
        }
        // As with openDevice, a 0 session handle becomes an exception instead of being returned.
        if (sessionHandle == 0L) {
            LoggerManager.exceptionLogger.error("CryptoLinkImp openSession failed: deviceHandle={},sessionHandle={}", NumberHelper.hex(deviceHandle), NumberHelper.hex(sessionHandle));
            throw new CryptoException("CryptoLinkImp openSession failed: sessionHandle=" + NumberHelper.hex(sessionHandle));
        }
        return sessionHandle;
    }

    @Override
    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException {
        final String operation = "getDeviceInfo";
        // Timing starts before the buffer check, so a rejected call logs a start line but no
        // finished line.
        final long strTime = running(operation, sessionHandle);
        // A buffer longer than 21 bytes is accepted, and the whole array is passed to the native
        // side.
        if (deviceInfo == null || deviceInfo.length < DEVICEINFO_LENGTH) {
            throw rejected(operation, "deviceInfo is null/not enough space");
        }
        final int returnResult;
        try {
            returnResult = jnisdf.getDeviceInfo(sessionHandle, deviceInfo);
        } catch (Throwable e) {
            // The helpers return the exception rather than throw it; throwing it here lets the
            // compiler see that returnResult is assigned on every path that reaches finished.
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    /**
     * 连通性检测：不支持时直接返回0，否则读取设备信息
     */
    @Override
    public int idleTest(long sessionHandle) throws CryptoException {
        // The value 0 is the SDF success code, so a test that was skipped looks the same to
        // callers as one that passed.
        if (!supportIdleTest) {
            return 0;
        }
        // Uses a new 21-byte buffer and discards its content; only the status code is returned.
        return getDeviceInfo(sessionHandle, new byte[DEVICEINFO_LENGTH]);
    }

    @Override
    public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
        final String operation = "generateKeyPairRSA";
        final long strTime = running(operation, sessionHandle);
        // keyBits goes to the native call unchecked; only the minimum sizes of the two output
        // buffers are validated here.
        checkKeyData(operation, "publicKeyData", publicKeyData, RSA_PUBLICKEYDATA_LENGTH);
        checkKeyData(operation, "privateKeyData", privateKeyData, RSA_PRIVATEKEYDATA_LENGTH);
        final int returnResult;
        try {
            returnResult = jnisdf.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    @Override
    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
        final String operation = "exportPublicKeyRSA";
        final long strTime = running(operation, sessionHandle);
        // Only the size of publicKeyData is checked; keyIndex and algType go to the native call as
        // given.
        checkKeyData(operation, "publicKeyData", publicKeyData, RSA_PUBLICKEYDATA_LENGTH);
        final int returnResult;
        try {
            returnResult = jnisdf.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    @Override
    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        final String operation = "externalPublicKeyOperationRSA";
        final long strTime = running(operation, sessionHandle);
        // The key buffer is checked before the data buffers, so when both are bad the key error is
        // the one reported.
        checkKeyData(operation, "publicKeyData", publicKeyData, RSA_PUBLICKEYDATA_LENGTH);
        checkOperationData(operation, dataInput, dataOutput, dataOutputSize);
        final int returnResult;
        try {
            returnResult = jnisdf.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    @Override
    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        final String operation = "internalPublicKeyOperationRSA";
        final long strTime = running(operation, sessionHandle);
        // Internal operations name the key by keyIndex, so only the data buffers are checked.
        checkOperationData(operation, dataInput, dataOutput, dataOutputSize);
        final int returnResult;
        try {
            returnResult = jnisdf.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    @Override
    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        final String operation = "internalPrivateKeyOperationRSA";
        final long strTime = running(operation, sessionHandle);
        checkOperationData(operation, dataInput, dataOutput, dataOutputSize);
        final int returnResult;
        try {
            returnResult = jnisdf.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    @Override
    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        final String operation = "externalPrivateKeyOperationRSA";
        final long strTime = running(operation, sessionHandle);
        // Same checks as the external public operation, but with the 2820-byte minimum for the
        // private key.
        checkKeyData(operation, "privateKeyData", privateKeyData, RSA_PRIVATEKEYDATA_LENGTH);
        checkOperationData(operation, dataInput, dataOutput, dataOutputSize);
        final int returnResult;
        try {
            returnResult = jnisdf.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            throw failed(operation, sessionHandle, e);
        }
        return finished(operation, sessionHandle, strTime, returnResult);
    }

    @Override
    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
        // All ECC/SM2 methods from here on forward their arguments unchanged; their checks,
        // logging and timing are those of CryptoLinkPartSM2Imp.
        return partSM2.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
    }

    @Override
    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {
        return partSM2.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
    }

    @Override
    public int exportProtectECCKey(long sessionHandle, byte[] publicKeyData) throws CryptoException {
        return partSM2.exportProtectECCKey(sessionHandle, publicKeyData);
    }

    @Override
    public int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException {
        return partSM2.importEncryptedECCKeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
    }

    @Override
    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException {
        return partSM2.internalSignECC(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
    }

    @Override
    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException {
        return partSM2.externalSignECC(sessionHandle, algID, privateKeyData, hashInput, hashLength, dataOutput);
    }

    @Override
    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
        return partSM2.internalVerifyECC(sessionHandle, keyIndex, hashInput, hashLength, signature);
    }

    @Override
    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {
        return partSM2.externalVerifyECC(sessionHandle, algID, publicKeyData, hashInput, hashLength, signature);
    }

    @Override
    public int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
        return partSM2.internalEncryptECC(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
    }

    @Override
    public int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {
        return partSM2.externalEncryptECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
    }

    @Override
    public int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        return partSM2.internalDecryptECC(sessionHandle, keyIndex, algID, dataInput, dataOutput, dataOutputLength);
    }

    @Override
    public int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        return partSM2.externalDecryptECC(sessionHandle, algID, privateKeyData, dataInput, dataOutput, dataOutputLength);
    }

    /**
     * Logs the start and returns the start time in milliseconds, which finished measures against.
     */
    private static long running(String operation, long sessionHandle) {
        LoggerManager.systemLogger.info("CryptoLinkImp {} Running: sessionHandle={}", operation, NumberHelper.hex(sessionHandle));
        return System.currentTimeMillis();
    }

    /**
     * Used for argument errors found before any native call; returns the exception so the caller
     * can write throw rejected(...).
     */
    private static CryptoException rejected(String operation, String reason) {
        LoggerManager.exceptionLogger.error("CryptoLinkImp {} failed: param {}", operation, reason);
        return new CryptoException("CryptoLinkImp " + operation + " failed: param " + reason);
    }

    /**
     * Wraps any Throwable from the native binding and keeps it as the cause of the
     * CryptoException.
     */
    private static CryptoException failed(String operation, long sessionHandle, Throwable e) {
        LoggerManager.exceptionLogger.error("CryptoLinkImp {} failed, sessionHandle={}", operation, NumberHelper.hex(sessionHandle), e);
        return new CryptoException("CryptoLinkImp " + operation + " failed", e);
    }

    /**
     * Not static, because it reads the per-instance warningTimeThreshold.
     */
    private final int finished(String operation, long sessionHandle, long strTime, int returnResult) {
        // A nonzero status is logged as an error but is still returned, never thrown.
        if (0 != returnResult) {
            LoggerManager.exceptionLogger.error("CryptoLinkImp {} failed, sessionHandle={},returnResult={}", operation, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        // Example: a call that starts at 1000 ms and ends at 1350 ms with a threshold of 300 has
        // costTime 350 and goes to the timeout logger; with a costTime of exactly 300 it goes to
        // the system logger.
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoLinkImp {} finished, sessionHandle={},returnResult={},costTime={}", operation, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoLinkImp {} accomplished, sessionHandle={},returnResult={},costTime={}", operation, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        }
        return returnResult;
    }

    private static void checkKeyData(String operation, String name, byte[] keyData, int keyLength) throws CryptoException {
        // Only a minimum length is enforced: a 2048-byte buffer passes the 1028-byte public key
        // check.
        if (keyData == null || keyData.length < keyLength) {
            throw rejected(operation, name + " is null/invalid");
        }
    }

    /**
     * RSA运算：输出空间不小于输入
     */
    private static void checkOperationData(String operation, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        // An empty input passes this check; only null is refused.
        if (dataInput == null) {
            throw rejected(operation, "dataInput is null/invalid");
        }
        // Raw RSA output is a full modulus-length block like the input, so, for example, a
        // 256-byte input for a 2048-bit key needs at least 256 output bytes.
        if (dataOutput == null || dataOutput.length < dataInput.length) {
            throw rejected(operation, "dataOutput is null/not enough space");
        }
        // The int array needs only one element; its content on entry is not checked here.
        if (dataOutputSize == null || dataOutputSize.length == 0) {
            throw rejected(operation, "dataOutputSize is null/length=0");
        }
    }

}
