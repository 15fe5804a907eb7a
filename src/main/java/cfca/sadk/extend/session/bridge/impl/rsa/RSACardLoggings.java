/*
 * Builds failure messages for RSACard device operations and writes error logs. The two
 * build...FailedMessage methods pick the internal or external operation name from the key, then
 * append the key index, the public-key dump and a DataHelper dump of the input; a null key is
 * named as external and its fields are omitted. The warning methods build their text only when the
 * exception logger has error level enabled, then log it with the throwable.
 * buildKeyPairCheckFailed appends to the caller's builder and returns it, so the caller can keep
 * chaining.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.system.logging.LoggerManager;

import java.security.KeyPair;

/**
 * 日志，异常处理支持类。
 */
public final class RSACardLoggings {

    /**
     * 构造器
     */
    private RSACardLoggings() {
    }

    static final String buildPrivateKeyOperationRSAFailedMessage(RSACardKey rsaKey, byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        // A null key takes the external branch, so only the missing keyIndex and params fields
        // tell it apart from a real external key.
        if (null != rsaKey && rsaKey.isInternalKey()) {
            builder.append("RSACard cryptoAPI.internalPrivateKeyOperationRSA");
        } else {
            builder.append("RSACard cryptoAPI.externalPrivateKeyOperationRSA");
        }

        // Each field starts with a comma, so a message reads like "RSACard
        // cryptoAPI.externalPrivateKeyOperationRSA failure: ,keyIndex: 0,params: ...,dataInput:
        // ...".
        builder.append(" failure: ");
        if (null != rsaKey) {
            builder.append(",keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append(",params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

        return builder.toString();
    }

    static final String buildPublicKeyOperationRSAFailedMessage(RSACardKey rsaKey, byte[] dataInput) {
        StringBuilder builder = new StringBuilder(128);
        if (null != rsaKey && rsaKey.isInternalKey()) {
            builder.append("RSACard cryptoAPI.internalPublicKeyOperationRSA");
        } else {
            builder.append("RSACard cryptoAPI.externalPublicKeyOperationRSA");
        }

        builder.append(" failure: ");
        if (null != rsaKey) {
            builder.append(",keyIndex: ").append(rsaKey.getKeyIndex());
            builder.append(",params: ").append(rsaKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));

        return builder.toString();
    }

    static final StringBuilder buildKeyPairCheckFailed(StringBuilder builder, KeyPair keyPair) {
        if (null != keyPair) {
            // Relies on each key's toString; for RSACardPublicKey that includes the full key data
            // in hex.
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("\nkeyPair=null");
        }
        return builder;
    }

    static final void warningGenerateKeyPairFailed(boolean isExport, int bitLength, int keyIndex, int keyUsage,
            Throwable e) {
        // The guard skips building the string entirely when error logging is off.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static final void warningSignByHashFailed(RSACardKey rsaKey, byte[] hashWithAlgorithm, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard signByHash failure: ");
            // append(Object) uses the key's toString, and a null key prints as "null".
            builder.append(" rsaKey=").append(rsaKey);
            builder.append(", hashWithAlgorithm=").append(
                    hashWithAlgorithm == null ? "" : DataHelper.dump4KPartData(hashWithAlgorithm));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static final void warningVerifyByHashFailed(RSACardKey rsaKey, byte[] hashWithAlgorithm, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard verifyByHash failure: ");
            builder.append(" rsaKey=").append(rsaKey);
            builder.append(", hashWithAlgorithm=").append(DataHelper.dump4KPartData(hashWithAlgorithm));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static final void warningEncryptFailed(RSACardKey rsaKey, byte[] sourceData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard [PublicKeyOperation]encrypt failure: ");
            builder.append(" rsaKey=").append(rsaKey);
            builder.append(", sourceData=").append(
                    sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    static final void warninDecryptFailed(RSACardKey rsaKey, byte[] encryptData, Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            StringBuilder builder = new StringBuilder(256);
            builder.append("RSACard [PrivateKeyOperation]decrypt failure: ");
            builder.append(" rsaKey=").append(rsaKey);
            builder.append(", encryptData=").append(
                    encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));
            String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }
}
