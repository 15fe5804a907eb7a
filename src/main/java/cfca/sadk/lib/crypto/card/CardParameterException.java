/*
 * CardException subtype thrown when an argument or key encoding fails validation.
 */
package cfca.sadk.lib.crypto.card;

/**
 * 密码卡参数异常: 参数被拒绝
 */
public class CardParameterException extends CardException {

    private static final long serialVersionUID = 1L;

    public CardParameterException(String message) {
        super(message);
    }
}
