package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * Crypto Bridge
 *
 */
public interface ICryptoBridgeCommon {

    /**
     * Return the device info
     * @return device info
     */
    String getDeviceInfo() throws CryptoException;

    /**
     * Keep alive
     * @return successful return true
     */
    boolean idleTest() throws CryptoException;
    
}
