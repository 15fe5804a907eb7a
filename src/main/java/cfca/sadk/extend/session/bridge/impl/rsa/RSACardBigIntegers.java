/*
 * Adapts c200r card helpers to this package's exceptions. card runs a CardCall and turns
 * CardParameterException into CryptoParameterException and any other CardException into
 * CryptoException, keeping the message and cause. parseBitLength and RSACardP1Decoder route their
 * calls through it.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import cfca.sadk.lib.crypto.card.c200r.BigIntegers;

/**
 * RSAref密钥码流的大数工具类：即c200r的BigIntegers，CardException转为CryptoException
 */
final class RSACardBigIntegers {

    private RSACardBigIntegers() {
    }

    /**
     * 读取RSAref密钥码流首4字节(大端)的模长bits
     */
    static int parseBitLength(byte[] keyData) throws CryptoException {
        return card(() -> BigIntegers.parseModulusBitLength(keyData));
    }

    /**
     * c200r的调用
     */
    interface CardCall<T> {
        T call() throws CardException;
    }

    /**
     * 执行c200r的调用：CardParameterException转为CryptoParameterException，CardException转为CryptoException
     */
    static <T> T card(CardCall<T> call) throws CryptoException {
        try {
            return call.call();
        } catch (CardParameterException e) {
            throw new CryptoParameterException(e.getMessage(), e);
        } catch (CardException e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }
}
