/*
 * Static helpers that turn ECC card failures into readable text. Two builders return messages for
 * failed hash signing and verification, and one adds key pair details to a caller's StringBuilder.
 * The warning methods log failures of key generation, signing, verification, encryption and
 * decryption to LoggerManager.exceptionLogger. Each warning method checks the logger level first,
 * so its message is built only when it will be written. Byte inputs are shown through
 * DataHelper.dump4KPartData, and keys through their own string forms.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import java.security.KeyPair;

/**
 * ECCCard日志记录管理
 */
public final class ECCCardLoggings {

    /**
     * The private constructor keeps the class from being created, since every member is static.
     */
    private ECCCardLoggings() {
    }

    /**
     * Builds the message for a failed hash signing: a label, then the key index and the key's
     * dumpPublicKey text when a key is given, then the input bytes. With a null key the key part
     * is left out, giving "ECCCard cardPrivateKeySignByHash failure: ,dataInput: ..." followed by
     * the dumped input.
     */
    static final String buildPrivateKeySignByHashFailedMessage(final ECCCardKey eccKey, final byte[] dataInput) {
        final StringBuilder builder = new StringBuilder(128);
        if (eccKey != null && eccKey.isInternalKey()) {
            builder.append("ECCCard cardPrivateKeySignByHash");
        } else {
            builder.append("ECCCard cardPrivateKeySignByHash");
        }
        builder.append(" failure: ");
        if (eccKey != null) {
            builder.append(",keyIndex: ").append(eccKey.getKeyIndex());
            builder.append(",params: ").append(eccKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
        return builder.toString();
    }

    /**
     * Uses the same layout as the signing message, with a label for hash verification; a null key
     * likewise drops keyIndex and params.
     */
    static final String buildPublicKeyVerifyByHashFailedMessage(final ECCCardKey eccKey, final byte[] dataInput) {
        final StringBuilder builder = new StringBuilder(128);
        if (eccKey != null && eccKey.isInternalKey()) {
            builder.append("ECCCard cardPublicKeyVerifyByHash");
        } else {
            builder.append("ECCCard cardPublicKeyVerifyByHash");
        }
        builder.append(" failure: ");
        if (eccKey != null) {
            builder.append(",keyIndex: ").append(eccKey.getKeyIndex());
            builder.append(",params: ").append(eccKey.dumpPublicKey());
        }
        builder.append(",dataInput: ").append(DataHelper.dump4KPartData(dataInput));
        return builder.toString();
    }

    /**
     * Adds both keys of the pair, each on its own line, to the caller's builder and returns that
     * same builder so calls can be chained; a null pair adds one keyPair=null line instead.
     */
    static final StringBuilder buildKeyPairCheckFailed(final StringBuilder builder, KeyPair keyPair) {
        if (keyPair != null) {
            builder.append("\nPrivateKey: ").append(keyPair.getPrivate());
            builder.append("\nPublicKey: ").append(keyPair.getPublic());
        } else {
            builder.append("\nkeyPair=null");
        }
        return builder;
    }

    /**
     * Logs a failed key generation at error level with the throwable attached, giving the export
     * flag, bit length, card key index and usage.
     */
    static final void warningGenerateKeyPairFailed(final boolean isExport, final int bitLength, int keyIndex, int keyUsage, final Throwable e) {
        // Checking the level first skips the StringBuilder work when error logging is off; the
        // other warning methods do the same.
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard generateKeyPair failure: ");
            builder.append("isExport=").append(isExport);
            builder.append(", bitLength=").append(bitLength);
            builder.append(", keyIndex=").append(keyIndex);
            builder.append(" , keyUsage=").append(keyUsage);
            final String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Logs a signing failure at error level; the key is shown through its toString, and a null
     * hash is written as an empty string instead of being passed to the dump helper.
     */
    static final void warningSignByHashFailed(final ECCCardKey eccKey, final byte[] hashValue, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard signByHash failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", hashValue=").append(hashValue == null ? "" : DataHelper.dump4KPartData(hashValue));
            final String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * This overload is for a verification that returned a result code instead of throwing. It logs
     * at warn level with no stack trace and writes the code in hex through NumberHelper.hex.
     */
    static final void warningVerifyByHashFailed(final ECCCardKey eccKey, final byte[] hashValue, final byte[] signValue, int returnResult) {
        if (LoggerManager.exceptionLogger.isWarnEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard verifyByHash failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", hashValue=").append(DataHelper.dump4KPartData(hashValue));
            builder.append(", signValue=").append(DataHelper.dump4KPartData(signValue));
            builder.append(", returnResult=").append(NumberHelper.hex(returnResult));
            final String warning = builder.toString();
            LoggerManager.exceptionLogger.warn(warning);
        }
    }

    /**
     * This overload is for a verification that threw. It logs at error level with the throwable
     * attached and has no result code.
     */
    static final void warningVerifyByHashFailed(final ECCCardKey eccKey, final byte[] hashValue, final byte[] signValue, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard verifyByHash failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", hashValue=").append(DataHelper.dump4KPartData(hashValue));
            builder.append(", signValue=").append(DataHelper.dump4KPartData(signValue));
            final String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Logs a failed public key encryption at error level; a null source array is shown as empty.
     */
    static final void warningEncryptFailed(final ECCCardKey eccKey, final byte[] sourceData, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard [PublicKeyOperation]encrypt failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", sourceData=").append(sourceData == null ? "" : DataHelper.dump4KPartData(sourceData));
            final String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }

    /**
     * Logs a failed private key decryption at error level; a null ciphertext is shown as empty.
     */
    static final void warninDecryptFailed(final ECCCardKey eccKey, final byte[] encryptData, final Throwable e) {
        if (LoggerManager.exceptionLogger.isErrorEnabled()) {
            final StringBuilder builder = new StringBuilder(256);
            builder.append("ECCCard [PrivateKeyOperation]decrypt failure: ");
            builder.append(" eccKey=").append(eccKey);
            builder.append(", encryptData=").append(encryptData == null ? "" : DataHelper.dump4KPartData(encryptData));
            final String warning = builder.toString();
            LoggerManager.exceptionLogger.error(warning, e);
        }
    }
}
