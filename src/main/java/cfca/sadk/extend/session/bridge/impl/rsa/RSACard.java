/*
 * Runs RSA key generation, signing, verification, encryption and decryption through a card bridge,
 * and falls back to a software session for private-key operations on keys that are not card keys.
 * Each key operation first converts the incoming JDK key with RSACardKeyHelper. It then adds or
 * strips PKCS#1 padding with RSACardP1Decoder and sends the modulus-sized block to
 * cardPrivateKeyOperationRSA or cardPublicKeyOperationRSA. Those two methods choose the internal
 * bridge call, which takes a key index, or the external one, which takes key bytes. Every freshly
 * generated pair is self-tested by checkKeyPair before it is returned, and the key operations log
 * each failure and surface it as CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendRSA;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.bridge.ICryptoBridgePartRSA;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.signature.rsa.RSAPackageUtil;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Constants such as RSAREF_PUBLIC_KEY_LENGTH and RSAREF_PRIVATE_KEY_LENGTH come from the
 * implemented RSACardConstant interface.
 */
public final class RSACard implements IExtendRSA, RSACardConstant{

    /**
     * Software session shared by all instances. decrypt uses it as a fallback for non-card keys,
     * and checkKeyPair uses it as a second opinion, so a new pair must satisfy both the card and
     * this session.
     */
    private final static Session SOFTLIB_SESSION = BCSoftLib.INSTANCE();

    /**
     * Set once in the constructor, which rejects null, so the other methods call it without a null
     * check.
     */
    private final ICryptoBridgePartRSA cryptoAPI;
    
    public RSACard(ICryptoBridgePartRSA cryptoAPI) throws CryptoException {
        if(cryptoAPI == null) {throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");}
        this.cryptoAPI = cryptoAPI;
    }

    /**
     * Exported pairs are created by the card and their key bytes are returned to the caller, with
     * keyIndex ignored. Non-exported pairs refer to a key already held on the card at keyIndex,
     * with bitLength ignored. Both kinds go through checkKeyPair, so a pair whose self-test throws
     * is never returned.
     */
    @Override
    public final KeyPair generateKeyPair(
            boolean isExport, int bitLength, 
            int keyIndex, int keyUsage) throws CryptoException {
        try {
            final KeyPair keyPair;
            if(isExport) {
                keyPair = this.generateExternalKeyPair(bitLength);
                this.checkKeyPair(keyPair, keyUsage);
            } else {
                keyPair = this.generateInternalKeyPair(keyIndex, keyUsage);
                this.checkKeyPair(keyPair, keyUsage);
            }
            return keyPair;
        } catch(CryptoException e) {
            RSACardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch(Exception e) {
            RSACardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("RSACard generateKeyPair failure", e);
        } catch(Throwable e) {
            RSACardLoggings.warningGenerateKeyPairFailed(isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("RSACard generateKeyPair failure", e);
        }
    }

    /**
     * hashWithAlgorithm is padded as given and is not hashed here; the caller supplies the already
     * prefixed digest bytes.
     */
    @Override
    public final byte[] signByHash(
            PrivateKey privateKey, byte[] hashWithAlgorithm) throws CryptoException {
        final RSAPrivateKey rsaKey = RSACardKeyHelper.buildPrivateKey(privateKey);
        // A key the helper cannot express as a card key is replaced by the shared invalid-key
        // placeholder, and the placeholder selects the software path below.
        final RSACardKey privKey = rsaKey instanceof RSACardKey ? (RSACardKey)rsaKey : RSACardInvalidKey.INSTANCE;
        try {
            final byte[] signData;
            if(privKey instanceof RSACardInvalidKey) {
                // The software fallback uses the original JDK key, not the placeholder.
                signData = RSAPackageUtil.encrypt(hashWithAlgorithm, privateKey);
            } else {
                // The true flag is the same one verifyByHash passes when stripping, so signatures
                // made here round-trip through it. The padded block is modulusByteLength long,
                // which cardPrivateKeyOperationRSA requires.
                final byte[] dataInput = RSACardP1Decoder.addPKCS1Padding(hashWithAlgorithm, privKey.modulusByteLength(), true);
                signData = this.cardPrivateKeyOperationRSA(privKey, dataInput);
            } 
            return signData;
        } catch(CryptoException e) {
            RSACardLoggings.warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw e;
        } catch(Exception e) {
            RSACardLoggings.warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw new CryptoException("RSACard signByHash failure", e);
        } catch(Throwable e) {
            RSACardLoggings.warningSignByHashFailed(privKey, hashWithAlgorithm, e);
            throw new CryptoException("RSACard signByHash failure", e);
        } 
    }

    /**
     * Recovers the padded block with the public key, strips the padding and compares the result
     * byte for byte with hashWithAlgorithm. A mismatch returns false and only logs a warning,
     * while exceptions come only from failures of the operation itself. Unlike signByHash, this
     * method has no software path.
     */
    @Override
    public final boolean verifyByHash(
            PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signedData) throws CryptoException {
        final RSAPublicKey rsaKey = RSACardKeyHelper.buildPublicKey(publicKey);
        final RSACardKey pubKey = rsaKey instanceof RSACardKey ? (RSACardKey)rsaKey : RSACardInvalidKey.INSTANCE;
        // This is read before the try block, so a failure here is neither logged nor wrapped by
        // the handlers below.
        final int modulusLength = pubKey.modulusByteLength();
        try {
            final byte[] dataOutput = this.cardPublicKeyOperationRSA(pubKey, signedData);
            final byte[] decryptDigestInfo = RSACardP1Decoder.delPKCS1Padding(dataOutput, modulusLength, true);
            final boolean verifyResult = Arrays.equals(decryptDigestInfo, hashWithAlgorithm);
            // The dump is built only for a mismatch, and only when warnings are enabled, so
            // successful calls do no string work.
            if (!verifyResult && LoggerManager.exceptionLogger.isWarnEnabled()) {
                final StringBuilder builder = new StringBuilder(1024);
                builder.append("RSACard verifyByHash failure: ");
                builder.append("\n hashWithAlgorithm: 0x").append(DataHelper.dump4KPartData(hashWithAlgorithm));
                builder.append("\n signedData: 0x").append(DataHelper.dump4KPartData(signedData));
                builder.append("\n publicKey: ").append(publicKey);
                final String warnning = builder.toString();
                LoggerManager.exceptionLogger.warn(warnning);
            }
            return verifyResult;
        } catch(CryptoException e) {
            RSACardLoggings.warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw e;
        } catch(Exception e) {
            RSACardLoggings.warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CryptoException("RSACard verifyByHash failure", e);
        } catch(Throwable e) {
            RSACardLoggings.warningVerifyByHashFailed(pubKey, hashWithAlgorithm, e);
            throw new CryptoException("RSACard verifyByHash failure", e);
        } 
    }

    /**
     * Pads sourceData with the false flag, the same one decrypt strips with, to exactly the
     * modulus length and then runs the raw public-key operation. The ciphertext therefore has
     * modulusByteLength bytes, and non-card keys have no software path here.
     */
    @Override
    public final byte[] encrypt(
            PublicKey publicKey, byte[] sourceData) throws CryptoException {
        final RSAPublicKey rsaKey = RSACardKeyHelper.buildPublicKey(publicKey);
        final RSACardKey pubKey = rsaKey instanceof RSACardKey ? (RSACardKey)rsaKey : RSACardInvalidKey.INSTANCE;
        try {
            final byte[] dataInput = RSACardP1Decoder.addPKCS1Padding(sourceData, pubKey.modulusByteLength(), false);
            return this.cardPublicKeyOperationRSA(pubKey, dataInput);
        } catch(CryptoException e) {
            RSACardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw e;
        } catch(Exception e) {
            RSACardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw new CryptoException("RSACard  [PublicKeyOperation]encrypt failure", e);
        } catch(Throwable e) {
            RSACardLoggings.warningEncryptFailed(pubKey, sourceData, e);
            throw new CryptoException("RSACard  [PublicKeyOperation]encrypt failure", e);
        } 
    }

    /**
     * Card keys run the raw private-key operation and then have their padding stripped. Other keys
     * are decrypted by the software session with RSA/ECB/PKCS1PADDING, which handles the padding
     * itself.
     */
    @Override
    public final byte[] decrypt(
            PrivateKey privateKey, byte[] encryptData) throws CryptoException {
        final RSAPrivateKey rsaKey = RSACardKeyHelper.buildPrivateKey(privateKey);
        final RSACardKey privKey = rsaKey instanceof RSACardKey ? (RSACardKey)rsaKey : RSACardInvalidKey.INSTANCE;
        try {
            final byte[] decryptData ;
            if(privKey instanceof RSACardInvalidKey) {
                decryptData = SOFTLIB_SESSION.decrypt (new Mechanism("RSA/ECB/PKCS1PADDING"), privateKey, encryptData);
            } else {
                final byte[] dataOutput = this.cardPrivateKeyOperationRSA(privKey, encryptData);            
                decryptData = RSACardP1Decoder.delPKCS1Padding(dataOutput, privKey.modulusByteLength(), false);
            }
            return decryptData;
        } catch(CryptoException e) {
            RSACardLoggings.warninDecryptFailed(privKey, encryptData, e);
            throw e;
        } catch(Exception e) {
            RSACardLoggings.warninDecryptFailed(privKey, encryptData, e);
            throw new CryptoException("RSACard  [PrivateKeyOperation]decrypt failure", e);
        } catch(Throwable e) {
            RSACardLoggings.warninDecryptFailed(privKey, encryptData, e);
            throw new CryptoException("RSACard  [PrivateKeyOperation]decrypt failure", e);
        }
    }

    /**
     * Returns true when the check for keyUsage passes and throws CryptoException when it fails. If
     * keyUsage is neither SIGNATURE_KEY nor ENCRYPTION_KEY, it returns false without testing
     * anything. generateKeyPair ignores the boolean, so only a thrown exception stops a pair.
     */
    private final boolean checkKeyPair(
            KeyPair keyPair, int keyUsage) throws CryptoException {
        boolean checkPassed = false;
        if(keyUsage == CryptoConstant.SIGNATURE_KEY) {
            // The header joined to the value is what signByHash and the card verifier receive. The
            // bare value goes to the software verifier, which is given the mechanism name instead
            // of a header.
            final String sha256Header = "3031300d060960864801650304020105000420";
            final String sha256Value = "45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb";
            final byte[] hashValue = DataHelper.decodeHexString(sha256Value);
            final byte[] hashWithAlgorithm = DataHelper.decodeHexString(sha256Header+sha256Value);
            // Signing happens outside the try, so a signing failure propagates without the
            // key-pair dump logged below.
            final byte[] signData = this.signByHash(
                    keyPair.getPrivate(), hashWithAlgorithm);
            try {
                // Both verifiers must accept. The card verifier checks the pair against itself,
                // and the software verifier checks the same signature without the card.
                this.verifyByHashWithCard (
                        keyPair, hashWithAlgorithm, signData);
                this.verifyByHashWithSoft (
                        keyPair, hashValue, signData);
                checkPassed = true;
            } catch(Exception e) {
                if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                    final StringBuilder builder = new StringBuilder(2048);
                    builder.append("\nRSACard generateKeyPair: check keypair failure: ");
                    RSACardLoggings.buildKeyPairCheckFailed(builder, keyPair);
                    builder.append("\nhashValue: ").append(DataHelper.dump4KPartData(hashValue));
                    builder.append("\nhashWithAlgorithm: ").append(DataHelper.dump4KPartData(hashWithAlgorithm));
                    builder.append("\nsignData: ").append(DataHelper.dump4KPartData(signData));
                    LoggerManager.exceptionLogger.error(builder.toString(), e);
                }
                throw new CryptoException("RSACard generateKeyPair: check keypair failure", e);
            }
        } 
        if(keyUsage == CryptoConstant.ENCRYPTION_KEY) {
            // These are the same 64 hex digits as the signature test value, used here as 32 bytes
            // of plaintext.
            final byte[] sourceData = DataHelper.decodeHexString(
                    "45f70cf58f607e6d891c93f594f1826ffb3a0ddea7d2a0753b0c110836d6aecb");
            byte[] encryptData = null;
            byte[] decryptData = null;
            String encryptType = null;
            try {
                // encryptType records which half of the test was running, so the failure message
                // can name it.
                encryptType = "encryptByHard";
                encryptData = this.encrypt(keyPair.getPublic(), sourceData);
                decryptData = this.decrypt(keyPair.getPrivate(), encryptData);
                checkPassed = Arrays.equals(sourceData, decryptData);
                if(!checkPassed) {
                    throw new CryptoException("RSACard generateKeyPair: check keypair failure[encryptByHard]");
                }
                // The second round trip encrypts in software and decrypts on the card. It rejects
                // a pair whose card encryption agrees only with its own card decryption.
                encryptType = "encryptBySoft";
                encryptData = SOFTLIB_SESSION.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
                        keyPair.getPublic(), sourceData);
                decryptData = this.decrypt(keyPair.getPrivate(), encryptData);
                checkPassed = Arrays.equals(sourceData, decryptData); 
                if(!checkPassed) {
                    throw new CryptoException("RSACard generateKeyPair: check keypair failure[encryptBySoft]");
                }
            } catch (PKIException e) {
                final String warning = "RSACard generateKeyPair: check keypair failure["+encryptType+"]";
                if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                    final StringBuilder builder = new StringBuilder(2048);
                    builder.append("\n").append(warning);
                    RSACardLoggings.buildKeyPairCheckFailed(builder, keyPair);
                    builder.append("\nsourceData: ").append(DataHelper.dump4KPartData(sourceData));
                    builder.append("\nencryptData: ").append(DataHelper.dump4KPartData(encryptData));
                    LoggerManager.exceptionLogger.error(builder.toString(), e);
                }
                throw new CryptoException(warning, e);
            }
        } 
        return checkPassed;
    }
    
    /**
     * Turns a false result into an exception, so checkKeyPair can treat both verifiers alike
     * inside one try block. When the method returns, the value is always true.
     */
    private final boolean verifyByHashWithCard(
            final KeyPair keyPair, byte[] hashWithAlgorithm, final byte[] signData
            ) throws CryptoException {
        final boolean verifyResult = this.verifyByHash(keyPair.getPublic(), hashWithAlgorithm, signData);
        if(!verifyResult) {
            throw new CryptoException("verifyByHashWithCard return False");
        }
        return verifyResult;
    }
    
    /**
     * Verifies the raw 32-byte value under sha256WithRSAEncryption, not the prefixed form the card
     * path uses.
     */
    private final boolean verifyByHashWithSoft(
            final KeyPair keyPair, final byte[] hashValue, final byte[] signData 
            ) throws CryptoException, PKIException {
        final boolean verifyResult = SOFTLIB_SESSION.verifyByHash(new Mechanism("sha256WithRSAEncryption"), 
                keyPair.getPublic(), hashValue, signData);
        if(!verifyResult) {
            throw new CryptoException("verifyByHashWithSoft return False");
        }
        return verifyResult;
    }
    
    /**
     * Only 1024, 2048 and 4096 bits are accepted; for example, 3072 is rejected before the card is
     * called. The private key object keeps the card-format private key bytes, so later operations
     * pass them back to the card.
     */
    private final KeyPair generateExternalKeyPair(int modulusBitsLength) throws CryptoException {
        if(modulusBitsLength != 1024 && modulusBitsLength != 2048 && modulusBitsLength != 4096) {
            throw new CryptoException(
                    "RSACard cryptoAPI.generateKeyPairRSA rejected with invalid bitLength="+modulusBitsLength);
        }
        // fixed-size buffers filled by the card API
        final byte[] pubKeyData = new byte[RSAREF_PUBLIC_KEY_LENGTH];
        final byte[] priKeyData = new byte[RSAREF_PRIVATE_KEY_LENGTH];
        try {
            int returnValue = this.cryptoAPI.generateKeyPairRSA(
                    modulusBitsLength, pubKeyData, priKeyData);
            // A non-zero code is formatted as eight hex digits, so 10 becomes 0x0000000a. This
            // exception is itself caught by the handler below and wrapped again.
            if(returnValue != 0) {
                throw new CryptoException(
                        String.format("cryptoAPI.generateKeyPairRSA returnValue=0x%08x", returnValue));
            }
        } catch(Exception e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSA failure", e);
            throw new CryptoException("RSACard cryptoAPI.generateKeyPairRSA failure", e);
        } catch(Throwable e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSA failure", e);
            throw new CryptoException("RSACard cryptoAPI.generateKeyPairRSA failure", e);
        }
        final PublicKey publicKey = RSACardPublicKey.buildExternalSoftKey(pubKeyData);
        final PrivateKey privateKey = new RSACardExternalPrivateKey(priKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * No key is generated here. The method reads the public key of a pair already on the card at
     * keyIndex, and it only does so for signature usage. The private key object holds the index,
     * the usage and the public data, and no private key bytes.
     */
    private final KeyPair generateInternalKeyPair(
            int keyIndex, int keyUsage) throws CryptoException {
        ensureKeyIndexValid(keyIndex);
        if(keyUsage != CryptoConstant.SIGNATURE_KEY) {
            throw new CryptoException("RSACard generateInternalKeyPair rejected with keyUsage=" + keyUsage);
        }
        final byte[] pubKeyData = new byte[RSAREF_PUBLIC_KEY_LENGTH];
        try {
            int returnValue = this.cryptoAPI.exportPublicKeyRSA(keyIndex, keyUsage, pubKeyData);
            if(returnValue != 0) {
                throw new CryptoException(
                        String.format("cryptoAPI.exportPublicKeyRSA returnValue=0x%08x", returnValue));
            }
        } catch(Exception e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSAEx failure", e);
            throw new CryptoException("RSACard cryptoAPI.exportPublicKeyRSA failure", e);
        } catch(Throwable e) {
            LoggerManager.exceptionLogger.error("RSACard cryptoAPI.generateKeyPairRSAEx failure", e);
            throw new CryptoException("RSACard cryptoAPI.exportPublicKeyRSA failure", e);
        }
        final PublicKey publicKey = RSACardPublicKey.buildInternalHardKey(keyIndex, keyUsage, pubKeyData);        
        final PrivateKey privateKey = new RSACardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Raw RSA private-key operation on one block. It needs a non-null key and non-empty input
     * whose length equals modulusByteLength; for example, input must be exactly 256 bytes for a
     * 256-byte modulus. The card writes into a buffer of the same length and reports the byte
     * count through the one-element dataOutputSize array, which serves as an out parameter.
     */
    private final byte[] cardPrivateKeyOperationRSA(
            RSACardKey rsaKey, byte[] dataInput) throws CryptoException {
        if(rsaKey == null) {
            throw new CryptoParameterException("RSACard cardPrivateKeyOperationRSA rejected: rsaKey = null");
        } else if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("RSACard cardPrivateKeyOperationRSA rejected: encryptData = null ");
        }
        final int moduleLength = rsaKey.modulusByteLength();
        if(dataInput.length != moduleLength) {
            throw new CryptoParameterException("RSACard cardPrivateKeyOperationRSA rejected: "
                    +" dataInputLength= "+dataInput.length+",moduleLength="+moduleLength);
        }
        final int[] dataOutputSize = new int[]{0};
        final byte[] dataOutput = new byte[dataInput.length];
        try {
            // Internal keys are addressed on the card by index. External keys send their stored
            // key bytes to the card with every call.
            if(rsaKey.isInternalKey()) {
                final int keyIndex = this.ensureKeyIndexValid(rsaKey.getKeyIndex());
                int returnValue = this.cryptoAPI.internalPrivateKeyOperationRSA(
                        keyIndex, dataInput, dataOutput, dataOutputSize);
                if(returnValue != 0) {
                    throw new CryptoException(String.format(
                            "cryptoAPI.internalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                final byte[] priKeyData = rsaKey.keyData();
                int returnValue = this.cryptoAPI.externalPrivateKeyOperationRSA(
                        priKeyData, dataInput, dataOutput, dataOutputSize);
                if(returnValue != 0) {
                    throw new CryptoException(String.format(
                            "cryptoAPI.externalPrivateKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch(Exception e) {
            final String message = RSACardLoggings.buildPrivateKeyOperationRSAFailedMessage(rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        } catch(Throwable e) {
            final String message = RSACardLoggings.buildPrivateKeyOperationRSAFailedMessage(rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPrivateKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        }
        // A short write is rejected rather than returning a buffer with unwritten zero bytes. This
        // check sits outside the try, so its exception is not rewrapped.
        if(dataOutputSize[0] != dataOutput.length) {
            throw new CryptoException(
                    "RSACard cardPrivateKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }

    /**
     * Mirrors cardPrivateKeyOperationRSA for the public key, with the same length rules and
     * out-parameter handling. verifyByHash uses it to recover the padded block, and encrypt uses
     * it to produce ciphertext.
     */
    private final byte[] cardPublicKeyOperationRSA(
            RSACardKey rsaKey, byte[] dataInput) throws CryptoException {
        if(rsaKey == null) {
            throw new CryptoParameterException("RSACard cardPublicKeyOperationRSA rejected: rsaKey = null");
        } else if (dataInput == null || dataInput.length == 0) {
            throw new CryptoParameterException("RSACard cardPublicKeyOperationRSA rejected: encryptData = null");
        } 
        final int moduleLength = rsaKey.modulusByteLength();
        if(dataInput.length != moduleLength) {
            throw new CryptoParameterException("RSACard cardPublicKeyOperationRSA rejected: "
                    +" dataInputLength= "+dataInput.length+",moduleLength="+moduleLength);
        }
        final byte[] dataOutput = new byte[dataInput.length];
        final int[] dataOutputSize = new int[] {0};
        try {
            if(rsaKey.isInternalKey()) {
                final int keyIndex = this.ensureKeyIndexValid(rsaKey.getKeyIndex());
                int returnValue = this.cryptoAPI.internalPublicKeyOperationRSA(
                        keyIndex, dataInput, dataOutput, dataOutputSize);
                if(returnValue != 0) {
                    throw new CryptoException(String.format(
                            "cryptoAPI.internalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            } else {
                final byte[] pubKeyData = rsaKey.keyData();
                int returnValue = this.cryptoAPI.externalPublicKeyOperationRSA(
                        pubKeyData, dataInput, dataOutput, dataOutputSize);
                if(returnValue != 0) {
                    throw new CryptoException(String.format(
                            "cryptoAPI.externalPublicKeyOperationRSA returnValue=0x%08x", returnValue));
                }
            }
        } catch(Exception e) {
            final String message = RSACardLoggings.buildPublicKeyOperationRSAFailedMessage(rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPublicKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        } catch(Throwable e) {
            final String message = RSACardLoggings.buildPublicKeyOperationRSAFailedMessage(rsaKey, dataInput);
            LoggerManager.exceptionLogger.error("RSACard cardPublicKeyOperationRSA failure", e);
            throw new CryptoException(message, e);
        }
        if(dataOutputSize[0] != dataOutput.length) {
            throw new CryptoException("RSACard cardPublicKeyOperationRSA failure with dataOutputSize!=modulusBitsLength");
        }
        return dataOutput;
    }
    
    /**
     * Returns keyIndex as is, without checking it. generateInternalKeyPair and both card
     * operations call this before any internal-key use, and the card operations send its return
     * value to the bridge.
     */
    public int ensureKeyIndexValid(
            final int keyIndex) throws CryptoException {
        return keyIndex;
    }

    /**
     * Delegates to the bridge and wraps any failure, so callers see either a boolean or a
     * CryptoException.
     */
    @Override
    public boolean idleTest() throws CryptoException {
        try {
            return this.cryptoAPI.idleTest();
        }catch(Exception e){
            LoggerManager.exceptionLogger.error("RSACard idleTest failure", e);
            throw new CryptoException("RSACard idleTest failure", e);
        } catch(Throwable e) {
            LoggerManager.exceptionLogger.error("RSACard idleTest failure", e);
            throw new CryptoException("RSACard idleTest failure", e);
        }
    }

    /**
     * These three methods delegate straight to RSACardHashHelper, without the logging or wrapping
     * that the key operations apply.
     */
    @Override
    public byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
    }

    @Override
    public byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
    }

    @Override
    public byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
        return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
    }
}
