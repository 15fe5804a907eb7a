/*
 * Runs each cryptographic call through one ICryptoLink taken from a CryptoLinkManager, and wraps
 * every call with session handling and timing. Each operation method follows the same order: read
 * the clock, log a start line, poll a session handle from the manager, call the link method with
 * that handle and the caller's arguments, release the handle in a finally block, then log how long
 * it took. The manager and link are looked up once in the constructor and shared by all calls on
 * the instance. The warning threshold is also fixed there and decides whether the finish line goes
 * to the timeout logger as a warning or to the system logger as info. The link's integer results
 * are returned unchanged.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

/**
 * Cyrpto Link 封装实现类
 * 
 */
public final class CryptoBridgeImpl implements ICryptoBridge {

	/**
	 * Crypto Link 管理类
	 */
	private final CryptoLinkManager cryptoManager;

	/**
	 * Crypto Link 接口
	 */
	private final ICryptoLink cryptoLink;

	/**
	 * 耗时阀值 (毫秒）
	 */
	private final long warningTimeThreshold;

	/**
	 * API Bridge实例构造函数
	 * @param cryptoInfo 设备信息
	 * @throws CryptoException 实例化失败
	 */
	public CryptoBridgeImpl(CryptoInfo cryptoInfo) throws CryptoException {
		// Checked before anything else so that no manager lookup happens with a null
		// configuration; it also keeps getWarningTimeThreshold from being called on null, and the
		// caller gets a CryptoException with a message instead.
		if (cryptoInfo == null) {
			throw new CryptoException("CryptoEngine construct failed: cryptoInfo is NULL");
		}

		// The manager comes from the static getSingleton factory given this cryptoInfo; every
		// session handle used by the methods below is polled from this one manager and released
		// back to it.
		this.cryptoManager = CryptoLinkManager.getSingleton(cryptoInfo);
		// Fetched once here and reused for every call, so it must come after the manager
		// assignment it depends on.
		this.cryptoLink = cryptoManager.getCryptoAPI();
		// Copied once into a primitive field, so a later change to the threshold in cryptoInfo
		// does not affect this instance.
		this.warningTimeThreshold = cryptoInfo.getWarningTimeThreshold();
	}

	/**
	 * Delegates straight to the manager: unlike the operation methods, it polls no session handle,
	 * writes no log and measures no time.
	 */
	@Override
	public String getDeviceInfo() throws CryptoException {
		return cryptoManager.getDeviceInfo();
	}

	/**
	 * Same direct delegation as getDeviceInfo; the boolean comes from the manager without a
	 * session handle being taken here.
	 */
	@Override
	public boolean idleTest() throws CryptoException {
		return cryptoManager.idleTest();
	}

	/**
	 * Crypto Link API Bridge
	 */

	@Override
	public int exportProtectECCKey(byte[] publicKeyDataOutput) throws CryptoException {

		// The start time is read before the start log and before polling the handle, so the cost
		// measured below also covers polling, the link call, releasing the handle and the logging
		// in between.
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine exportProtectECCKey Running...");

		// Polled outside the try: if polling throws, the method exits without calling
		// releaseSessionHandle, because no handle was obtained to give back.
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		// returnResult is declared before the try so it stays in scope for the logging and the
		// return; if the link call throws, the method is left before it is read.
		try {
			returnResult = cryptoLink.exportProtectECCKey(sessionHandle, publicKeyDataOutput);
		} finally {
			// Runs whether the link call returns or throws, so a handle polled above goes back to
			// the manager once per call; on an exception the finish log and return below are
			// skipped and the exception propagates.
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		// Wall-clock milliseconds from System.currentTimeMillis; if the system clock is set back
		// during the call, the difference can be negative and then falls into the info branch.
		long costTime = System.currentTimeMillis() - strTime;

		// Strictly greater than: with a threshold of 500, a cost of 500 ms is logged as info on
		// systemLogger and 501 ms as a warning on timeoutLogger. Both branches log the same three
		// values, with handle and result formatted by NumberHelper.hex.
		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine exportProtectECCKey finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine exportProtectECCKey finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		// Whatever value the link returns reaches the caller unchanged; this method raises no
		// exception of its own based on it.
		return returnResult;
	}

	/**
	 * Same wrapper as exportProtectECCKey; keyIndex and the encrypted key bytes are forwarded
	 * untouched after the session handle, which is the link's first argument in every method of
	 * this class.
	 */
	@Override
	public int importEncryptedECCKeyPairs(int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine importEncryptedECCKeyPairs Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.importEncryptedECCKeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine importEncryptedECCKeyPairs finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine importEncryptedECCKeyPairs finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * publicKeyData and privateKeyData are the caller's array references handed to the link as
	 * they are, so whatever the link writes into them is what the caller sees; the bridge makes no
	 * length check.
	 */
	@Override
	public int generateKeyPairRSA(int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairRSA Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * Takes the same arguments in the same order as exportPublicKeyECC; the two differ only in
	 * which link method they call and the operation name written to the logs.
	 */
	@Override
	public int exportPublicKeyRSA(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyRSA Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * Differs from generateKeyPairRSA by the extra algID, which is passed to the link ahead of
	 * keyBits in the same order it is received.
	 */
	@Override
	public int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	@Override
	public int exportPublicKeyECC(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			// Each log message spells out the operation name, so a method copied from this one
			// needs its own name here, in the else branch and in the start log, or its entries
			// will read as exportPublicKeyECC.
			LoggerManager.timeoutLogger.warn("CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * The external variants take key material from the caller, here publicKeyData, in place of a
	 * keyIndex; dataOutputSize is passed as an array reference, and the bridge itself neither
	 * reads nor sets any element of it.
	 */
	@Override
	public int externalPublicKeyOperationRSA(byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalPublicKeyOperationRSA Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * Mirrors externalPublicKeyOperationRSA but names the key by keyIndex; dataInput, dataOutput
	 * and dataOutputSize keep the same relative positions in the link call.
	 */
	@Override
	public int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalPublicKeyOperationRSA Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	@Override
	public int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalPrivateKeyOperationRSA Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * The warning threshold applied here is the single instance-wide value from the constructor;
	 * no operation has a threshold of its own.
	 */
	@Override
	public int externalPrivateKeyOperationRSA(byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalPrivateKeyOperationRSA Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * The ECC sign, verify and encrypt methods take an explicit dataLength next to dataInput; it
	 * is forwarded as given and not compared with dataInput.length here.
	 */
	@Override
	public int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalSignECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.internalSignECC(sessionHandle, keyIndex, dataInput, dataLength, dataOutput);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * algID comes first and privateKeyData second, whereas internalSignECC takes keyIndex and no
	 * algID; callers must keep this order when calling through the bridge.
	 */
	@Override
	public int externalSignECC(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalSignECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.externalSignECC(sessionHandle, algID, privateKeyData, dataInput, dataLength, dataOutput);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * No boolean is produced for the check; whatever the link returns for the verification is
	 * passed back as the int result.
	 */
	@Override
	public int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalVerifyECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.internalVerifyECC(sessionHandle, keyIndex, dataInput, dataLength, signature);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	@Override
	public int externalVerifyECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalVerifyECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.externalVerifyECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, signature);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * Internal ECC encrypt and decrypt take keyIndex before algID, while the external ones put
	 * algID before the key data; mixing the two orders would compile silently because both
	 * arguments are int.
	 */
	@Override
	public int internalEncryptECC(int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalEncryptECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.internalEncryptECC(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine internalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine internalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	@Override
	public int externalEncryptECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalEncryptECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.externalEncryptECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine externalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine externalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * dataLength is an int array here, while the encrypt methods take it as a plain int; the
	 * bridge forwards the reference without reading or sizing it.
	 */
	@Override
	public int internalDecryptECC(int keyIndex, int algID, byte[] encData, byte[] data, int[] dataLength) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine internalDecryptECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.internalDecryptECC(sessionHandle, keyIndex, algID, encData, data, dataLength);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine internalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine internalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

	/**
	 * External decrypt takes privateKeyData from the caller in place of keyIndex; the timing,
	 * handle release and logging steps are the same as in every other operation method.
	 */
	@Override
	public int externalDecryptECC(int algID, byte[] privateKeyData, byte[] encData, byte[] data, int[] dataLength) throws CryptoException {

		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("CryptoEngine externalDecryptECC Running...");

		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try {
			returnResult = cryptoLink.externalDecryptECC(sessionHandle, algID, privateKeyData, encData, data, dataLength);
		} finally {
			cryptoManager.releaseSessionHandle(sessionHandle);
		}

		// As in every wrapper, this elapsed time is computed only when the link call returns
		// normally, so a call that throws leaves no finish entry in either logger.
		long costTime = System.currentTimeMillis() - strTime;

		if (costTime > warningTimeThreshold) {
			LoggerManager.timeoutLogger.warn("CryptoEngine externalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		} else {
			LoggerManager.systemLogger.info("CryptoEngine externalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",
					NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
		}

		return returnResult;
	}

}
