/*
 * Adapts SM2 signing, verification, encryption, decryption and key generation onto a native crypto
 * bridge, with a software engine (SM2CardDummy) used for some keys and to cross-check the card.
 * Each public operation first turns the caller's key into an SM2CardKey through SM2CardKeyHelper.
 * Keys that are not SM2CardKey fall back to SM2CardInvalidKey.INSTANCE. The operation then calls a
 * private card method that checks input lengths and picks the internal (key index) or external
 * (raw key bytes) bridge call. Every bridge status other than OKAY is turned into a
 * CryptoException or a false result, and new key pairs are proven by round-trip sign and decrypt
 * checks before they are returned.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendSM2;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.bridge.ICryptoBridgePartSM2;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Implements the session SM2 interface and also draws in SM2CardConstant and CryptoConstant, which
 * supply the OKAY status, the key-usage codes and the buffer lengths used throughout.
 */
public final class SM2Card implements IExtendSM2, SM2CardConstant, CryptoConstant {

    /**
     * Single bridge to the native device; every card operation goes through it and the class holds
     * no other state.
     */
    private final ICryptoBridgePartSM2 cryptoAPI;

    /**
     * Rejects a null bridge up front so no later method has to null-check cryptoAPI.
     */
    public SM2Card(ICryptoBridgePartSM2 cryptoAPI) throws CryptoException {
        if(cryptoAPI == null) {
            throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");
        }
        this.cryptoAPI = cryptoAPI;
    }

    /**
     * The isExport flag picks the source of the key pair. When true, a fresh pair is generated at
     * the fixed maximum strength with the private key returned as bytes, and both the sign and the
     * decrypt checks run. When false, the public key of an existing card slot is fetched and only
     * the check that matches keyUsage runs. A usage that is neither SIGNATURE_KEY nor
     * ENCRYPTION_KEY is rejected inside generateInternalKeyPair before the switch, so the switch
     * needs no default. A CryptoException is logged and rethrown unchanged, and any other failure
     * is logged and wrapped.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException {
        // Only this value passes the strength check in generateExternalKeyPair; any other bit
        // length is refused there.
        int bitLength = SM2_STRENGTH_MAXBITS;
        try {
            KeyPair keyPair;
            if(isExport) {
                keyPair = generateExternalKeyPair(bitLength);
                checkKeyPairSignOperation(keyPair);
                checkKeyPairDecryptOperation(keyPair);
            } else {
                keyPair = generateInternalKeyPair(keyIndex, keyUsage);
                switch (keyUsage) {
                    case ENCRYPTION_KEY:
                        checkKeyPairDecryptOperation(keyPair);
                        break;
                    case SIGNATURE_KEY:
                        checkKeyPairSignOperation(keyPair);
                        break;
                }
            }
            return keyPair;
        } catch (CryptoException e){
            SM2CardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch (Exception e){
            SM2CardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("SM2Card generateKeyPair failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("SM2Card generateKeyPair failure", e);
        }
    }


    /**
     * Keys the card layer does not recognise are signed in software by SM2CardDummy. Card keys go
     * through cardPrivateKeySignByHash, which requires a 32-byte hash and returns a 64-byte
     * signature. Every failure is logged with the key and hash before being rethrown as a
     * CryptoException.
     */
    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] sm3HashValue) throws CryptoException {
        PrivateKey privKey = SM2CardKeyHelper.buildPrivateKey(privateKey);
        // The instanceof test also covers a null result from buildPrivateKey, which becomes the
        // invalid-key marker and so is sent to the software path.
        SM2CardKey sm2Key = privKey instanceof SM2CardKey ? (SM2CardKey)privKey : SM2CardInvalidKey.INSTANCE;
        try{
            byte[] signData ;
            if(sm2Key instanceof SM2CardInvalidKey) {
                signData = SM2CardDummy.Dummy.INSTANCE.signByHash(privKey, sm3HashValue);
            }else{
                signData = cardPrivateKeySignByHash(sm2Key, sm3HashValue);
            }
            return signData;
        }catch (CryptoException e){
            SM2CardLoggings.warningSignByHashFailed(sm2Key, sm3HashValue, e);
            throw e;
        }catch (Exception e){
            SM2CardLoggings.warningSignByHashFailed(sm2Key, sm3HashValue, e);
            throw new CryptoException("SM2Card signByHash failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningSignByHashFailed(sm2Key, sm3HashValue, e);
            throw new CryptoException("SM2Card signByHash failure", e);
        }
    }


    /**
     * Unlike signByHash, there is no software branch here: an unrecognised key is replaced by the
     * invalid-key marker and still handed to the card method. A non-OKAY status from the device is
     * logged and reported as false. Bad lengths, null input and thrown errors are logged and end
     * in an exception instead.
     */
    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] sm3HashValue, byte[] signedData)
            throws CryptoException {
        PublicKey sm2Key = SM2CardKeyHelper.buildPublicKey(publicKey);
        SM2CardKey pubKey = sm2Key instanceof SM2CardKey ? (SM2CardKey)sm2Key : SM2CardInvalidKey.INSTANCE;
        int returnResult;
        try {
            returnResult = cardPublicKeyVerifyByHash(pubKey, sm3HashValue, signedData);
            if(returnResult != OKAY){
                SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData,
                        returnResult);
            }
        }catch (CryptoException e){
            SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData,  e);
            throw e;
        }catch (Exception e){
            SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData,  e);
            throw new CryptoException("SM2Card verifyByHash failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningVerifyByHashFailed(pubKey, sm3HashValue, signedData,  e);
            throw new CryptoException("SM2Card verifyByHash failure", e);
        }
        // Only an exact OKAY status counts as a valid signature; every other device code maps to
        // false.
        return returnResult == OKAY;
    }

    /**
     * The device writes its own ciphertext layout, so the result is converted to C1C3C2 raw form
     * before returning. decrypt reverses this conversion, and the two must stay paired for a round
     * trip to succeed. An empty or null input is refused in cardPublicKeyEncrypt.
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
        PublicKey sm2Key = SM2CardKeyHelper.buildPublicKey(publicKey);
        SM2CardKey pubKey = sm2Key instanceof SM2CardKey ? (SM2CardKey)sm2Key : SM2CardInvalidKey.INSTANCE;
        try {
            byte[] dataOutput = cardPublicKeyEncrypt(pubKey, sourceData);
            return SM2CardDataFormat.convertToC1C3C2RAWEncryptData(dataOutput);
        } catch (CryptoException e){
            SM2CardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw e;
        } catch (Exception e){
            SM2CardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw new CryptoException("SM2Card [PublicKeyOperation]encrypt failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw new CryptoException("SM2Card [PublicKeyOperation]encrypt failure", e);
        }
    }

    /**
     * For an unrecognised key the software engine decrypts, and it receives the caller's original
     * privateKey rather than the built one. Card keys first have the C1C3C2 input converted back
     * to the device layout, then go through cardPrivateKeyDecrypt.
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
        PrivateKey privKey = SM2CardKeyHelper.buildPrivateKey(privateKey);
        SM2CardKey sm2Key = privKey instanceof SM2CardKey ? (SM2CardKey)privKey : SM2CardInvalidKey.INSTANCE;
        try{
            byte[] decryptData;
            if(sm2Key instanceof SM2CardInvalidKey) {
                decryptData = SM2CardDummy.Dummy.INSTANCE.decrypt(privateKey, encryptData);
            }else{
                byte[] cardEncryptData = SM2CardDataFormat.convertToCardEncryptData(encryptData);
                decryptData = cardPrivateKeyDecrypt(sm2Key, cardEncryptData);
            }
            return decryptData;
        } catch (CryptoException e){
            SM2CardLoggings.warninDecryptFailed(sm2Key, encryptData, e);
            throw e;
        } catch (Exception e){
            SM2CardLoggings.warninDecryptFailed(sm2Key, encryptData, e);
            throw new CryptoException("SM2Card [PrivateKeyOperation]decrypt failure", e);
        } catch (Throwable e) {
            SM2CardLoggings.warninDecryptFailed(sm2Key, encryptData, e);
            throw new CryptoException("SM2Card [PrivateKeyOperation]decrypt failure", e);
        }
    }

    /**
     * Fills a public-key-sized buffer from the device's protect key and wraps it as an external
     * public key. A non-OKAY status is thrown inside the try, caught by the Exception clause,
     * logged and re-wrapped, so callers see a nested CryptoException.
     */
    @Override
    public PublicKey exportSM2ProtectKey() throws CryptoException {
        byte[] pubKeyData = new byte[SM2_PUBLICKEY_LENGTH];
        try {
            int returnValue = cryptoAPI.exportProtectECCKey(pubKeyData);
            if(returnValue != OKAY) {
                throw new CryptoException(String.format("cryptoAPI.exportProtectPublicKey returnValue=0x%08x", returnValue));
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("SM2Card exportProtectPublicKey failure", e);
            throw new CryptoException("SM2Card exportProtectPublicKey failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card exportProtectPublicKey failure", e);
            throw new CryptoException("SM2Card exportProtectPublicKey failure", e);
        }
        return SM2CardPublicKey.buildExternalKey(pubKeyData);
    }

    /**
     * Accepts only a blob of exactly 192 bytes; for example, null or a 191-byte array is refused
     * before the bridge is touched. The blob is converted to the card's ciphertext layout and
     * imported into the given slot. The method returns true or throws and never returns false,
     * because a non-OKAY status is turned into an exception.
     */
    @Override
    public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData)
            throws CryptoException {
        final int fixedLength = 192;
        if(encryptKeyData == null || encryptKeyData.length != fixedLength) {
            LoggerManager.exceptionLogger.error("importEncryptKeyPair failed: param encryptKeyData is null/not enough length");
            throw new CryptoException("importEncryptKeyPair failed: param encryptKeyData is null/not enough length");
        }
        try {
            byte[] cardEncryptData = SM2CardDataFormat.convertToCardEncryptData(encryptKeyData);
            int returnValue = cryptoAPI.importEncryptedECCKeyPairs(keyIndex, cardEncryptData);
            boolean successfully = returnValue == OKAY;
            if(!successfully) {
                throw new CryptoException(String.format("cryptoAPI.importEncryptedECCKeyPairs returnValue=0x%08x", returnValue));
            }
            return successfully;
        }catch (Exception e){
            LoggerManager.exceptionLogger.error("SM2Card importEncryptedECCKeyPairs failure", e);
            throw new CryptoException("SM2Card importEncryptedECCKeyPairs failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card importEncryptedECCKeyPairs failure", e);
            throw new CryptoException("SM2Card importEncryptedECCKeyPairs failure", e);
        }
    }

    /**
     * Passes the device's own idle check straight through; only thrown errors are logged and
     * wrapped, and a false result is returned as is.
     */
    @Override
    public boolean idleTest() throws CryptoException {
        try {
            return cryptoAPI.idleTest();
        }catch (Exception e){
            LoggerManager.exceptionLogger.error("SM2Card idleTest failure", e);
            throw new CryptoException("SM2Card idleTest failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card idleTest failure", e);
            throw new CryptoException("SM2Card idleTest failure", e);
        }
    }

    /**
     * Turns a false from the card verifier into an exception, so the self-check in
     * checkKeyPairSignOperation can treat any mismatch as a thrown failure.
     */
    private final boolean verifyByHashWithCard(KeyPair keyPair, byte[] hashWithAlgorithm, byte[] signData) throws CryptoException{
        boolean verifyResult= verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if(!verifyResult) {
            throw new CryptoException("verifyByHashWithCard return False");
        }
        return verifyResult;
    }

    /**
     * Same as verifyByHashWithCard but verifies with the software engine, so a signature must
     * satisfy both implementations to pass the key-pair check.
     */
    private final boolean verifyByHashWithSoft(KeyPair keyPair, byte[] hashWithAlgorithm, byte[] signData) throws CryptoException{
        boolean verifyResult= SM2CardDummy.Dummy.INSTANCE.verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if(!verifyResult) {
            throw new CryptoException("verifyByHashWithSoft return False");
        }
        return verifyResult;
    }

    /**
     * The public key buffer is SM2_PUBLICKEY_LENGTH bytes and the private key buffer is 36 bytes,
     * both filled in place by the bridge. The private key is wrapped as an external soft key,
     * which later makes signing and decryption use the external bridge calls with its raw bytes.
     */
    private final KeyPair generateExternalKeyPair(int strengthBitsLength) throws CryptoException {
        if(strengthBitsLength != SM2_STRENGTH_MAXBITS) {
            throw new CryptoException("SM2Card cryptoAPI.generateKeyPairECC rejected with invalid bitLength="+ strengthBitsLength);
        }
        byte[] pubKeyData = new byte[SM2_PUBLICKEY_LENGTH];
        byte[] priKeyData = new byte[36];
        try {
            // The bridge writes into pubKeyData and priKeyData; they are only used after this call
            // reports OKAY.
            int returnValue = cryptoAPI.generateKeyPairECC(131328 , strengthBitsLength, pubKeyData, priKeyData);
            if(returnValue != OKAY) {
                throw new CryptoException(String.format("cryptoAPI.generateKeyPairECC returnValue=0x%08x", returnValue));
            }
        } catch (Exception e){
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairECC failure", e);
            throw new CryptoException("SM2Card cryptoAPI.generateKeyPairECC failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairECC failure", e);
            throw new CryptoException("SM2Card cryptoAPI.generateKeyPairECC failure", e);
        }
        PublicKey publicKey = SM2CardPublicKey.buildExternalKey(pubKeyData);
        PrivateKey privateKey = SM2CardExternalPrivateKey.buildExternalSoftKey(priKeyData);
        return new KeyPair(publicKey, privateKey);
    }


    /**
     * Validation runs outside the try, so a null key or a wrong-length hash reaches the caller
     * directly rather than being re-wrapped here. For example, a 20-byte hash is refused with
     * dataInputLength=20 and hashLength=32. Internal keys sign by slot index. External keys pass
     * their key bytes, and both paths fill the 64-byte output.
     */
    private final byte[] cardPrivateKeySignByHash(SM2CardKey sm2Key, byte[] dataInput) throws CryptoException {
        if(sm2Key == null){
            throw new CryptoParameterException("SM2Card cardPrivateKeySignByHash rejected: sm2Key = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("SM2Card cardPrivateKeySignByHash rejected: dataInput = null ");
        }
        int hashLength = 32;
        if(dataInput.length != hashLength){
            throw new CryptoParameterException(
                    "SM2Card cardPrivateKeySignByHash rejected:  dataInputLength= " + dataInput.length + ",hashLength=" + hashLength
            );
        }
        int signLength = 64;
        byte[] dataOutput = new byte[signLength];
        try {
            if(sm2Key.isInternalKey()) {
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());
                int returnValue = cryptoAPI.internalSignECC(keyIndex, dataInput, dataInput.length, dataOutput);
                if(returnValue != OKAY) {
                    throw new CryptoException(String.format("cryptoAPI.internalSignECC returnValue=0x%08x", returnValue));
                }
            }else{
                int returnValue = cryptoAPI.externalSignECC(131328 , sm2Key.keyData(), dataInput,  dataInput.length, dataOutput);
                if(returnValue != OKAY) {
                    throw new CryptoException(String.format("cryptoAPI.externalSignECC returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e){
            // The message built from the key and input becomes the wrapped exception's text, while
            // the logger records only a fixed label with the cause.
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeySignByHash failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeySignByHash failure", e);
            throw new CryptoException(message, e);
        }
        return dataOutput;
    }

    /**
     * Checks that the hash is 32 bytes and the signature 64 bytes before any device call. The raw
     * device status is returned instead of thrown, so verifyByHash can tell a rejected signature,
     * which is false, from a broken call, which is an exception.
     */
    private final int cardPublicKeyVerifyByHash(SM2CardKey sm2Key, byte[] dataInput, byte[] signature) throws CryptoException {
        if(sm2Key == null){
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: sm2Key = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: dataInput = null");
        }
        int hashLength = 32;
        if(dataInput.length != hashLength){
            throw new CryptoParameterException(
                    "SM2Card cardPublicKeyVerifyByHash rejected:  dataInputLength= " + dataInput.length + ",hashLength=" + hashLength
            );
        }

        if (signature == null || signature.length == 0) {
            throw new CryptoParameterException("SM2Card cardPublicKeyVerifyByHash rejected: signature = null");
        }
        int signLength = 64;
        if(signature.length != signLength){
            throw new CryptoParameterException(
                    "SM2Card cardPublicKeyVerifyByHash rejected:  signatureLength= " + signature.length + ",signLength=" + signLength
            );
        }
        // Assigned on both branches, or the method exits by exception, so it is always set when
        // returned.
        int returnValue;
        try {
            if(sm2Key.isInternalKey()) {
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());
                returnValue = cryptoAPI.internalVerifyECC(keyIndex, dataInput, dataInput.length, signature);
                if(returnValue != OKAY) {
                    LoggerManager.exceptionLogger.error(String.format("cryptoAPI.internalVerifyECC returnValue=0x%08x", returnValue));
                }
            }else{
                returnValue = cryptoAPI.externalVerifyECC(131328 , sm2Key.keyData(),
                        dataInput, dataInput.length, signature);
                if(returnValue != OKAY) {
                    LoggerManager.exceptionLogger.error(String.format("cryptoAPI.externalVerifyECC returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e){
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyVerifyByHash failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyVerifyByHash failure", e);
            throw new CryptoException(message, e);
        }
        return returnValue;
    }


    /**
     * The output buffer is the cipher header length plus the plaintext length. For example, the
     * 32-byte self-test value needs SM2_CIPHER_HEADER_LENGTH + 32 bytes. The slot-based call is
     * used only when the key is internal and marked for encryption. Every other key, including an
     * internal signature key, encrypts through the external call with its key bytes.
     */
    private final byte[] cardPublicKeyEncrypt(SM2CardKey sm2Key, byte[] dataInput) throws CryptoException {
        if(sm2Key == null){
            throw new CryptoParameterException("SM2Card cardPublicKeyEncrypt rejected: sm2Key = null");
        }
        if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("SM2Card cardPublicKeyEncrypt rejected: dataInput = null");
        }

        byte[] dataOutput = new byte[SM2_CIPHER_HEADER_LENGTH + dataInput.length];
        try {
            if(sm2Key.isInternalKey() && sm2Key.getKeyUsage() == ENCRYPTION_KEY){
                int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());
                int returnValue = cryptoAPI.internalEncryptECC(keyIndex, 131328 ,dataInput, dataInput.length, dataOutput);
                if(returnValue != OKAY) {
                    throw new CryptoException(String.format("cryptoAPI.internalEncryptECC returnValue=0x%08x", returnValue));
                }
            }else {
                int returnValue = cryptoAPI.externalEncryptECC(131328 , sm2Key.keyData(), dataInput, dataInput.length, dataOutput);
                if(returnValue != OKAY) {
                    throw new CryptoException(String.format("cryptoAPI.externalEncryptECC returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e){
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyEncrypt failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPublicKeyVerifyByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPublicKeyEncrypt failure", e);
            throw new CryptoException(message, e);
        }
        return dataOutput;
    }

    /**
     * Input shorter than the cipher header is refused, so the output size, input length minus
     * header, cannot go negative. The bridge reports how many bytes it wrote through the
     * one-element dataOutputSize array. Any count other than the header-stripped length is treated
     * as failure after the call.
     */
    private final byte[] cardPrivateKeyDecrypt(SM2CardKey sm2Key, byte[] dataInput) throws CryptoException {
        if(sm2Key == null){
            throw new CryptoParameterException("SM2Card cardPrivateKeyDecrypt rejected: sm2Key = null");
        }
        if (dataInput == null || dataInput.length < SM2_CIPHER_HEADER_LENGTH) {
            throw new CryptoParameterException("SM2Card cardPrivateKeyDecrypt rejected: dataInput = null ");
        }
        byte[] dataOutput = new byte[dataInput.length - SM2_CIPHER_HEADER_LENGTH];
        int[] dataOutputSize = {0};
        try {
            if(sm2Key.isInternalKey()) {
                final int keyIndex = ensureKeyIndexValid(sm2Key.getKeyIndex());
                // Internal keys pass an algorithm identifier chosen by usage: signature-usage keys
                // get one value, all other usages the value used by every other call in this
                // class.
                final int algID = sm2Key.getKeyUsage() == SIGNATURE_KEY ? 131584 : 131328;
                int returnValue = cryptoAPI.internalDecryptECC(keyIndex,algID , dataInput, dataOutput, dataOutputSize);
                if(returnValue != OKAY) {
                    throw new CryptoException(String.format("cryptoAPI.internalDecryptECC returnValue=0x%08x", returnValue));
                }
            }else{
                int returnValue = cryptoAPI.externalDecryptECC(131328 , sm2Key.keyData(), dataInput, dataOutput, dataOutputSize);
                if(returnValue != OKAY) {
                    throw new CryptoException(String.format("cryptoAPI.externalDecryptECC returnValue=0x%08x", returnValue));
                }
            }
        } catch (Exception e){
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeyDecrypt failure", e);
            throw new CryptoException(message, e);
        } catch (Throwable e) {
            String message = SM2CardLoggings.buildPrivateKeySignByHashFailedMessage(sm2Key, dataInput);
            LoggerManager.exceptionLogger.error("SM2Card cardPrivateKeyDecrypt failure", e);
            throw new CryptoException(message, e);
        }
        // Checked after the try, so this mismatch is thrown as a plain CryptoException without the
        // logging done for bridge failures.
        if(dataOutputSize[0] != dataOutput.length) {
            throw new CryptoException("SM2Card cardPrivateKeyDecrypt failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }


    /**
     * Does not create a key on the device. It validates the slot and usage, reads that slot's
     * public key, and builds a pair in which the private half carries only the index, usage and
     * public key bytes. Private operations on it are therefore carried out by the card by slot.
     */
    private final KeyPair generateInternalKeyPair(int keyIndex, int keyUsage) throws CryptoException {
        keyIndex = ensureKeyIndexValid(keyIndex);
        // Rejected before the bridge call, so only the two known usages ever reach
        // exportPublicKeyECC or the switch in generateKeyPair.
        if(keyUsage != SIGNATURE_KEY
                && keyUsage != ENCRYPTION_KEY) {
            throw new CryptoException("SM2Card cryptoAPI.exportPublicKeyECC rejected with keyUsage="+ keyUsage);
        }
        byte[] pubKeyData = new byte[SM2_PUBLICKEY_LENGTH];
        try {
            int returnValue = cryptoAPI.exportPublicKeyECC(keyIndex, keyUsage, pubKeyData);
            if(returnValue != OKAY) {
                throw new CryptoException(String.format("cryptoAPI.exportPublicKeyECC returnValue=0x%08x", returnValue));
            }
        } catch (Exception e){
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairSM2Ex failure", e);
            throw new CryptoException("SM2Card cryptoAPI.exportPublicKeyECC failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("SM2Card cryptoAPI.generateKeyPairSM2Ex failure", e);
            throw new CryptoException("SM2Card cryptoAPI.exportPublicKeyECC failure", e);
        }
        PublicKey publicKey = SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
        PrivateKey privateKey = new SM2CardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Signs a fixed 32-byte test hash with the new private key, then requires the signature to
     * verify both on the card and in software. signByHash runs outside the try, so a signing
     * failure propagates without this method's detailed log entry. Verification failures are
     * logged with the key pair, hash and signature, then rethrown.
     */
    private final boolean checkKeyPairSignOperation(KeyPair keyPair) throws CryptoException {
        boolean checkPassed = false;
        byte[] sm3HashValue = DataHelper.decodeHexString("45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb");
        byte[] sm2SignValue = signByHash(keyPair.getPrivate(), sm3HashValue);
        try {
            verifyByHashWithCard(keyPair, sm3HashValue, sm2SignValue);
            verifyByHashWithSoft(keyPair, sm3HashValue, sm2SignValue);
            checkPassed = true;
        }catch (Exception e){
            // The detailed dump is built only when error logging is enabled, avoiding the
            // formatting cost otherwise.
            if(LoggerManager.exceptionLogger.isErrorEnabled()){
                StringBuilder builder = new StringBuilder(2048);
                builder.append("\nSM2Card checkKeyPairSignOperation: check keypair failure: ");
                SM2CardLoggings.buildKeyPairCheckFailed(builder, keyPair);
                builder.append("\nsm3HashValue: ").append(DataHelper.dump4KPartData(sm3HashValue));
                builder.append("\nsm2SignValue: ").append(DataHelper.dump4KPartData(sm2SignValue));
                LoggerManager.exceptionLogger.error(builder.toString(), e);
            }
            throw new CryptoException("SM2Card checkKeyPairSignOperation: check keypair failure", e);
        }
        return checkPassed;
    }

    /**
     * Runs two round trips on the same plaintext: encrypt through this class then decrypt, and
     * encrypt in software then decrypt through this class. The decrypted bytes must equal the
     * source each time. encryptType records which stage was running, so the log and exception name
     * the failing leg. Only CryptoException is caught here; any other exception escapes to
     * generateKeyPair, which logs and wraps it.
     */
    private final boolean checkKeyPairDecryptOperation(KeyPair keyPair) throws CryptoException {
        boolean checkPassed = false;
        byte[] sourceData = DataHelper.decodeHexString("45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb");
        // Kept outside the try so the catch block can dump whatever ciphertext was produced before
        // the failure; it may still be null.
        byte[] encryptData = null, decryptData = null;
        String encryptType = null;
        try {
            encryptType = "encryptByHard";
            encryptData = encrypt(keyPair.getPublic(), sourceData);
            decryptData = decrypt(keyPair.getPrivate(), encryptData);
            checkPassed = Arrays.equals(sourceData, decryptData);
            if(!checkPassed){
                throw new CryptoException("SM2Card generateKeyPair: check keypair failure[encryptByHard]");
            }
            encryptType = "encryptBySoft";
            encryptData = SM2CardDummy.Dummy.INSTANCE.encrypt(keyPair.getPublic(), sourceData);
            decryptData = decrypt(keyPair.getPrivate(), encryptData);
            checkPassed = Arrays.equals(sourceData, decryptData);
            if(!checkPassed) {
                throw new CryptoException("SM2Card generateKeyPair: check keypair failure[encryptBySoft]");
            }
        }  catch (CryptoException e){
            String warning = "SM2Card generateKeyPair: check keypair failure["+encryptType+"]";
            if(LoggerManager.exceptionLogger.isErrorEnabled()){
                StringBuilder builder = new StringBuilder(2048);
                builder.append("\n").append(warning);
                SM2CardLoggings.buildKeyPairCheckFailed(builder, keyPair);
                builder.append("\nsourceData: ").append(DataHelper.dump4KPartData(sourceData));
                builder.append("\nencryptData: ").append(DataHelper.dump4KPartData(encryptData));
                LoggerManager.exceptionLogger.error(builder.toString(), e);
            }
            throw new CryptoException(warning, e);
        } 
        return checkPassed;
    }

    /**
     * Every internal-key path sends its slot number through this method before reaching the
     * bridge. As written, it returns the index unchanged and throws nothing.
     */
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        return keyIndex;
    }


    /**
     * 国密sm3Hash杂凑运算，原始数据为sourceData字节数组。
     * @param cardKey
     *     卡内密钥。
     * @param sourceData
     *     被杂凑运算的原始数据。
     * @return
     *     返回运算结果，sm3Hash杂凑结果根据byte[]。
     */
    @Override
    public byte[] sm3(GMTKey cardKey, byte[] sourceData) throws CryptoException {
        // Delegates to SM2CardHashHelper, passing the card key and data as given; no bridge call
        // is made here.
        return SM2CardHashHelper.sm3(cardKey, sourceData);
    }

    /**
     * 国密sm3Hash杂凑运算，原始数据为sourceStream输入流。
     * @param cardKey
     *     卡内密钥。
     * @param sourceStream
     *     被杂凑运算的原始数据。
     * @return
     *     返回运算结果，sm3Hash杂凑结果根据byte[]。
     */
    @Override
    public byte[] sm3(GMTKey cardKey, InputStream sourceStream) throws CryptoException {
        // Stream variant of the same delegation; reading the stream is left to SM2CardHashHelper.
        return SM2CardHashHelper.sm3(cardKey, sourceStream);
    }
}
