/*
 * Performs SM2 signing, verification, encryption and decryption in software through the library's
 * BCSoftSM2 and SM2Crypto, for callers that expect results in the card's format. Each operation
 * first rejects null or empty data, then turns the key into a GMT key through SM2CardKeyHelper,
 * then runs the operation. Any exception from the operation is logged with a dump of the input and
 * of the key, and is rethrown as CryptoException. The single instance lives in the nested Dummy
 * holder, so it is created when that holder class is first initialised.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.algorithm.sm2.SM2Crypto;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.system.logging.LoggerManager;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2软算法实现：签名值为64字节的r||s，密文为C1C3C2(C1不带0x04)，与硬件卡一致
 */
public final class SM2CardDummy {

    /**
     * Holder idiom: INSTANCE is built when Dummy is initialised, not when SM2CardDummy is loaded.
     */
    public static class Dummy {

        public final static SM2CardDummy INSTANCE = new SM2CardDummy();

    }

    private SM2CardDummy() {
    }

    public byte[] signByHash(PrivateKey privateKey, byte[] sm3HashValue) throws CryptoException {

        // The hash is checked before the key is converted, so missing data is reported first even
        // when the key is also unusable.
        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CryptoParameterException("SM2CardDummy signByHash missing sm3HashValue");
        }

        final GMTPrivateKey softKey = convertPrivateKey(privateKey);

        try {
            // Signs with the private scalar taken as an integer from softKey; the boolean argument
            // is passed to BCSoftSM2.sign unchanged.
            return BCSoftSM2.sign(sm3HashValue, softKey.getDByInt(), false);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy signByHash failure,sm3HashValue={},privateKey={}", DataHelper.dump4KPartData(sm3HashValue), SM2CardKeyHelper.dumpPublicKey(softKey), e);
            throw new CryptoException("SM2CardDummy signByHash failure", e);
        }
    }

    public boolean verifyByHash(PublicKey publicKey, byte[] sm3HashValue, byte[] signValue) throws CryptoException {

        if (sm3HashValue == null || sm3HashValue.length == 0) {
            throw new CryptoParameterException("SM2CardDummy verifyByHash missing sm3HashValue");
        }

        if (signValue == null || signValue.length == 0) {
            throw new CryptoParameterException("SM2CardDummy verifyByHash missing signValue");
        }

        final GMTPublicKey softKey = convertPublicKey(publicKey);

        boolean operationResult;
        try {
            // A false result from the verifier is returned, not thrown; only exceptions become
            // CryptoException, so callers must check the boolean.
            operationResult = BCSoftSM2.verify(sm3HashValue, signValue, softKey.getQ());
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy verifyByHash failure,sm3HashValue={},publicKey={}", DataHelper.dump4KPartData(sm3HashValue), SM2CardKeyHelper.dumpPublicKey(softKey), e);
            throw new CryptoException("SM2CardDummy verifyByHash failure", e);
        }

        // A signature that does not match is logged at warn level only, and false is still
        // returned to the caller.
        if (!operationResult) {
            LoggerManager.exceptionLogger.warn("SM2CardDummy verifyByHash failure,operationResult={},sm3HashValue={},publicKey={}" //
                    , operationResult, DataHelper.dump4KPartData(sm3HashValue), SM2CardKeyHelper.dumpPublicKey(softKey));
        }

        return operationResult;
    }

    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {

        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("SM2CardDummy encrypt missing sourceData");
        }

        final GMTPublicKey softKey = convertPublicKey(publicKey);

        try {
            // A new SM2Crypto is created on each call, so threads sharing the singleton never
            // share cipher state.
            SM2Crypto sm2Crypto = new SM2Crypto();
            sm2Crypto.initEncrypt(softKey.getQ());
            return sm2Crypto.encrypt(sourceData);
        } catch (Exception e) {
            // Only the length of the plaintext is logged, not its content.
            LoggerManager.exceptionLogger.error("SM2CardDummy encrypt failure,sourceDataLength={},publicKey={}" //
                    , sourceData.length, SM2CardKeyHelper.dumpPublicKey(softKey), e);
            throw new CryptoException("SM2CardDummy encrypt failure", e);
        }
    }

    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {

        if (encryptData == null || encryptData.length == 0) {
            throw new CryptoParameterException("SM2CardDummy decrypt missing encryptData");
        }

        final GMTPrivateKey softKey = convertPrivateKey(privateKey);

        try {
            SM2Crypto sm2Crypto = new SM2Crypto();
            // Decryption uses the same private scalar as an integer that signByHash uses.
            sm2Crypto.initDecrypt(softKey.getDByInt());
            return sm2Crypto.decrypt(encryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy decrypt failure,encryptDataLength={},publicKey={}" //
                    , encryptData.length, SM2CardKeyHelper.dumpPublicKey(softKey), e);
            throw new CryptoException("SM2CardDummy decrypt failure", e);
        }
    }

    /**
     * Refuses any key the helper returns that is not a GMTPrivateKey, and names that key's class
     * in the message.
     */
    private final static GMTPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
        final PrivateKey privKey = SM2CardKeyHelper.buildPrivateKey(privateKey);
        if (!(privKey instanceof GMTPrivateKey)) {
            throw new CryptoException("SM2CardDummy not support key: " + privKey.getClass());
        }
        return (GMTPrivateKey) privKey;
    }

    /**
     * Builds the public key through SM2CardKeyHelper.buildPublicKey; encrypt and verifyByHash both
     * use its getQ point.
     */
    private final static GMTPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
        return (GMTPublicKey) SM2CardKeyHelper.buildPublicKey(publicKey);
    }

}
