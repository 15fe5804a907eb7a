/*
 * Common view of SM2 public and private keys: the public coordinates and the default Z value.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

/**
 * SM2(国密)密钥: 公钥坐标与默认Z值
 */
public interface GMTKey {

    byte[] getPubX();

    byte[] getPubY();

    /**
     * @return 以默认用户ID"1234567812345678"计算的Z值
     */
    byte[] getDefaultZ();
}
