package cfca.sadk.extend.session.bridge;

/**
 * Crypto Bridge: 设备信息、连通性检测及SM2/RSA/ECC运算
 *
 */
public interface ICryptoBridge extends ICryptoBridgeCommon, ICryptoBridgePartSM2, ICryptoBridgePartRSA, ICryptoBridgePartECC {

}
