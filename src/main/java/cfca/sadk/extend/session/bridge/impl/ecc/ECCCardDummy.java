/*
 * Performs ECC key generation, ECDSA signing and verification over precomputed hashes, and ECIES
 * encryption in software, using a Bouncy Castle provider instance held by the nested Dummy class.
 * Each key operation first normalises the caller's key through ECCCardKeyHelper, so both plain
 * Bouncy Castle EC keys and the card key wrappers are accepted. Generated pairs come back as
 * ECCCardPublicKey plus ECCCardExternalPrivateKey, which the other operations take directly. Key
 * index, usage and export flags have no effect, the idle checks always succeed, and hashing goes
 * to ECCCardHashHelper. Failures are logged and rethrown as CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.IExtendECC;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public final class ECCCardDummy implements IExtendECC {

    /**
     * Holds the shared instance and the provider object passed to every JCA getInstance call here,
     * so lookups use this provider without it being registered globally.
     */
    public static class Dummy {

        /**
         * The class has no instance fields, so one object can serve every caller.
         */
        public final static ECCCardDummy INSTANCE = new ECCCardDummy();

        private final static BouncyCastleProvider SADK_PROVIDER = new BouncyCastleProvider();

    }

    /**
     * Only curveId is used; isExport, keyIndex and keyUsage are ignored. The id is resolved
     * through ECCCurveId, its curve name drives an EC key generator seeded with a fresh
     * SecureRandom, and both keys are wrapped with the caller's curveId.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException {

        // Hex form is computed once for the log and exception messages below.
        String hexCurveId = NumberHelper.hex(curveId);

        ECCCurveId eccCurveId = ECCCurveId.findECCCurveId(curveId);

        // An id unknown to ECCCurveId is rejected before any provider work.
        if (eccCurveId == null) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: invalid curveId={}", hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: invalid curveId=" + hexCurveId);
        }

        try {

            final AlgorithmParameterSpec params = new ECNamedCurveGenParameterSpec(eccCurveId.getCurveName());

            final KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC", Dummy.SADK_PROVIDER);

            // A named-curve spec fixes the curve of the generated keys; a name the provider does
            // not know surfaces as InvalidAlgorithmParameterException.
            keyPairGen.initialize(params, new SecureRandom());

            final KeyPair keyPair = keyPairGen.generateKeyPair();

            // The casts hold because the generator comes from the Bouncy Castle provider; the
            // private-key wrapper also derives its own public point from d.
            final ECCCardPublicKey pubKey = new ECCCardPublicKey((BCECPublicKey) keyPair.getPublic(), curveId);

            final ECCCardExternalPrivateKey priKey = new ECCCardExternalPrivateKey((BCECPrivateKey) keyPair.getPrivate(), curveId);

            return new KeyPair(pubKey, priKey);

        } catch (NoSuchAlgorithmException e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId={}", hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId=" + hexCurveId, e);
        } catch (InvalidAlgorithmParameterException e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure:  InvalidAlgorithmParameter for curveId={}", hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: InvalidAlgorithmParameter for curveId=" + hexCurveId, e);
        } catch (Exception e) {
            // Any other failure, such as one raised while wrapping the keys, is reported with the
            // curve id only.
            LoggerManager.exceptionLogger.error("ECCCardDummy generateKeypair failure: curveId={}", hexCurveId);
            throw new CryptoException("ECCCardDummy generateKeypair failure: curveId=" + NumberHelper.hex(curveId), e);
        }

    }

    /**
     * NONEwithECDSA applies no digest of its own, so hashValue must already be the digest the
     * caller wants signed. A null or empty hash is a parameter error, and the signature comes back
     * in the provider's encoding for this algorithm.
     */
    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {

        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy signByHash missing hashValue");
        }

        // Conversion sits outside the try, so its CryptoException for a null or unsupported key
        // propagates as is instead of being wrapped as a signing failure.
        final ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);

        boolean operationResult = false;

        byte[] signData = null;

        try {

            Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);

            ecdsaSigner.initSign(cardKey);

            ecdsaSigner.update(hashValue);

            signData = ecdsaSigner.sign();

            operationResult = true;

        } catch (Exception e) {
            // The log carries a partial dump of the hash and the key's public point, never the
            // private scalar.
            LoggerManager.exceptionLogger.error("ECCCardDummy signByHash failure,hashValue={},privateKey={}", DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy signByHash failure", e);
        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy signByHash failure,operationResult={},hashValue={},privateKey={}" //
                    , operationResult, DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy signByHash failure: operationResult=" + operationResult);
        }

        return signData;

    }

    /**
     * Checks a NONEwithECDSA signature over an already-computed hash. A mismatch is not returned
     * as false: it is logged and thrown as CryptoException, so a normal return is always true.
     * Signature bytes the provider cannot parse also end up as CryptoException.
     */
    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {

        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy verifyByHash missing hashValue");
        }

        if (signValue == null || signValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy verifyByHash missing signData");
        }

        // Converted before the try so a bad key type keeps its own exception.
        final ECCCardPublicKey cardKey = convertPublicKey(publicKey);

        boolean operationResult = false;

        try {

            Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);

            ecdsaSigner.initVerify(cardKey);

            ecdsaSigner.update(hashValue);

            operationResult = ecdsaSigner.verify(signValue);

        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCCardDummy verifyByHash failure,hashValue={},privateKey={}", DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy verifyByHash failure", e);
        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy verifyByHash failure,operationResult={},hashValue={},privateKey={}" //
                    , operationResult, DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy verifyByHash failure: operationResult=" + operationResult);
        }

        return operationResult;

    }

    /**
     * Encrypts with the provider's ECIESwithAES-CBC cipher; params goes unchanged to Cipher.init,
     * so what it must contain is decided by the provider. A null or empty plaintext is a parameter
     * error.
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException {

        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("ECCCardDummy encrypt missing sourceData");
        }

        final ECCCardPublicKey cardKey = convertPublicKey(publicKey);

        byte[] encryptData = null;

        boolean operationResult = false;

        try {
            // A new Cipher per call means no cipher state is shared between calls or threads.
            Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, cardKey, params);
            encryptData = cipher.doFinal(sourceData);
            operationResult = true;

        } catch (Exception e) {

            // Only the plaintext length is logged, not its content.
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,sourceDataLength={},publicKey={}" //
                    , sourceData.length, cardKey.dumpPublicKey(), e);

            throw new CryptoException("ECCCardDummy encrypt failure", e);

        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},sourceDataLength={},publicKey={}" //
                    , operationResult, sourceData.length, cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy encrypt failure: operationResult=" + operationResult);
        }

        return encryptData;

    }

    /**
     * Reverses encrypt with the matching private key; the same params used for encryption must be
     * supplied, since they go unchanged to Cipher.init. A wrong key or altered ciphertext surfaces
     * from doFinal and is rethrown as CryptoException.
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] eccEncryptData, AlgorithmParameterSpec params) throws CryptoException {

        if (eccEncryptData == null || eccEncryptData.length == 0) {
            throw new CryptoParameterException("ECCCardDummy decrypt missing eccEncryptData");
        }

        final ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);

        byte[] decryptData = null;

        boolean operationResult = false;

        try {

            Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, cardKey, params);
            decryptData = cipher.doFinal(eccEncryptData);
            operationResult = true;

        } catch (Exception e) {

            // Logs the ciphertext length and the key's public point, not the data.
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,encryptDataLength={},publicKey={}" //
                    , eccEncryptData.length, cardKey.dumpPublicKey(), e);

            throw new CryptoException("ECCCardDummy encrypt failure", e);

        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},encryptDataLength={},publicKey={}" //
                    , operationResult, eccEncryptData.length, cardKey.dumpPublicKey());
            throw new CryptoException("ECCCardDummy encrypt failure: operationResult=" + operationResult);
        }

        return decryptData;
    }

    /**
     * ECCCardKeyHelper either returns an ECCCardExternalPrivateKey unchanged or wraps a
     * BCECPrivateKey in one, and throws for null or any other type, so the cast always holds.
     */
    private final static ECCCardExternalPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {

        return (ECCCardExternalPrivateKey) ECCCardKeyHelper.buildPrivateKey(privateKey);
    }

    /**
     * Same pattern as convertPrivateKey: an ECCCardPublicKey is passed through, a BCECPublicKey is
     * wrapped, anything else throws.
     */
    private final ECCCardPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {

        return (ECCCardPublicKey) ECCCardKeyHelper.buildPublicKey(publicKey);

    }

    /**
     * No device is involved, so both idle probes report success unconditionally.
     */
    @Override
    public boolean checkIdleTest() throws CryptoException {
        return true;
    }

    @Override
    public boolean idleTest() throws CryptoException {
        return true;
    }

    /**
     * Any index, including negative ones, is returned unchanged; no key storage is consulted.
     */
    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        return keyIndex;
    }

    /**
     * Both hash overloads delegate to ECCCardHashHelper, which rejects a null mechanism or source.
     */
    @Override
    public byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceData);
    }

    @Override
    public byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceStream);
    }

}
