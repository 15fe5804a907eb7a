/*
 * Software Session built on the JCE. encrypt and decrypt both go through rsaCipher and differ only
 * in the Cipher mode. verifyByHash checks an RSA PKCS#1 v1.5 signature over a SHA-256 hash the
 * caller has already computed. Each operation first compares the mechanism type string
 * case-insensitively and rejects any other type with PKIException. Library failures are wrapped in
 * PKIException as well.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * 软算法会话(BouncyCastle/JCE): RSA/ECB/PKCS1PADDING加解密, sha256WithRSAEncryption验签
 */
public class BCSoftLib implements Session {

    private static final BCSoftLib INSTANCE = new BCSoftLib();

    public static BCSoftLib INSTANCE() {
        return INSTANCE;
    }

    public BCSoftLib() {
    }

    @Override
    public boolean useJniNativeOperation() {
        return false;
    }

    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        return rsaCipher(Cipher.ENCRYPT_MODE, mechanism, key, sourceData);
    }

    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptedData) throws PKIException {
        return rsaCipher(Cipher.DECRYPT_MODE, mechanism, key, encryptedData);
    }

    @Override
    public boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature)
            throws PKIException {
        // Only sha256WithRSAEncryption is accepted, because the DigestInfo built below always
        // carries the SHA-256 identifier.
        if (mechanism == null || !"sha256WithRSAEncryption".equalsIgnoreCase(mechanism.getMechanismType())) {
            throw new PKIException("verifyByHash not supported mechanism: " + mechanism);
        }
        try {
            AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
            // NONEwithRSA does no hashing of its own, so the DER DigestInfo (the SHA-256
            // AlgorithmIdentifier with NULL parameters, followed by the hash) is built here. This
            // reproduces the block that SHA256withRSA would hash and wrap itself. The hash length
            // is not checked.
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(publicKey);
            verifier.update(new DigestInfo(sha256, hash).getEncoded("DER"));
            return verifier.verify(signature);
        } catch (Exception e) {
            throw new PKIException("verifyByHash failure", e);
        }
    }

    private static byte[] rsaCipher(int mode, Mechanism mechanism, Key key, byte[] data) throws PKIException {
        if (mechanism == null || !"RSA/ECB/PKCS1PADDING".equalsIgnoreCase(mechanism.getMechanismType())) {
            throw new PKIException("not supported mechanism: " + mechanism);
        }
        try {
            // No provider is named, so the first installed JCE provider that offers
            // RSA/ECB/PKCS1Padding performs the operation.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new PKIException("RSA/ECB/PKCS1PADDING failure", e);
        }
    }
}
