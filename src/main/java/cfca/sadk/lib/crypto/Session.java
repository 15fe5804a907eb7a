/*
 * Contract for a cryptographic session that encrypts, decrypts and verifies a signature from a
 * precomputed hash under a given Mechanism, and reports whether it runs through JNI native
 * operations.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.security.Key;
import java.security.PublicKey;

/**
 * 密码运算会话: 软算法或扩展密码设备
 */
public interface Session {

    boolean useJniNativeOperation();

    byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptedData) throws PKIException;

    boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature) throws PKIException;
}
