/*
 * Checked exception for cryptographic device failures; CryptoParameterException narrows it to bad
 * arguments, and SessionExtend wraps it in PKIException.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备操作异常
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = -2571964379187346512L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
