package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 国密对象标识符(GM/T 0006, GM/T 0010)
 */
public interface PKCSObjectIdentifiers {

    /** SM2算法 */
    ASN1ObjectIdentifier sm2Encryption = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    /** SM2签名算法 */
    ASN1ObjectIdentifier SM2_sign = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");

    /** SM3杂凑算法 */
    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

    /** GM/T 0010 数据类型 */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    /** GM/T 0010 签名数据类型 */
    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
}
