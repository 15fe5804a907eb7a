/*
 * Presents the extended ECC operation set over an SDF bridge, but the constructor always throws
 * once its argument is checked, so no instance is produced. The operation methods return null,
 * false or 0 for any input, and only the two hash methods do work, handing off to
 * ECCCardHashHelper.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.IExtendECC;
import cfca.sadk.extend.session.bridge.CryptoConstant;
import cfca.sadk.extend.session.bridge.ICryptoBridgePartECC;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

public final class ECCCard implements IExtendECC, ECCCardConstant, CryptoConstant {

    /**
     * SDF规范实现类
     */
    private final ICryptoBridgePartECC cryptoAPI;

    /**
     * 构造实例化：当前不支持ECC，总是抛出异常
     */
    public ECCCard(ICryptoBridgePartECC cryptoAPI) throws CryptoException {
        // A null bridge is reported first; otherwise the field is assigned and construction still
        // fails with a message that ECC is not supported.
        if (cryptoAPI == null) {
            throw new CryptoException("CryptoEngine construct failed: cryptoAPI is NULL");
        }
        this.cryptoAPI = cryptoAPI;
        throw new CryptoException("CryptoEngine construct failed: cryptoAPI do not support ECC");
    }


    // <editor-fold defaultstate="collapsed" desc="不支持">
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage, int curveId) throws CryptoException {
        // Returns null for every argument; no key is generated.
        return null;
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
        return null;
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
        // Always false, so no signature is reported as verified.
        return false;
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException {
        return null;
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData, AlgorithmParameterSpec params) throws CryptoException {
        return null;
    }

    public boolean idleTest() throws CryptoException {
        return false;
    }

    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        // Returns 0 for any index without checking it.
        return 0;
    }

    @Override
    public ICryptoBridgePartECC getCryptoAPI() {
        return cryptoAPI;
    }


    /**
     * Delegates to ECCCardHashHelper and does not use cryptoAPI.
     */
    public byte[] hash(final Mechanism mechanism, final byte[] sourceData) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceData);
    }


    /**
     * Stream variant of the same delegation; how the stream is read and whether it is closed is up
     * to the helper.
     */
    public byte[] hash(final Mechanism mechanism, final InputStream sourceStream) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceStream);
    }
    // </editor-fold>

}
