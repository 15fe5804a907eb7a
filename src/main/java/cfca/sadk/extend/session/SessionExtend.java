/*
 * Session backed by a cryptographic device and built once per JVM from an ini file. getSingleton
 * parses the file into a CryptoInfo, creates one CryptoBridgeImpl, and gives it to both an SM2Card
 * and an RSACard, so the two share one device connection. Each operation first checks that the key
 * is a GMTKey or RSAKey of the required public or private kind. It then sends GMTKey keys to
 * SM2Card and all other keys to RSACard, and wraps any CryptoException from the cards in a
 * PKIException that names the mechanism.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;
import cfca.sadk.extend.session.bridge.impl.rsa.RSACard;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2Card;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.system.PropertiesReader;
import cfca.sadk.system.logging.LoggerManager;

import java.io.File;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Locale;
import java.util.Properties;

/**
 * <ul>
 * <li>扩展密码设备会话：ExtendLibFactory.buildExtendLib(iniPath) 经配置项 ExtendLib.sessionExtendClassPath 加载本类，
 * 调用 getSingleton(iniPath)</li>
 * <li>同一配置文件中的 sdfLibPath, warningTimeThreshold, sessionNumber, sessionTimeout, supportIdleTest 构成 CryptoInfo</li>
 * <li>SM2密钥(GMTKey)由SM2Card处理，RSA密钥由RSACard处理</li>
 * </ul>
 */
public final class SessionExtend implements Session {

    /**
     * 单例模式支持：JVM中仅存在一份本对象(设备会话连接池同为JVM单例)
     */
    private static volatile SessionExtend SINGLETON = null;

    private final SM2Card sm2Card;

    private final RSACard rsaCard;

    private SessionExtend(CryptoInfo cryptoInfo) throws CryptoException {
        final CryptoBridgeImpl bridge = new CryptoBridgeImpl(cryptoInfo);
        this.sm2Card = new SM2Card(bridge);
        this.rsaCard = new RSACard(bridge);
    }

    /**
     * 单例模式支持：JVM级别单例instance，之后的调用忽略参数
     *
     * @param cryptoInfoFilePath 配置文件(ini)路径
     */
    public static Session getSingleton(String cryptoInfoFilePath) throws PKIException {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // threads that never take the lock.
        if (SINGLETON == null) {
            synchronized (SessionExtend.class) {
                if (SINGLETON == null) {
                    try {
                        SessionExtend session = new SessionExtend(loadCryptoInfo(cryptoInfoFilePath));
                        LoggerManager.systemLogger.info("SessionExtend build instance with {}", cryptoInfoFilePath);
                        // Assigned only after construction succeeds, so a failed build leaves
                        // SINGLETON null and the next call tries again with its own path.
                        SINGLETON = session;
                    } catch (Exception e) {
                        LoggerManager.exceptionLogger.error("SessionExtend build instance failure with " + cryptoInfoFilePath, e);
                        throw new PKIException("SessionExtend build instance failure with " + cryptoInfoFilePath, e);
                    }
                }
            }
        }
        return SINGLETON;
    }

    /**
     * 由配置文件构建CryptoInfo：键名与CryptoInfo的getter同名
     */
    static CryptoInfo loadCryptoInfo(String cryptoInfoFilePath) throws Exception {
        // Each key must be present and non-blank. A non-numeric value makes parseLong or parseInt
        // throw NumberFormatException, and Boolean.parseBoolean treats anything except "true" in
        // any case as false.
        final Properties properties = PropertiesReader.loadPropertiesFile(new File(cryptoInfoFilePath));
        return new CryptoInfo(
                property(properties, "sdfLibPath"),
                Long.parseLong(property(properties, "warningTimeThreshold")),
                Integer.parseInt(property(properties, "sessionNumber")),
                Long.parseLong(property(properties, "sessionTimeout")),
                Boolean.parseBoolean(property(properties, "supportIdleTest")));
    }

    private static String property(Properties properties, String key) throws CryptoException {
        final String value = properties.getProperty(key);
        // Whitespace-only counts as missing, and values are trimmed, so " 5000 " parses as 5000.
        if (value == null || value.trim().length() == 0) {
            throw new CryptoParameterException("SessionExtend missing configuration: " + key);
        }
        return value.trim();
    }

    /**
     * 摘要运算使用算法库(JNI)
     */
    @Override
    public boolean useJniNativeOperation() {
        return true;
    }

    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        // supportedKey rejects null and unsupported key types before a card is chosen.
        final PublicKey publicKey = supportedKey(key, PublicKey.class, "encrypt");
        try {
            return key instanceof GMTKey ? this.sm2Card.encrypt(publicKey, sourceData)
                    : this.rsaCard.encrypt(publicKey, sourceData);
        } catch (CryptoException e) {
            throw new PKIException("SessionExtend encrypt failure with " + mechanism, e);
        }
    }

    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptedData) throws PKIException {
        final PrivateKey privateKey = supportedKey(key, PrivateKey.class, "decrypt");
        try {
            return key instanceof GMTKey ? this.sm2Card.decrypt(privateKey, encryptedData)
                    : this.rsaCard.decrypt(privateKey, encryptedData);
        } catch (CryptoException e) {
            throw new PKIException("SessionExtend decrypt failure with " + mechanism, e);
        }
    }

    /**
     * SM2: hash为SM3杂凑值(已含Z)，signature为64字节r||s；RSA: hash为摘要值，摘要算法取自签名机制名(如sha256WithRSAEncryption)
     */
    @Override
    public boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature)
            throws PKIException {
        supportedKey(publicKey, PublicKey.class, "verifyByHash");
        try {
            if (publicKey instanceof GMTKey) {
                return this.sm2Card.verifyByHash(publicKey, hash, signature);
            }
            // Example: "sha256WithRSAEncryption" becomes "SHA256WITHRSAENCRYPTION" and splits to
            // "SHA256". A null mechanism or name gives "", and "".split returns [""], so the
            // digest name is empty; a name without "WITH" is used whole.
            final String type = mechanism == null || mechanism.getMechanismType() == null ? ""
                    : mechanism.getMechanismType().toUpperCase(Locale.ROOT);
            final Mechanism digest = new Mechanism(type.split("WITH")[0]);
            // The hash goes through rsaCard.buildDigestInfo with the digest mechanism, and RSACard
            // verifies that result, not the raw hash.
            return this.rsaCard.verifyByHash(publicKey, this.rsaCard.buildDigestInfo(digest, hash), signature);
        } catch (CryptoException e) {
            throw new PKIException("SessionExtend verifyByHash failure with " + mechanism, e);
        }
    }

    /**
     * 支持的密钥：SM2密钥(GMTKey)或RSA密钥
     */
    private static <T> T supportedKey(Key key, Class<T> kind, String operation) throws PKIException {
        // kind.isInstance(null) is false, so a null key fails here, as does a key of the right
        // kind that is neither GMTKey nor RSAKey.
        if (!kind.isInstance(key) || !(key instanceof GMTKey || key instanceof RSAKey)) {
            throw new PKIException("SessionExtend " + operation + " not supported key: "
                    + (key == null ? "null" : key.getClass().getName()));
        }
        return kind.cast(key);
    }
}
