package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * Crypto Bridge
 *
 */
public interface ICryptoBridgePartECC {
    /**
     * Keep alive
     * @return successful return true
     */
    boolean idleTest() throws CryptoException;

}
