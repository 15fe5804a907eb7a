/*
 * Runs RSA key generation, signing, verification, encryption and decryption on a C200 crypto card
 * reached through the JNISDF native bridge, with software fallbacks. initLib must succeed first:
 * it loads the native library, opens a device and a session, checks that the operator is logged
 * in, and stores the session handle, library object and card info that every later call relies on.
 * PKCS#1 padding is added and removed in Java by RSAP1Decoder, so the card only performs raw RSA
 * on blocks exactly one modulus long. Private keys reported as C200RSAInvalidKey bypass the card
 * and go to RSAPackageUtil or the BouncyCastle session. unInitLib zeroes the session handle and
 * unloads the library.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.lib.crypto.card.IRSACard;
import org.bouncycastle.util.encoders.Hex;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * 证书卡-C200-RSA算法卡 业务API
 * 实现密钥功能 生成 签名&验签 加密&解密等操作
 *
 * <pre>
 * 各证书卡如下集成密码卡：
 *      C200-RSA：cryptokit.jni.JNISDF
 *
 * </pre>
 *
 */
public final class C200RSACard implements IRSACard {
    /**
     * 软实现库
     */
    final static Session SOFTLIB_SESSION = new BCSoftLib();
    /**
     * 证书卡初始化相关信息
     */
    private C200RSACardInfo cardInfo;
    /**
     * 证书卡会话句柄
     */
    private long sessionHandle;
    /**
     * JNISDF对象
     */
    private JNISDF jnisdf;

    /**
     * Does no setup: sessionHandle stays 0 until initLib succeeds, and every card operation
     * rejects a zero handle, so an instance is unusable before initialization.
     */
    public C200RSACard() {

    }

    /**
     * Validates the parameter, brings the card to a usable state and keeps the handles only after
     * every step has passed.
     */
    @Override
    public final void initLib(Object param) throws CardException {
        // A null parameter is rejected as a CardParameterException before any logging or native
        // call.
        if (param == null) {
            throw new CardParameterException(
                    "C200RSACard jnisdf.initLib rejected: missing param#cardInfo");
        }
        // Only a C200RSACardInfo is accepted; any other type falls to the else branch, which
        // reports the rejected class.
        if (param instanceof C200RSACardInfo) {
            C200RSACardInfo cardInfo = (C200RSACardInfo) param;

            try {
                LoggerManager.systemLogger.info(
                        "C200RSACard>>>>>> init Running: info={}", cardInfo);

                // Checking the path in Java first gives a clear message for a missing file or a
                // directory, instead of a failure from inside the native loader.
                File sdfLibFile = new File(cardInfo.sdfLibPath);
                if (!sdfLibFile.exists()) {
                    throw new CardException(
                            "C200RSACard<<<<<<loadLib failure: "
                                    + sdfLibFile.getAbsolutePath()
                                    + " is not exists!");
                }
                if (!sdfLibFile.isFile()) {
                    throw new CardException(
                            "C200RSACard<<<<<<loadLib failure: "
                                    + sdfLibFile.getAbsolutePath()
                                    + " is not file!");
                }
                JNISDF jnisdf = new JNISDF();
                jnisdf.loadSDFLib(cardInfo.sdfLibPath);
                LoggerManager.systemLogger
                        .info("C200RSACard::::::loadLib successfully");
                // A device handle of 0 is treated as failure, since the native call reports it
                // through the handle itself rather than through an exception.
                long deviceHandle = jnisdf.openDevice();
                LoggerManager.systemLogger
                        .info(String
                                .format("C200RSACard::::::openDevice-->deviceHandle=0x%08x",
                                        deviceHandle));
                if (deviceHandle == 0) {
                    throw new CardException(
                            "C200RSACard<<<<<<openDevice failure: deviceHandle=0");
                }
                // The session is opened on the device handle; like the device, a zero session
                // handle means failure, and this handle is the one kept for all later operations.
                long sessionHandle = jnisdf.openSession(deviceHandle);
                LoggerManager.systemLogger
                        .info(String
                                .format("C200RSACard cardInitOpenSession::<<<<<<sessionHandle=0x%08x",
                                        sessionHandle));
                if (sessionHandle == 0) {
                    throw new CardException(
                            "C200RSACard openSession failure: sessionHandle=0");
                }
                // A one-byte buffer that getLoginStatus fills in place; the initial value is
                // overwritten when the call succeeds.
                byte[] pucStatus = {0X00};
                int returnValue = jnisdf.getLoginStatus(sessionHandle, pucStatus);
                LoggerManager.systemLogger
                        .info(String
                                .format("C200RSACard::::::getLoginStatus and returnValue=0x%08x",
                                        returnValue));
                // A non-zero return value from the native call is a card error and stops
                // initialization.
                if (returnValue != 0) {
                    String warning = String
                            .format("C200RSACard::::::getLoginStatus and returnValue=0x%08x",
                                    returnValue);
                    LoggerManager.systemLogger.error(warning);
                    throw new CardException(warning);
                }
                // Even when the call succeeds, the reported status byte must equal the operator
                // status from C200RSACardLoginStat, or initialization fails.
                if (pucStatus[0] != C200RSACardLoginStat.OPERATOR.status) {
                    String warning = String
                            .format("C200RSACard::::::getLoginStatus and returnValue=0x%08x",
                                    returnValue);
                    LoggerManager.systemLogger.error(warning);
                    throw new CardException(warning);
                }
                LoggerManager.systemLogger
                        .info("C200RSACard::::::loginStatus is vaild for operator-role");
                // The fields are assigned only here, after all checks have passed, so a failed
                // initialization leaves whatever state the instance had before.
                this.cardInfo = cardInfo;
                this.sessionHandle = sessionHandle;
                this.jnisdf = jnisdf;
                LoggerManager.systemLogger.info(
                        "C200RSACard<<<<<<Init Successfully");
            } catch (CardException e) {
                LoggerManager.exceptionLogger.error(
                        "C200RSACard<<<<<<Init failure", e);
                throw e;
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error(
                        "C200RSACard<<<<<<Init failure", e);
                throw new CardException("C200RSACard init failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error(
                        "C200RSACard<<<<<<Init failure", e);
                throw new CardException("C200RSACard init failure", e);
            }

        } else {
            throw new CardParameterException(
                    "C200RSACard jnisdf.initLib rejected:  param#cardInfo invalid-->"
                            + param.getClass());
        }
    }

    /**
     * isExport chooses the branch. Export uses bitLength and ignores keyIndex and keyUsage.
     * Internal uses keyIndex and keyUsage and ignores bitLength. Both branches read the session
     * handle stored by initLib.
     */
    @Override
    public final KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CardException {
        try {
            KeyPair keyPair;
            if (isExport) {
                keyPair = generateExternalKeyPair(bitLength, sessionHandle);
            } else {
                keyPair = generateInternalKeyPair(keyIndex, keyUsage, sessionHandle);
            }
            // The new pair must pass a sign-then-verify round trip before it is returned;
            // checkKeyPair throws on any mismatch, so callers never receive an unchecked pair.
            checkKeyPair(keyPair);
            return keyPair;
        } catch (CardException e) {
            warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch (Exception e) {
            warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CardException("C200RSACard generateKeyPair failure", e);
        } catch (Throwable e) {
            warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CardException("C200RSACard generateKeyPair failure", e);
        }
    }

    /**
     * hashWithAlgorithm is expected to be a full DigestInfo encoding (algorithm header plus
     * digest). It is padded to modulus length and put through a raw private-key operation.
     */
    @Override
    public final byte[] signByHash(PrivateKey privateKey, byte[] hashWithAlgorithm) throws CardException {
        // The key is converted outside the try block, so a conversion failure propagates directly
        // without the signing failure log.
        C200RSAKey privKey = C200RSAKeyUtil.buildC200RSAPrivateKey(privateKey);
        try {
            byte[] signData;
            // Keys that convert to C200RSAInvalidKey are signed in software by RSAPackageUtil with
            // the original PrivateKey, and the card is not used.
            if (privKey instanceof C200RSAInvalidKey) {
                signData = RSAPackageUtil.encrypt(hashWithAlgorithm, privateKey);
            } else {
                // The padding flag true selects the signature padding form. The block is stretched
                // to exactly modulusByteLength, for example 256 bytes for a 2048-bit key, which
                // cardPrivateKeyOperationRSA requires.
                byte[] dataInput = RSAP1Decoder.addPKCS1Padding(hashWithAlgorithm, privKey.modulusByteLength(), true);
                signData = cardPrivateKeyOperationRSA(sessionHandle, privKey, dataInput);
            }
            return signData;
        } catch (CardException e) {
            warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw e;
        } catch (Exception e) {
            warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard signByHash failure", e);
        } catch (Throwable e) {
            warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard signByHash failure", e);
        }
    }

    /**
     * Recovers the padded block with a raw public-key operation, strips the padding and compares
     * the result byte for byte with hashWithAlgorithm. A mismatch returns false; only operational
     * failures throw.
     */
    @Override
    public final boolean verifyByHash(PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signedData) throws CardException {
        C200RSAKey pubKey = C200RSAKeyUtil.buildC200RSAPublicKey(publicKey);
        // Taken before the try block because both the padding removal and the card call need the
        // same modulus length.
        int modulusLength = pubKey.modulusByteLength();
        try {
            byte[] dataOutput = cardPublicKeyOperationRSA(sessionHandle, pubKey, signedData);
            byte[] decryptDigestInfo = RSAP1Decoder.delPKCS1Padding(dataOutput, modulusLength, true);
            // Arrays.equals needs the same length and contents, so a bare digest without its
            // DigestInfo header never matches.
            boolean verifyResult = Arrays.equals(decryptDigestInfo, hashWithAlgorithm);
            if (!verifyResult) {
                // The hex dump is built only when warn logging is on, which avoids string building
                // on every failed verification.
                if (LoggerManager.exceptionLogger.isWarnEnabled()) {
                    StringBuilder builder = new StringBuilder(1024);
                    builder.append("C200RSACard verifyByHash failure: ");
                    builder.append("\n hashWithAlgorithm: 0x").append(Hex.toHexString(hashWithAlgorithm));
                    builder.append("\n signedData: 0x").append(Hex.toHexString(signedData));
                    builder.append("\n publicKey: ").append(publicKey);
                    String warnning = builder.toString();
                    LoggerManager.exceptionLogger.warn(warnning);
                }
            }
            return verifyResult;
        } catch (CardException e) {
            warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw e;
        } catch (Exception e) {
            warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard verifyByHash failure", e);
        } catch (Throwable e) {
            warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CardException("C200RSACard verifyByHash failure", e);
        }

    }

    /**
     * The padding flag false selects the encryption padding form. sourceData must fit in one
     * modulus-length block after padding, and the ciphertext is exactly one modulus long.
     */
    @Override
    public final byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException {
        C200RSAKey pubKey = C200RSAKeyUtil.buildC200RSAPublicKey(publicKey);
        try {
            byte[] dataInput = RSAP1Decoder.addPKCS1Padding(sourceData, pubKey.modulusByteLength(), false);
            return cardPublicKeyOperationRSA(sessionHandle, pubKey, dataInput);
        } catch (CardException e) {
            warningEncryptFailed(pubKey, sourceData, e);
            throw e;
        } catch (Exception e) {
            warningEncryptFailed(pubKey, sourceData, e);
            throw new CardException("C200RSACard  [PublicKeyOperation]encrypt failure", e);
        } catch (Throwable e) {
            warningEncryptFailed(pubKey, sourceData, e);
            throw new CardException("C200RSACard  [PublicKeyOperation]encrypt failure", e);
        }
    }

    /**
     * The card path does a raw private-key operation and then removes encryption padding. The
     * software path takes the whole PKCS#1 decryption from the BouncyCastle session.
     */
    @Override
    public final byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException {
        C200RSAKey privKey = C200RSAKeyUtil.buildC200RSAPrivateKey(privateKey);
        try {
            byte[] decryptData;
            if (privKey instanceof C200RSAInvalidKey) {
                // Invalid keys are decrypted in software with the unchanged PrivateKey and an
                // explicit RSA/ECB/PKCS1PADDING mechanism, so padding handling happens inside that
                // library.
                decryptData = SOFTLIB_SESSION.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
                        privateKey, encryptData);
            } else {
                byte[] dataOutput = cardPrivateKeyOperationRSA(sessionHandle, privKey, encryptData);
                // The card returns the full padded block, and the padding is stripped here against
                // the key's modulus length.
                decryptData = RSAP1Decoder.delPKCS1Padding(dataOutput, privKey.modulusByteLength(), false);
            }
            return decryptData;
        } catch (CardException e) {
            warninDecryptFailed(privKey, encryptData, e);
            throw e;
        } catch (Exception e) {
            warninDecryptFailed(privKey, encryptData, e);
            throw new CardException("C200RSACard  [PrivateKeyOperation]decrypt failure", e);
        } catch (Throwable e) {
            warninDecryptFailed(privKey, encryptData, e);
            throw new CardException("C200RSACard  [PrivateKeyOperation]decrypt failure", e);
        }
    }

    /**
     * The parameter is ignored. The session handle is zeroed before unloading, so later operations
     * are rejected even if unloading fails. Failures are only logged, so this method never throws.
     */
    @Override
    public final void unInitLib(Object param) {
        sessionHandle = 0L;
        if (jnisdf != null) {
            try {
                LoggerManager.systemLogger.info("C200RSACard>>>>>>unloadLib Running: info={}", cardInfo);
                jnisdf.unloadLib();
                LoggerManager.systemLogger.info("C200RSACard<<<<<<unloadLib Finished");
            } catch (Exception e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<uninit failure", e);
            } catch (Throwable e) {
                LoggerManager.exceptionLogger.error("C200RSACard<<<<<<uninit failure", e);
            }
        }
    }

    /**
     * 密码卡&软实现验证RSA密钥对
     *
     * @param keyPair
     * @return
     */
    private final boolean checkKeyPair(KeyPair keyPair) throws CardException {
        /**
         * sha256算法对应的"DigestInfo"头信息
         */
        final String sha256Header = "3031300d060960864801650304020105000420";
        /**
         * 固定的sha256摘要值
         */
        final String sha256Value = "45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb";
        /**
         * sha256Value的byte数组
         */
        final byte[] hashValue = Hex.decode(sha256Value);
        /**
         * DigestInfo头+sha256Value的byte数组
         */
        final byte[] hashWithAlgorithm = Hex.decode(sha256Header + sha256Value);
        // Signs a DigestInfo made of a SHA-256 header and a fixed digest using the new private
        // key, through the same signByHash path callers use. A signing failure here propagates
        // without the key-pair dump.
        final byte[] signData = signByHash(keyPair.getPrivate(), hashWithAlgorithm);
        try {
            // Two independent checks: the card verifies against the full DigestInfo, and the
            // software session verifies against the bare digest and rebuilds the header itself
            // from the sha256WithRSAEncryption mechanism, so both paths must agree on the same
            // signature.
            verifyByHashWithCard(keyPair, hashWithAlgorithm, signData);
            verifyByHashWithSoft(keyPair, hashValue, signData);
        } catch (Exception e) {
            String message = "C200RSACard generateKeyPair: check keypair failure: "
                    + buildKeyPairCheckFailed(keyPair);
            LoggerManager.exceptionLogger.error(message, e);
            throw new CardException("C200RSACard generateKeyPair: check keypair failure", e);
        }
        return true;
    }

    /**
     * 证书卡自身能力验证，如果有错，则密钥对有问题
     *
     * @param keyPair
     * @param hashWithAlgorithm
     * @param signData
     * @return
     */
    private final boolean verifyByHashWithCard(KeyPair keyPair, byte[] hashWithAlgorithm, byte[] signData)
            throws CardException {
        // Turns a false result into an exception, so checkKeyPair's catch block handles a mismatch
        // the same way as an operational error.
        boolean verifyResult = verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if (!verifyResult) {
            throw new CardException("verifyByHashWithCard return False");
        }
        return verifyResult;
    }

    /**
     * 软实现验证，如果有错，则密钥对有问题
     *
     * @param keyPair
     * @param hashValue
     * @param signData
     * @return
     */
    private final boolean verifyByHashWithSoft(KeyPair keyPair, byte[] hashValue, final byte[] signData)
            throws CardException, PKIException {
        // The mechanism name tells the software verifier which DigestInfo to expect around
        // hashValue; a false result becomes an exception, as in the card check.
        final boolean verifyResult = SOFTLIB_SESSION.verifyByHash(new Mechanism(
                        "sha256WithRSAEncryption"),
                keyPair.getPublic(), hashValue, signData);
        if (!verifyResult) {
            throw new CardException("verifyByHashWithSoft return False");
        }
        return verifyResult;
    }

    /**
     * 生成外部密钥对，外部密钥对能被软实现支持
     *
     * @param modulusBitsLength
     * @param sessionHandle
     * @return
     */
    private final KeyPair generateExternalKeyPair(int modulusBitsLength, long sessionHandle) throws CardException {
        // Guards against use before initLib or after unInitLib, both of which leave the handle at
        // 0.
        if (sessionHandle == 0) {
            throw new CardException("C200RSACard jnisdf.generateKeyPairRSA rejected with sessionHandle=0 ");
        }
        // Only the three modulus sizes 1024, 2048 and 4096 are accepted; any other value fails
        // before the card is touched.
        if (modulusBitsLength != 1024 && modulusBitsLength != 2048 && modulusBitsLength != 4096) {
            throw new CardException(
                    "C200RSACard jnisdf.generateKeyPairRSA rejected with invalid bitLength=" + modulusBitsLength);
        }
        // Output buffers sized to the reference key structures; the native call fills them in
        // place.
        byte[] pubKeyData = new byte[RSARefPublicKeyParams.KEY_DATA_LENGTH];
        byte[] priKeyData = new byte[RSARefPrivateKeyParams.KEY_DATA_LENGTH];
        try {
            int returnValue = jnisdf.generateKeyPairRSA(sessionHandle, modulusBitsLength, pubKeyData, priKeyData);
            if (returnValue != 0) {
                throw new CardException(String.format(
                        "jnisdf.generateKeyPairRSA returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(
                    "C200RSACard jnisdf.generateKeyPairRSA failure", e);
            throw new CardException(
                    "C200RSACard jnisdf.generateKeyPairRSA failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "C200RSACard jnisdf.generateKeyPairRSA failure", e);
            throw new CardException(
                    "C200RSACard jnisdf.generateKeyPairRSA failure", e);
        }
        // The public key is built as an external software key from the returned structure, and the
        // private key wraps the raw private structure, so both can be used outside the card.
        final PublicKey publicKey = C200RSAPublicKey.buildExternalSoftKey(pubKeyData);
        final PrivateKey privateKey = new C200ExternalRSAPrivateKey(priKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * 生成内部密钥对，只能被密码卡支持
     *
     * @param keyIndex
     * @param keyUsage
     * @param sessionHandle
     * @return
     */
    private final KeyPair generateInternalKeyPair(int keyIndex, int keyUsage, long sessionHandle) throws CardException {
        // Uses a key pair already held on the card at keyIndex: it checks the index and usage,
        // then exports only the public half.
        if (sessionHandle == 0) {
            throw new CardException("C200RSACard generateInternalKeyPair rejected with sessionHandle=0");
        }
        // Indexes outside the card's configured range are rejected before any native call; the
        // bounds come from the card info stored by initLib.
        if (keyIndex < cardInfo.minKeyIndex || keyIndex > cardInfo.maxKeyIndex) {
            throw new CardException("C200RSACard generateInternalKeyPair rejected with keyIndex=" + keyIndex);
        }
        // Only usage values 1 and 2 are passed on to the native export.
        if (keyUsage != 1 && keyUsage != 2) {
            throw new CardException("C200RSACard generateInternalKeyPair rejected with keyUsage=" + keyUsage);
        }
        byte[] pubKeyData = new byte[RSARefPublicKeyParams.KEY_DATA_LENGTH];
        try {
            // The export fills pubKeyData in place; a non-zero return value is turned into an
            // exception and wrapped by the catch below.
            int returnValue = jnisdf.exportPublicKeyRSA(sessionHandle, keyIndex, keyUsage, pubKeyData);
            if (returnValue != 0) {
                throw new CardException(String.format(
                        "jnisdf.exportPublicKeyRSA returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(
                    "C200RSACard jnisdf.generateKeyPairRSAEx failure", e);
            throw new CardException(
                    "C200RSACard jnisdf.exportPublicKeyRSA failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "C200RSACard jnisdf.generateKeyPairRSAEx failure", e);
            throw new CardException(
                    "C200RSACard jnisdf.exportPublicKeyRSA failure", e);
        }
        // Both keys keep keyIndex. Private operations with such a key go to the card by index,
        // because the private material never leaves the card.
        final PublicKey publicKey = C200RSAPublicKey.buildInternalHardKey(keyIndex, pubKeyData);
        final PrivateKey privateKey = new C200InternalRSAPrivateKey(keyIndex, pubKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * 密码卡私钥加密&解密
     *
     * @param sessionHandle
     * @param rsaKey
     * @param dataInput
     * @return
     */
    private final byte[] cardPrivateKeyOperationRSA(final long sessionHandle, final C200RSAKey rsaKey, final byte[] dataInput) throws CardException {
        // Checks run in order: key present, input non-empty, input length equal to modulus length,
        // then a live session. The first three raise CardParameterException.
        if (rsaKey == null) {
            throw new CardParameterException(
                    "C200RSACard cardPrivateKeyOperationRSA rejected: rsaKey = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CardParameterException(
                    "C200RSACard cardPrivateKeyOperationRSA rejected: encryptData = null ");
        }
        final int moduleLength = rsaKey.modulusByteLength();
        //dataInput长度必须等于模长
        if (dataInput.length != moduleLength) {
            throw new CardParameterException(
                    "C200RSACard cardPrivateKeyOperationRSA rejected:  dataInputLength= " + dataInput.length
                            + ",moduleLength=" + moduleLength);
        }
        if (sessionHandle == 0) {
            throw new CardException(
                    "C200RSACard cardPrivateKeyOperationRSA rejected with sessionHandle=0 ");
        }
        // One-element array used as an out-parameter that the native call sets to the number of
        // bytes written.
        final int[] dataOutputSize = {0};
        // The output buffer is the same size as the input, which is already checked to equal the
        // modulus length.
        byte[] dataOutput = new byte[dataInput.length];
        try {
            //检查私钥索引
            if (rsaKey.isHardKey()) {
                int keyIndex = rsaKey.getKeyIndex();
                if (keyIndex < cardInfo.minKeyIndex || keyIndex > cardInfo.maxKeyIndex) {
                    throw new CardException("jnisdf.internalPrivateKeyOperationRSA rejected with keyIndex=" + keyIndex);
                }
                int returnValue = jnisdf.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format(
                            "jnisdf.internalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                byte[] priKeyData = rsaKey.keyData();
                int returnValue = jnisdf.externalPrivateKeyOperationRSA(sessionHandle, priKeyData, dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format(
                            "jnisdf.externalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = buildPrivateKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error(
                    "C200RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CardException(message, e);
        } catch (Throwable e) {
            String message = buildPrivateKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error(
                    "C200RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CardException(message, e);
        }
        // The native call must report exactly one modulus length of output; anything shorter would
        // leave trailing zeros in the returned buffer, so it is rejected.
        if (dataOutputSize[0] != dataOutput.length) {
            throw new CardException("C200RSACard cardPrivateKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }

    /**
     * 密码卡公钥加密&解密
     *
     * @param sessionHandle
     * @param rsaKey
     * @param dataInput
     * @return
     */
    private final byte[] cardPublicKeyOperationRSA(final long sessionHandle, final C200RSAKey rsaKey, final byte[] dataInput) throws CardException {
        // Same checks and order as the private-key operation: key present, non-empty input, input
        // exactly one modulus long, live session.
        if (rsaKey == null) {
            throw new CardParameterException(
                    "C200RSACard cardPublicKeyOperationRSA rejected: rsaKey = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CardParameterException(
                    "C200RSACard cardPublicKeyOperationRSA rejected: encryptData = null");
        }
        final int moduleLength = rsaKey.modulusByteLength();
        if (dataInput.length != moduleLength) {
            throw new CardParameterException(
                    "C200RSACard cardPublicKeyOperationRSA rejected:  dataInputLength= " + dataInput.length
                            + ",moduleLength=" + moduleLength);
        }

        if (sessionHandle == 0) {
            throw new CardException(
                    "C200RSACard cardPublicKeyOperationRSA rejected with sessionHandle=0 ");
        }
        // The output is sized to the input, which is already known to equal the modulus length.
        byte[] dataOutput = new byte[dataInput.length];
        final int[] dataOutputSize = {0};
        try {
            // Hard keys use the card's stored public key by index after a range check that names
            // the accepted bounds; other keys send their public key structure.
            if (rsaKey.isHardKey()) {
                int keyIndex = rsaKey.getKeyIndex();
                if (keyIndex < cardInfo.minKeyIndex || keyIndex > cardInfo.maxKeyIndex) {
                    throw new CardException(String.format(
                            "jnisdf.internalPublicKeyOperationRSA rejected with keyIndex=%s, " +
                                    "acceptedIndex[%s, %s]", keyIndex, cardInfo.minKeyIndex, cardInfo.maxKeyIndex));
                }
                int returnValue = jnisdf.internalPublicKeyOperationRSA(sessionHandle, rsaKey.getKeyIndex(), dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format(
                            "jnisdf.internalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                byte[] pubKeyData = rsaKey.keyData();
                int returnValue = jnisdf.externalPublicKeyOperationRSA(sessionHandle, pubKeyData, dataInput, dataOutput, dataOutputSize);
                if (returnValue != 0) {
                    throw new CardException(String.format(
                            "jnisdf.externalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e) {
            String message = buildPublicKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error(
                    "C200RSACard cardPublicKeyOperationRSA failure", e);
            throw new CardException(message, e);
        } catch (Throwable e) {
            String message = buildPublicKeyOperationRSAFailedMessage(sessionHandle, rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("C200RSACard cardPublicKeyOperationRSA failure", e);
            throw new CardException(message, e);
        }
        // A short write by the card is rejected, so callers always get exactly modulus-length
        // output.
        if (dataOutputSize[0] != dataOutput.length) {
            throw new CardException(
                    "C200RSACard cardPublicKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }

    /**
     * Builds the failure message for the private-key operation. It is only called after dataInput
     * has passed the null and empty checks, and a null key skips the key fields.
     */
    private final String buildPrivateKeyOperationRSAFailedMessage(
            final long sessionHandle, final C200RSAKey rsaKey,
            final byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (rsaKey != null && rsaKey.isHardKey()) {
            builder.append("C200RSACard jnisdf.internalPrivateKeyOperationRSA");
        } else {
            builder.append("C200RSACard jnisdf.externalPrivateKeyOperationRSA");
        }
        builder.append("failure: ");
        builder.append("sessionHandle: ").append(sessionHandle);
        if (rsaKey != null) {
            builder.append("keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append("params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append("dataInput: ").append(Hex.toHexString(dataInput));
        return builder.toString();
    }

    /**
     * Same layout as the private-key message, naming the internal or external public operation
     * that was attempted.
     */
    private final String buildPublicKeyOperationRSAFailedMessage(
            final long sessionHandle, final C200RSAKey rsaKey,
            final byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (rsaKey != null && rsaKey.isHardKey()) {
            builder.append("C200RSACard jnisdf.internalPublicKeyOperationRSA");
        } else {
            builder.append("C200RSACard jnisdf.externalPublicKeyOperationRSA");
        }
        builder.append("failure: ");
        builder.append("sessionHandle: ").append(sessionHandle);
        if (rsaKey != null) {
            builder.append("keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append("params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append("dataInput: ").append(Hex.toHexString(dataInput));
        return builder.toString();
    }

    /**
     * Null-safe dump of both halves of a pair, used when the post-generation check fails.
     */
    private final String buildKeyPairCheckFailed(final KeyPair keyPair) {
        StringBuilder builder = new StringBuilder(128);
        builder.append("\nkeyPair=");
        if (keyPair != null) {
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("null");
        }
        return builder.toString();
    }

    /**
     * Builds the message only when error logging is on, and records every parameter of the
     * request, including the ones the chosen branch ignored.
     */
    private final void warningGenerateKeyPairFailed(
            final boolean isExport, final int bitLength, final int keyIndex,
            final int keyUsage, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * A null hash is logged as an empty string, so the log call itself cannot fail on that input.
     */
    private final void warningSignByHashFailed(final C200RSAKey privateKey,
                                               final byte[] hashWithAlgorithm, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard signByHash failure: ");
            builder.append(" privateKey=").append(privateKey);
            builder.append(", hashWithAlgorithm=")
                    .append(hashWithAlgorithm == null ? "" : Hex.toHexString(hashWithAlgorithm));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Records the converted public key wrapper and the expected DigestInfo bytes along with the
     * cause.
     */
    private final void warningVerifyByHashFailed(final C200RSAKey publicKey,
                                                 final byte[] hashWithAlgorithm, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard verifyByHash failure: ");
            builder.append(" publicKey=").append(publicKey);
            builder.append(", hashWithAlgorithm=")
                    .append(Hex.toHexString(hashWithAlgorithm));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * A null sourceData is logged as an empty string, as in the signing log.
     */
    private final void warningEncryptFailed(final C200RSAKey publicKey,
                                            final byte[] sourceData, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard [PublicKeyOperation]encrypt failure: ");
            builder.append(" publicKey=").append(publicKey);
            builder.append(", sourceData=")
                    .append(sourceData == null ? "" : Hex.toHexString(sourceData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * A null encryptData is logged as an empty string; the converted private key wrapper is
     * written with its own string form.
     */
    private final void warninDecryptFailed(final C200RSAKey privateKey,
                                           final byte[] encryptData, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("C200RSACard [PrivateKeyOperation]decrypt failure: ");
            builder.append(" privateKey=").append(privateKey);
            builder.append(", encryptData=")
                    .append(encryptData == null ? "" : Hex.toHexString(encryptData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Reports the card as idle-ready without making any native call or checking the session.
     */
    @Override
    public boolean checkIdleTest() throws CardException {
        return true;
    }
}
