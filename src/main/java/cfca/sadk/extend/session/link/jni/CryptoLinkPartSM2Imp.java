/*
 * Wraps the native object jnisdf with SM2/ECC operations: key pair generation, public and protect
 * key export, encrypted key pair import, signing, verification, encryption and decryption with
 * either an internal key index or caller-supplied key bytes. Every method runs the same sequence:
 * note the start time, log entry, check buffer arguments against fixed length bounds and throw
 * CryptoException before any native call, call jnisdf, wrap anything it throws into
 * CryptoException, log a nonzero result code without throwing, then log the elapsed time and
 * return the native result unchanged. Callers therefore get exceptions only for bad arguments or
 * native throws, and must test the returned int themselves. The two final fields set at
 * construction are the only shared state, and output arrays belong to the caller and are handed to
 * jnisdf to fill.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkPartSM2;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * Package-private and final, so instances can only be created from this package through the
 * constructor below, and the checks in each method cannot be bypassed by overriding them.
 */
final class CryptoLinkPartSM2Imp implements ICryptoLinkPartSM2 {

    /**
     * Lower bound on any public key array passed in or out. It is enforced by generateKeyPairECC,
     * exportPublicKeyECC, exportProtectECCKey, externalVerifyECC and externalEncryptECC. Longer
     * arrays are accepted; only shorter ones or null are rejected.
     */
    private static final int PUBLICKEYDATA_LENGTH = 68;

    /**
     * Lower bound on private key arrays, enforced by generateKeyPairECC, externalSignECC and
     * externalDecryptECC; as with the public key bound, only too-short or null arrays fail.
     */
    private static final int PRIVATEKEYDATA_LENGTH = 36;

    /**
     * Fixed size difference between plaintext and ciphertext that the encrypt and decrypt checks
     * assume. Encryption requires an output of at least input plus 100, so 32 plaintext bytes need
     * a 132-byte output. Decryption expects an output of input minus 100, so a 132-byte ciphertext
     * needs at least 32 bytes of output.
     */
    private static final int ENCRYPT_LENGTH_MIN = 100;

    /**
     * Largest plaintext length accepted, checked directly only by externalEncryptECC against
     * dataLength; externalDecryptECC adds it to ENCRYPT_LENGTH_MIN to cap ciphertext input at 8292
     * bytes.
     */
    private static final int SOURCE_LENGTH_MAX = 8192;

    /**
     * Minimum array length of hashInput in the sign and verify methods. It bounds the array
     * itself, not the hashLength argument, which is checked separately where it is checked at all.
     */
    private static final int HASH_LENGTH_MIN = 20;

    /**
     * internalSignECC only needs an output array at least this long, while internalVerifyECC
     * demands a signature of exactly this length, so a 65-byte array is accepted for signing but
     * rejected for verification.
     */
    private static final int SIGN_LENGTH = 64;

    /**
     * The native object every method delegates to; it is never replaced, and no other mutable
     * state is kept, so calls share nothing else between them.
     */
    private final JNISDF jnisdf;

    /**
     * Milliseconds a call may take before its completion is logged on timeoutLogger at warn level.
     * The comparison is strictly greater, so with a threshold of 500 a call costing 500 ms is
     * logged as info and one costing 501 ms as a warning; a threshold of 0 sends every call taking
     * at least 1 ms to the warning log.
     */
    private final long warningTimeThreshold;

    /**
     * Stores both values without checks. A null jnisdf only shows up at the first method call,
     * where the resulting NullPointerException is caught as a Throwable and rethrown as
     * CryptoException.
     */
    CryptoLinkPartSM2Imp(JNISDF jnisdf, long warningTimeThreshold) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * Asks jnisdf to write a new key pair into the two caller-supplied arrays. Both arrays are
     * checked before the call, and the native return code is passed back as is, so 0 is the only
     * value the method treats as success in its logs.
     */
    @Override
    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {

        // The start time is taken before logging and argument checks, so costTime covers the whole
        // method, but a call rejected by a check throws before any timing log is written.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC generateKeyPairECC Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

        //检测参数
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // Rejection here happens before jnisdf is touched, so the native side never receives
            // an array shorter than PUBLICKEYDATA_LENGTH; the exception message repeats the logged
            // text so callers see the same cause.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
        } //if;
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
        } //if;

        //call jni
        final int returnResult;
        // Throwable is caught rather than Exception, so Errors raised during the native call are
        // also turned into CryptoException with the original kept as cause.
        try {
            returnResult = jnisdf.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={}",
                    NumberHelper.hex(sessionHandle), e);
            // The thrown exception names only the operation; session handle and arguments are
            // recorded solely in the exception log line just written.
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // A nonzero code is logged here but not thrown, and execution continues to the timing
            // log and return, so the caller must check the returned value.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={},returnResult={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        // This branch picks the log channel only; the result is returned the same way whether the
        // call was slow or fast.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpECC generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpECC generateKeyPairECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;
    } //generateKeyPairECC;

    /**
     * Has jnisdf copy the public key stored under keyIndex into publicKeyData. keyIndex and
     * algType are passed through unchecked, so an unknown index surfaces only as a nonzero return
     * code.
     */
    @Override
    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {

        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC exportPublicKeyECC Running: sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle), keyIndex, algType);

        //检测参数
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // Only the output buffer is validated, because it is the one argument the Java side
            // can check for size.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
        } //if;

        //call jni
        final int returnResult;
        try {
            // publicKeyData is filled in place; the return value, not the array contents, tells
            // the caller whether it holds a key.
            returnResult = jnisdf.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algType, e);
            // Cause is preserved in the CryptoException so callers can inspect the native failure.
            throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // keyIndex and algType are included so a failing export can be tied to the specific
            // stored key.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},returnResult={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, algType);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // Only the slow path logs keyIndex and algType; the fast info log carries just handle,
            // result and cost.
            LoggerManager.timeoutLogger.warn("CryptoNativeImpECC exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType);
        } else {
            // Logged at info on systemLogger when the call finished within warningTimeThreshold.
            LoggerManager.systemLogger.info("CryptoNativeImpECC exportPublicKeyECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;
    } //exportPublicKeyECC;

    /**
     * Forwards to jnisdf.exportProtectKey; every log line uses the name exportProtectKey rather
     * than the method name, which matters when searching logs for this call.
     */
    @Override
    public int exportProtectECCKey(long sessionHandle, byte[] publicKeyData) throws CryptoException {

        final long strTime = System.currentTimeMillis();
        // Only the session handle is logged on entry, since this call takes no key index or
        // algorithm identifier.
        LoggerManager.systemLogger.info("CryptoNativeImpECC exportProtectKey Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

        //检测参数
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // Same PUBLICKEYDATA_LENGTH lower bound as the other public key outputs.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportProtectKey failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC exportProtectKey failed: param publicKeyData is null/invalid");
        } //if;

        //call jni
        final int returnResult;
        try {
            // The native call writes the key into publicKeyData in place.
            returnResult = jnisdf.exportProtectKey(sessionHandle, publicKeyData);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportProtectKey failed, sessionHandle={}",
                    NumberHelper.hex(sessionHandle), e);
            // Any native throw ends the method here, so no timing log is written for a thrown
            // failure.
            throw new CryptoException("CryptoNativeImpECC exportProtectKey failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // A nonzero code is logged and still returned to the caller.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC exportProtectKey failed, sessionHandle={},returnResult={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // Slow-call warning; cost is measured from the start time taken before validation.
            LoggerManager.timeoutLogger.warn("CryptoNativeImpECC exportProtectKey finished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            // Normal completion record on systemLogger.
            LoggerManager.systemLogger.info("CryptoNativeImpECC exportProtectKey accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;
    }

    /**
     * 导入加密的ECC密钥对
     */
    @Override
    public int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException {

        // Timing starts before the entry log, as in every method of this class.
        final long strTime = System.currentTimeMillis();
        // Entry log records handle and keyIndex but not the key material.
        LoggerManager.systemLogger.info("CryptoNativeImpECC importEncryptedECCKeyPairs Running: sessionHandle={}," + "keyIndex={}",
                NumberHelper.hex(sessionHandle), keyIndex);

        //检测参数
        if (encryptedKeyCipherData == null) {
            // Only null is rejected; an empty or short encryptedKeyCipherData reaches the native
            // call, whose return code then reports any format problem.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC importEncryptedECCKeyPairs failed: param encryptedKeyCipherData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC importEncryptedECCKeyPairs failed: param encryptedKeyCipherData is null/invalid");
        } //if;

        //call jni
        final int returnResult;
        try {
            // keyIndex selects where jnisdf stores the imported pair; the Java side does not
            // range-check it.
            returnResult = jnisdf.importEncryptedECCKeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC importEncryptedECCKeyPairs failed, sessionHandle={},keyIndex={}," + "encryptedKeyCipherData={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(encryptedKeyCipherData), e);
            // The hex of encryptedKeyCipherData is written to the exception log just before this
            // throw, so failing inputs appear in full there.
            throw new CryptoException("CryptoNativeImpECC importEncryptedECCKeyPairs failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // Failure logging includes the full input in hex together with the result code for
            // diagnosis.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC importEncryptedECCKeyPairs failed, sessionHandle={},returnResult={}," +
                            "keyIndex={},encryptedKeyCipherData={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(encryptedKeyCipherData));
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        // Slow imports are logged without the key data, only handle, result, cost and index.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpECC importEncryptedECCKeyPairs finished, sessionHandle={},returnResult={}," +
                    "costTime={},keyIndex={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex);
        } else {
            // Fast completions log only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC importEncryptedECCKeyPairs accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    } //importEncryptedECCKeyPairs;

    /**
     * 使用内部密钥对hash值进行SM2签名
     */
    @Override
    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) throws CryptoException {

        // Signs with the key held under keyIndex. hashInput must be at least 20 bytes and at least
        // hashLength long, and signOutput at least 64 bytes. For example a 32-byte hash with
        // hashLength 32 passes, hashLength 33 fails the second check, and a 16-byte hash fails the
        // first check whatever hashLength is.
        final long strTime = System.currentTimeMillis();
        // hashLength is logged on entry; the hash bytes themselves appear only in failure and
        // slow-call logs.
        LoggerManager.systemLogger.info("CryptoNativeImpECC internalSignECC Running: sessionHandle={},keyIndex={}，" + "hashLength={}",
                NumberHelper.hex(sessionHandle), keyIndex, hashLength);

        //检测参数
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // Null is tested first, so the following length comparison can safely dereference
            // hashInput.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
        } //if;
        if (hashInput.length < hashLength) {
            // This check relies on the one above having ruled out null; hashLength of 0 or below
            // passes it, since any array length is at least that.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
        } //if;
        if (signOutput == null || signOutput.length < SIGN_LENGTH) {
            // The signature is written into signOutput by the native call, so the buffer must be
            // at least SIGN_LENGTH before the call is made.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
        } //if;

        //call jni
        final int returnResult;
        try {
            // hashLength, not hashInput.length, tells jnisdf how many bytes to sign, so trailing
            // bytes beyond hashLength are ignored.
            returnResult = jnisdf.internalSignECC(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(hashInput), hashLength, e);
            // The hash in hex is logged just before this throw for diagnosis.
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // The nonzero result is logged with the hash, and signOutput is left as jnisdf left
            // it.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalSignECC failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(hashInput), hashLength);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // Java evaluates log arguments eagerly, so this guard skips the Hex.toHexString work
            // when warn logging is off; the earlier methods have no such guard because their
            // arguments are cheap.
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC internalSignECC finished, sessionHandle={},returnResult={},costTime={}, " +
                                "keyIndex={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(hashInput), hashLength);
            }
        } else {
            // Info path on systemLogger, logging only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC internalSignECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;
    }

    /**
     * 使用外部私钥签名
     */
    @Override
    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] dataOutput) throws CryptoException {

        // Signs with caller-supplied private key bytes. privateKeyData needs at least 36 bytes,
        // hashInput at least 20 bytes and at least hashLength bytes; dataOutput is handed to
        // jnisdf as given and receives the signature.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalSignECC Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);

        //检测参数
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            // Key buffer check comes first, so a bad key is reported even when the hash is also
            // invalid.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
        }
        //检测参数
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // Same HASH_LENGTH_MIN rule as internalSignECC.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
        }
        //检测参数
        if (hashInput.length < hashLength) {
            // Same hashLength bound as internalSignECC, so hashLength 0 or below still passes.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
        }

        //call jni
        final int returnResult;
        try {
            // algID and the raw key bytes go straight to jnisdf; no algorithm check is done here.
            returnResult = jnisdf.externalSignECC(sessionHandle, algID, privateKeyData, hashInput, hashLength, dataOutput);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed, sessionHandle={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // Same key handling in the result-code log: only the NumberHelper.md5 value of
            // privateKeyData is written.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalSignECC failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(hashInput), hashLength);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // The slow-call warning leaves out the private key entirely rather than logging
                // its NumberHelper.md5 value.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC externalSignECC finished, sessionHandle={},returnResult={},costTime={}, " +
                        "algID={},hashInput={},hashLength={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(hashInput), hashLength);
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC externalSignECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

    /**
     * 内部验签
     */
    @Override
    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {

        // Verifies signature against the hash using the key under keyIndex. The outcome of the
        // verification is carried in the returned code, not in an exception.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC internalVerifyECC Running: sessionHandle={},keyIndex={}，" +
                "hashLength={}", NumberHelper.hex(sessionHandle), keyIndex, hashLength);

        //检测参数
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // hashInput needs at least HASH_LENGTH_MIN bytes, as in signing.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
        } //if;
        // Exact length match: a signature of 63 or 65 bytes is refused here before the native
        // call.
        if (signature == null || signature.length != SIGN_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
        } //if;

        //call jni
        final int returnResult;
        try {
            // hashLength and the 64-byte signature are passed to jnisdf as given.
            returnResult = jnisdf.internalVerifyECC(sessionHandle, keyIndex, hashInput, hashLength, signature);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={},signature={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature), e);
            // Handle, index, hash and signature in hex are logged just before this throw.
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // A nonzero code here can mean the signature did not verify; it is logged and
            // returned, not thrown.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalVerifyECC failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={},signature={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature));
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // Slow verification logs hash and signature in hex, behind the isWarnEnabled
                // guard.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}, " +
                                "keyIndex={},hashInput={},hashLength={},signature={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature));
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC internalVerifyECC accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

    /**
     * 外部验签
     */
    @Override
    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) throws CryptoException {

        // Verifies with caller-supplied public key bytes; checks cover the key buffer and the hash
        // bounds, and signature is passed through to jnisdf as given.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalVerifyECC Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);

        //检测参数
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // Same PUBLICKEYDATA_LENGTH rule as the public key outputs elsewhere.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
        } //if;
        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            // Same hash length rules as in externalSignECC.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
        } //if;
        if (hashInput.length < hashLength) {
            // hashLength may not exceed the hash array; smaller values, including 0, pass.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
        } //if;

        //call jni
        final int returnResult;
        try {
            // A nonzero return is the only signal of a failed verification.
            returnResult = jnisdf.externalVerifyECC(sessionHandle, algID, publicKeyData, hashInput, hashLength, signature);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), algID, Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength, e);
            // Public key and hash are logged in hex just before this throw, since neither is
            // secret.
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // Failure log includes the public key in hex to identify which key was used.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},returnResult={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // This slow-call warning's text reads "failed" even when returnResult is 0, so
                // read the result field rather than the word when scanning the timeout log.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},returnResult={},costTime={}," +
                                "algID={},publicKeyData={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength);
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC externalVerifyECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

    /**
     * 使用内部密钥进行SM2加密
     */
    @Override
    public int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {

        // Encrypts with the key under keyIndex. The output size rule uses dataInput.length, not
        // dataLength: a 50-byte array with dataLength 20 still needs an output of at least 150
        // bytes.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC internalEncryptECC Running: sessionHandle={},keyIndex={}，" +
                "dataLength={}", NumberHelper.hex(sessionHandle), keyIndex, dataLength);

        //检测参数
        if (dataInput == null) {
            // Null is rejected first because the size calculation below reads dataInput.length.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalEncryptECC failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed: param dataInput is null/invalid");
        } //if;
        // Derived as input array length plus ENCRYPT_LENGTH_MIN; for a 1000-byte input the output
        // must be at least 1100 bytes.
        final int requiredLength = dataInput.length + ENCRYPT_LENGTH_MIN;
        if (dataOutput == null || dataOutput.length < requiredLength) {
            // The required length is logged so the caller can size the buffer correctly on retry.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalEncryptECC failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed: param dataOutput is null/not enough space");
        } //if;

        //call jni
        final int returnResult;
        try {
            // dataLength tells jnisdf how many input bytes to encrypt; no SOURCE_LENGTH_MAX check
            // is applied on this internal-key path.
            returnResult = jnisdf.internalEncryptECC(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalEncryptECC failed, sessionHandle={},keyIndex={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algID, Hex.toHexString(dataInput), dataLength, e);
            // The plaintext in hex is logged just before this throw.
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // The nonzero code is logged with the plaintext in hex and returned to the caller.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalEncryptECC failed, sessionHandle={},returnResult={},keyIndex={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, algID, Hex.toHexString(dataInput), dataLength);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // Slow-call warning includes the plaintext in hex, behind the isWarnEnabled guard.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC internalEncryptECC finished, sessionHandle={},returnResult={},costTime={}, " +
                                "keyIndex={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(dataInput), dataLength);
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC internalEncryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

    /**
     * 使用外部公钥进行SM2加密
     */
    @Override
    public int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {

        // Encrypts with caller-supplied public key bytes and, unlike internalEncryptECC, bounds
        // dataLength by SOURCE_LENGTH_MAX and sizes the output from dataLength rather than from
        // the array length.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalEncryptECC Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);

        //检测参数
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            // A short key is rejected with the same "is null" message as a missing one.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalEncryptECC failed: param publicKeyData is null");
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param publicKeyData is null");
        } //if;
        if (dataInput == null) {
            // Null is checked before dataInput.length is read below.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalEncryptECC failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param dataInput is null/invalid");
        } //if;
        // dataLength must be at most 8192 and fit in dataInput; 8193 fails, as does dataLength 40
        // with a 32-byte array.
        if (dataLength > SOURCE_LENGTH_MAX || dataInput.length < dataLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalEncryptECC failed: param dataInput is invalid");
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param dataInput is invalid");
        } //if;
        // For dataLength 8192 this gives 8292, so dataOutput must hold at least that many bytes.
        final int requiredLength = dataLength + ENCRYPT_LENGTH_MIN;
        if (dataOutput == null || dataOutput.length < requiredLength) {
            // The required length is logged so the caller can size the buffer correctly.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalEncryptECC failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param dataOutput is null/not enough space");
        } //if;

        //call jni
        final int returnResult;
        try {
            // Only the first dataLength bytes of dataInput are meant for encryption; the rest of
            // the array is not counted in requiredLength.
            returnResult = jnisdf.externalEncryptECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalEncryptECC failed, sessionHandle={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), algID, Hex.toHexString(dataInput), dataLength, e);
            // Wrapped with the cause kept, after the plaintext was logged in hex.
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // The nonzero code is logged together with algID and the plaintext.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalEncryptECC failed, sessionHandle={},returnResult={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, Hex.toHexString(dataInput), dataLength);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // Slow-call warning, guarded so hex encoding runs only when warn is enabled.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC externalEncryptECC finished, sessionHandle={},returnResult={},costTime={}," +
                                " algID={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(dataInput), dataLength);
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC externalEncryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

    /**
     * 使用内部密钥进行SM2解密
     */
    @Override
    public int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {

        // Decrypts with the key under keyIndex. Ciphertext must be at least 100 bytes and
        // dataOutput at least ciphertext length minus 100; dataOutputLength is handed to jnisdf
        // unchecked.
        final long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC internalDecryptECC Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);

        //检测参数
        if (dataInput == null || dataInput.length < ENCRYPT_LENGTH_MIN) {
            // The minimum length is logged so the rejected size can be compared with it.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalDecryptECC failed: param dataInput is null/not enough space&requiredMinLength={}",
                    ENCRYPT_LENGTH_MIN);
            // A ciphertext shorter than ENCRYPT_LENGTH_MIN cannot carry any plaintext under this
            // size rule.
            throw new CryptoException("CryptoNativeImpECC internalDecryptECC failed: param dataInput is null/not enough length");
        } //if;
        // Because dataInput is at least 100 bytes here, requiredLength is zero or more; a 100-byte
        // ciphertext needs only an empty output.
        final int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;
        if (dataOutput == null || dataOutput.length < requiredLength) {
            // The required length is logged so the caller can size the buffer.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalDecryptECC failed: param dataOutput is null/not enough space&requiredLength={}",
                    requiredLength);
            throw new CryptoException("CryptoNativeImpECC internalDecryptECC failed: param dataOutput is null/not enough space");
        } //if;

        //call jni
        final int returnResult;
        try {
            // jnisdf writes the plaintext into dataOutput and, through the array, reports its
            // length in dataOutputLength.
            returnResult = jnisdf.internalDecryptECC(sessionHandle, keyIndex, algID, dataInput, dataOutput, dataOutputLength);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalDecryptECC failed, sessionHandle={},keyIndex={},algID={},dataInput={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algID, Hex.toHexString(dataInput), e);
            // The ciphertext in hex is logged just before this throw.
            throw new CryptoException("CryptoNativeImpECC internalDecryptECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // The nonzero code is logged with the ciphertext and returned.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC internalDecryptECC failed, sessionHandle={},returnResult={},keyIndex={},algID={},dataInput={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, algID, Hex.toHexString(dataInput));
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // Slow-call warning, guarded by isWarnEnabled.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC internalDecryptECC finished, sessionHandle={},returnResult={},costTime={}," +
                                " keyIndex={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, Hex.toHexString(dataInput));
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC internalDecryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

    /**
     * Decrypts with caller-supplied private key bytes. It caps ciphertext at 8292 bytes with no
     * minimum, requires output of at least input minus 100, requires a non-empty dataOutputLength,
     * and after the call compares the reported length with that expectation.
     */
    @Override
    public int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) throws CryptoException {

        final long strTime = System.currentTimeMillis();
        // algID is logged on entry; the key bytes are not.
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalDecryptECC Running: sessionHandle={},algID={}", NumberHelper.hex(sessionHandle), algID);

        //检测参数
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            // Same PRIVATEKEYDATA_LENGTH rule as externalSignECC.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param privateKeyData is null/invalid");
        } //if;

        // 100 + 8192 = 8292, the largest ciphertext that SOURCE_LENGTH_MAX plaintext can produce
        // under the overhead rule.
        final int limitedLength = ENCRYPT_LENGTH_MIN + SOURCE_LENGTH_MAX;
        // Only an upper bound is applied here; an empty or short ciphertext passes this check.
        if (dataInput == null || dataInput.length > limitedLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed: param dataInput is null/invalid(limitedLength={})", limitedLength);
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataInput is null/invalid");
        } //if;

        // Null output is checked on its own because the length comparison below reads
        // dataOutput.length.
        if (dataOutput == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space");
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space");
        } //if;

        // For inputs under 100 bytes this is negative, so the output check below passes for any
        // array, including an empty one.
        final int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;
        // A 300-byte ciphertext needs an output of at least 200 bytes.
        if (dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space&requiredLength={}",
                    requiredLength);
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space");
        } //if;

        // At least one slot is needed because the native call reports the plaintext length there
        // and the check after the call reads index 0, which sits outside the try block.
        if (dataOutputLength == null || dataOutputLength.length == 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed: param dataOutputLength is null/length=0");
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataOutputLength is null/length=0");
        } //if;

        //call jni
        final int returnResult;
        try {
            // dataOutputLength[0] is written by jnisdf, not by this method.
            returnResult = jnisdf.externalDecryptECC(sessionHandle, algID, privateKeyData, dataInput, dataOutput, dataOutputLength);
        } catch (Throwable e) {
            //记录错误日志
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length, e);
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed", e);
        }
        //检测返回值
        if (0 != returnResult) {
            // The nonzero code is logged but processing continues into the length comparison
            // below.
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length);
        }
        // Runs whatever returnResult was. A 132-byte ciphertext is expected to give 32 bytes; any
        // other reported length is only logged, and the result is still returned unchanged.
        if (dataOutputLength[0] != requiredLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpECC externalDecryptECC failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={},dataOutputLength[0]={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length, dataOutputLength[0]);
        }

        //检测时间
        final long costTime = System.currentTimeMillis() - strTime;
        // Timing covers validation, the native call and both post-call checks.
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                // Slow-call warning logs ciphertext and its length but not the key, behind the
                // isWarnEnabled guard.
                LoggerManager.timeoutLogger.warn("CryptoNativeImpECC externalDecryptECC finished, sessionHandle={},returnResult={},costTime={}," +
                                " algID={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID, Hex.toHexString(dataInput), dataInput.length);
            }
        } else {
            // Info path logs only handle, result and cost.
            LoggerManager.systemLogger.info("CryptoNativeImpECC externalDecryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } //if;

        //return
        return returnResult;

    }

} //CryptoLinkPartSM2Imp;
