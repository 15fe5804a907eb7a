/*
 * Checked exception for library failures, carrying a message and optionally a cause; PKCS12_SM2
 * and SessionExtend wrap lower-level errors in it.
 */
package cfca.sadk.algorithm.common;

/**
 * SADK的通用异常
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
