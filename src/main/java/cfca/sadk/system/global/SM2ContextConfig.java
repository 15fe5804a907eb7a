/*
 * Process-wide setting for how SM2 PKCS7 signer info names its signature algorithm.
 */
package cfca.sadk.system.global;

/**
 * SM2全局配置: PKCS7签名者信息的签名格式
 */
public final class SM2ContextConfig {

    /**
     * volatile, so a value set by one thread is seen by other threads; any int is accepted.
     */
    private static volatile int signFormat = 1;

    private SM2ContextConfig() {
    }

    /**
     * @return 3: 签名算法标识为SM2_sign; 其他(默认1): sm2Encryption
     */
    public static int getSignFormat() {
        return signFormat;
    }

    public static void setSignFormat(int signFormat) {
        SM2ContextConfig.signFormat = signFormat;
    }
}
