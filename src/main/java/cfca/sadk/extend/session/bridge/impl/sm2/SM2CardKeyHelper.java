/*
 * Static entry points that turn raw key bytes or other SM2 key objects into this package's key
 * types. Each method first validates its arguments, throwing CryptoParameterException for null
 * data or a non-positive keyIndex before any parsing. Parse failures are then logged on the
 * exception logger and rethrown as CryptoException with the cause kept. Public-key bytes are
 * logged through DataHelper.dump4KPartData, while private-key bytes are logged only by their
 * length. The two dumpPublicKey overloads give the public-key parameter text, with an empty string
 * for a null key.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.system.logging.LoggerManager;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2公私钥处理辅助类。比如提供从各种算法形式的公私钥类转换SM2公私钥类等
 */
public final class SM2CardKeyHelper {

    /**
     * 构造器
     */
    private SM2CardKeyHelper() {
    }

    /**
     * 构造SM2公钥。
     * 
     * @param publicKey
     *            密钥数据。只支持GMTPublicKey与SM2CardPublicKey
     * @return 符合当前安全中间件的SM2公钥对象
     * @throws CryptoException
     */
    public final static PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
        // 参数校验
        if (null == publicKey) {
            throw new CryptoParameterException("SM2Card buildExternalPublicKey failure with null publicKey");
        }
        final GMTPublicKey pubKey;

        // SM2CardPublicKey is tested first because it is itself a GMTPublicKey, and it is returned
        // unchanged. Any other GMTPublicKey is copied into a new SM2CardPublicKey from its X and Y
        // bytes.
        if (publicKey instanceof SM2CardPublicKey) {
            pubKey = (SM2CardPublicKey) publicKey;
        } else if (publicKey instanceof GMTPublicKey) {
            GMTPublicKey gmtKey = (GMTPublicKey) publicKey;
            pubKey = new SM2CardPublicKey(gmtKey.getPubXByBytes(), gmtKey.getPubYByBytes());
        } else {
            // An unsupported key type is reported as CryptoException, not
            // CryptoParameterException, and the message names the class.
            throw new CryptoException("SM2Card buildExternalPublicKey failure with not support key: "
                    + publicKey.getClass());
        }

        return pubKey;
    }

    /**
     * 构造外部SM2公钥。
     * 
     * @param pubKeyData
     *            密钥数据
     * @return 符合当前安全中间件的SM2公钥对象
     * @throws CryptoException
     */
    public final static GMTPublicKey buildExternalPublicKey(byte[] pubKeyData) throws CryptoException {
        // 参数校验
        if (null == pubKeyData) {
            throw new CryptoParameterException("SM2Card buildExternalPublicKey failure with null pubKeyData");
        }
        // Catching Exception covers both CryptoException from parsing and runtime exceptions, so
        // callers see a single CryptoException type.
        try {
            return SM2CardPublicKey.buildExternalKey(pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildExternalPublicKey failure with invalid pubKeyData: {}",
                        DataHelper.dump4KPartData(pubKeyData), e);
            }
            throw new CryptoException("SM2Card buildExternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * <p/>
     * 构造内部SM2公钥。
     * 
     * @param keyIndex
     *            密钥索引
     * @param keyUsage
     *            密钥用途
     * @param pubKeyData
     *            密钥数据
     * @return 符合当前安全中间件的SM2公钥对象
     * @throws CryptoException
     */
    public final static GMTPublicKey buildInternalPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData)
            throws CryptoException {
        // 参数校验
        if (keyIndex <= 0) {
            // These argument checks throw outside the try, so their exceptions are neither logged
            // nor wrapped.
            throw new CryptoParameterException("SM2Card buildInternalPublicKey failure with keyIndex="
                    + keyIndex);
        }

        if (null == pubKeyData) {
            throw new CryptoParameterException("SM2Card buildInternalPublicKey failure with null pubKeyData");
        }
        try {
            return SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildInternalPublicKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("SM2Card buildInternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 构造外部SM2私钥。
     * 
     * @param privateKey
     *            密钥数据。只支持GMTPrivateKey,SM2CardExternalPrivateKey与SM2CardInternalPrivateKey
     * @return 符合当前安全中间件的SM2私钥对象
     * @throws CryptoException
     */
    public final static PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {
        // 参数校验
        if (null == privateKey) {
            throw new CryptoParameterException("SM2Card buildExternalPrivateKey failure with null privateKey");
        }
        final PrivateKey privKey;
        // Both card key types are returned as the same object. SM2CardExternalPrivateKey must be
        // tested before GMTPrivateKey because it extends it; otherwise it would be copied.
        // SM2CardInternalPrivateKey is not a GMTPrivateKey and can only match its own branch.
        if (privateKey instanceof SM2CardExternalPrivateKey) {
            privKey = privateKey;
        } else if (privateKey instanceof SM2CardInternalPrivateKey) {
            privKey = privateKey;
        } else if (privateKey instanceof GMTPrivateKey) {
            // A plain GMTPrivateKey is copied into a new external key from its D and its public X
            // and Y bytes. The new key's constructor rejects a D that is not 32 bytes with
            // IllegalArgumentException, which propagates unchanged from here.
            GMTPrivateKey gmtKey = (GMTPrivateKey) privateKey;
            GMTPublicKey pubKey = gmtKey.getSM2PublicKey();
            privKey = new SM2CardExternalPrivateKey(gmtKey.getDByBytes(), pubKey.getPubXByBytes(),
                    pubKey.getPubYByBytes());
        } else {
            throw new CryptoException("SM2Card buildExternalPrivateKey failure with not support key: "
                    + privateKey.getClass());
        }
        return privKey;
    }

    /**
     * 构造外部SM2私钥。
     * 
     * @param priKeyData
     *            密钥数据，按<code>{ bitLength(int) + dBytes(32bytes) }</code>格式存储。
     * @return 符合当前安全中间件的SM2私钥对象
     * @throws CryptoException
     */
    public final static GMTPrivateKey buildExternalPrivateKey(byte[] priKeyData) throws CryptoException {
        // 参数校验
        if (null == priKeyData) {
            throw new CryptoParameterException("SM2Card buildExternalPrivateKey failure with null priKeyData");
        }
        try {
            // priKeyData must follow the 36-byte layout of a 4-byte bit length and then 32 bytes
            // of D, the form SM2CardExternalPrivateKey.keyData returns.
            return SM2CardExternalPrivateKey.buildExternalSoftKey(priKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                // 私钥数据不写入日志，只记录其长度
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildExternalPrivateKey failure with invalid priKeyData length: {}",
                        priKeyData.length, e);
            }
            throw new CryptoException("SM2Card buildExternalPrivateKey failure with invalid priKeyData", e);
        }
    }

    /**
     * 构造内部SM2私钥。
     * 
     * @param keyIndex
     *            密钥索引
     * @param keyUsage
     *            密钥用途
     * @param pubKeyData
     *            公钥数据
     * @return 符合当前安全中间件的SM2私钥对象
     * @throws CryptoException
     */
    public final static PrivateKey buildInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData)
            throws CryptoException {
        // 参数校验
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2Card buildInternalPrivateKey failure with keyIndex="
                    + keyIndex);
        }

        if (null == pubKeyData) {
            throw new CryptoParameterException("SM2Card buildInternalPrivateKey failure with null pubKeyData");
        }
        try {
            // The constructor checks keyIndex again. The check above makes such a call fail with
            // CryptoParameterException before the try, instead of as a logged and wrapped
            // CryptoException.
            return new SM2CardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildInternalPrivateKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("SM2Card buildInternalPrivateKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * <p/>
     * 输出私钥对应的SM2公钥参数数据。
     * 
     * @param cardKey
     *            SM2私钥
     * @return 公钥参数数据，cardKey为空时返回空串
     * 
     * @see SM2CardPublicKey#dumpPublicKey()
     * @see SM2CardExternalPrivateKey#dumpPublicKey()
     * @see SM2CardInternalPrivateKey#dumpPublicKey()
     */
    static final String dumpPublicKey(GMTPrivateKey cardKey) {
        // getSM2PublicKey returns a GMTPublicKey, so this calls the overload below, which also
        // gives an empty string when the private key has no public key.
        return null == cardKey ? "" : dumpPublicKey(cardKey.getSM2PublicKey());
    }

    /**
     * <p/>
     * 输出SM2公钥参数数据。
     * 
     * @param cardKey
     *            SM2公钥
     * @return 公钥参数数据，cardKey为空时返回空串
     * 
     * @see SM2CardPublicKey#dumpPublicKey()
     * @see SM2CardExternalPrivateKey#dumpPublicKey()
     * @see SM2CardInternalPrivateKey#dumpPublicKey()
     */
    static final String dumpPublicKey(GMTPublicKey cardKey) {
        // Formatting is delegated to SM2CardPublicKey.buildKeyInfo, the same call the external
        // private key uses for its cached dumpPublicKey text.
        return null == cardKey ? "" : SM2CardPublicKey.buildKeyInfo(cardKey.getPubX(), cardKey.getPubY(),
                cardKey.getDefaultZ());
    }

}
