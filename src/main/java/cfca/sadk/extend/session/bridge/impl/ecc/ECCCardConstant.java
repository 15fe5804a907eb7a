/*
 * Size limits for ECC keys: 521 bits round up to 66 bytes.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

public interface ECCCardConstant {
    /**
     * ECC算法名称
     */
    String ALGORITHM_EC = "EC";

    /** 521bit向上取整的字节数 */
    int ECC_STRENGTH_MAXBYTES = 66;
    /** 521bit */
    int ECC_STRENGTH_MAXBITS = 521;

}
