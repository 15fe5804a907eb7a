/*
 * Builds log messages and writes failure reports for SM2 key generation, signing, verifying,
 * encryption and decryption. The two build methods return text for callers to use, and
 * buildKeyPairCheckFailed appends to a caller's builder. The warning methods log to the exception
 * logger themselves. Each warning method checks the logger level before building anything, so no
 * string work is done when that level is off. Byte inputs go through DataHelper.dump4KPartData,
 * and keys are appended through their toString.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import java.security.KeyPair;

/**
 * 日志，异常处理支持类。
 */
public final class SM2CardLoggings {

    /**
     * 构造器
     */
    private SM2CardLoggings() {
    }

    /**
     * The text starts with the operation name and " failure: ". When a key is present it adds the
     * key's index and public-key parameters, and the input data is always appended. For an
     * external key this gives "SM2Card cardPrivateKeySignByHash failure: ,keyIndex: 0,params:
     * ...,dataInput: ...".
     */
    static final String buildPrivateKeySignByHashFailedMessage(SM2CardKey sm2Key, byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (null != sm2Key && sm2Key.isInternalKey()) {
            builder.append("SM2Card cardPrivateKeySignByHash");
        } else {
            builder.append("SM2Card cardPrivateKeySignByHash");
        }

        builder.append(" failure: ");
        if (null != sm2Key) {
            builder.append(",keyIndex: ").append(sm2Key.getKeyIndex());
            builder.append(",params: ").append(sm2Key.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

        return builder.toString();
    }

    /**
     * Follows the signing message above, with the verify operation name.
     */
    static final String buildPublicKeyVerifyByHashFailedMessage(SM2CardKey sm2Key, byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (null != sm2Key && sm2Key.isInternalKey()) {
            builder.append("SM2Card cardPublicKeyVerifyByHash");
        } else {
            builder.append("SM2Card cardPublicKeyVerifyByHash");
        }

        builder.append(" failure: ");
        if (null != sm2Key) {
            builder.append(",keyIndex: ").append(sm2Key.getKeyIndex());
            builder.append(",params: ").append(sm2Key.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

        return builder.toString();
    }

    /**
     * Appends to and returns the caller's builder so the call can be chained. For a key pair it
     * adds each key's toString on its own line; otherwise it adds the text keyPair=null.
     */
    static final StringBuilder buildKeyPairCheckFailed(StringBuilder builder, KeyPair keyPair) {
        if (null != keyPair) {
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("\nkeyPair=null");
        }
        return builder;
    }

    /**
     * Logged at error level with the throwable as the last argument, so the stack trace is kept.
     */
    static final void warningGenerateKeyPairFailed(boolean isExport, int bitLength, int keyIndex, int keyUsage,
            Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static final void warningSignByHashFailed(SM2CardKey sm2Key, byte[] sm3HashValue, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card signByHash failure: ");
            // sm2Key is appended through toString, which for SM2CardExternalPrivateKey shows an
            // MD5 digest of D rather than D itself.
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sm3HashValue=").append(
                    sm3HashValue == null ? "" : DataHelper.dump4KPartData(sm3HashValue));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * This overload takes a numeric returnResult and logs it in hex at warn level, without a stack
     * trace. The Throwable overload below logs at error level instead.
     */
    static final void warningVerifyByHashFailed(SM2CardKey sm2Key, byte[] sm3HashValue, byte[] sm2SignValue,
            int returnResult) {
        if (LoggerManager.exceptionLogger.isWarnEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card verifyByHash failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sm3HashValue=").append(DataHelper.dump4KPartData(sm3HashValue));
            builder.append(", sm2SignValue=").append(DataHelper.dump4KPartData(sm2SignValue));
            builder.append(", returnResult=").append(NumberHelper.hex(returnResult));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.warn(warning);
        }
    }

    static final void warningVerifyByHashFailed(SM2CardKey sm2Key, byte[] sm3HashValue, byte[] sm2SignValue,
            Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card verifyByHash failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sm3HashValue=").append(DataHelper.dump4KPartData(sm3HashValue));
            builder.append(", sm2SignValue=").append(DataHelper.dump4KPartData(sm2SignValue));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static final void warningEncryptFailed(SM2CardKey sm2Key, byte[] sourceData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card [PublicKeyOperation]encrypt failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", sourceData=").append(
                    sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Follows warningEncryptFailed, with a null encryptData written as an empty string.
     */
    static final void warninDecryptFailed(SM2CardKey sm2Key, byte[] encryptData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("SM2Card [PrivateKeyOperation]decrypt failure: ");
            builder.append(" sm2Key=").append(sm2Key);
            builder.append(", encryptData=").append(
                    encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }
}
