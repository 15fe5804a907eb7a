package cfca.sadk.extend.session.bridge;

/**
 * Constant
 *
 */
public interface CryptoConstant {
    /**
     * Return code succeeded
     */
    int OKAY = 0;

    /**
     * Type of Public key for encryption
     */
    int ENCRYPTION_KEY = 1;

    /**
     * Type of public key for verification of signature
     */
    int SIGNATURE_KEY = 2;

    /**
     * Login Status length
     */
    int LOGIN_STATUS_LENGTH = 1;

    /**
     * Length of the serial number of the device
     */
    int DEVICEINFO_LENGTH = 21;

    /**
     * File Adapter buff size
     */
    int FILE_BUFFSIZE = 64 * 1024;
}
