/*
 * Contract for an RSA cryptographic card: library setup and teardown with an untyped parameter
 * object, key pair generation, signing and verifying a hash that carries its algorithm, and
 * public-key encryption with private-key decryption. An idle check probes the card. Failures
 * surface as CardException.
 */
package cfca.sadk.lib.crypto.card;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA算法密码卡 业务API: 密钥生成 签名&验签 加密&解密
 */
public interface IRSACard {

    void initLib(Object param) throws CardException;

    KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CardException;

    byte[] signByHash(PrivateKey privateKey, byte[] hashWithAlgorithm) throws CardException;

    boolean verifyByHash(PublicKey publicKey, byte[] hashWithAlgorithm, byte[] signedData) throws CardException;

    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CardException;

    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CardException;

    void unInitLib(Object param);

    boolean checkIdleTest() throws CardException;
}
