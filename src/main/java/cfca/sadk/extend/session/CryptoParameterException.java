/*
 * Subclass of CryptoException for invalid arguments, letting callers catch input errors apart from
 * device failures; RSACardBigIntegers.card maps CardParameterException onto it.
 */
package cfca.sadk.extend.session;

/**
 * 参数无效(为空、长度不符、索引无效等)
 */
public class CryptoParameterException extends CryptoException {

    private static final long serialVersionUID = 4305125573861096729L;

    public CryptoParameterException(String message) {
        super(message);
    }

    public CryptoParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
