/*
 * Checked exception for card operations, carrying a message and optionally the underlying cause.
 */
package cfca.sadk.lib.crypto.card;

/**
 * 密码卡异常
 */
public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    public CardException(String message) {
        super(message);
    }

    public CardException(String message, Throwable cause) {
        super(message, cause);
    }
}
