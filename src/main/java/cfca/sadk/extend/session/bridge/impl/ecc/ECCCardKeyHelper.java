/*
 * Normalises caller keys for the ECC card operations: card wrapper types pass through, plain
 * Bouncy Castle EC keys are wrapped, null is a parameter error and any other type is rejected with
 * its class name. Also formats public coordinates as hex for logs.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import java.security.PrivateKey;
import java.security.PublicKey;

public final class ECCCardKeyHelper {

    private ECCCardKeyHelper() {
    }

    public final static PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {

        if (publicKey == null) {
            throw new CryptoParameterException("ECCCard buildExternalPublicKey failure with null publicKey");
        }

        final BCECPublicKey pubKey;

        // ECCCardPublicKey is a BCECPublicKey subtype, so it must be tested first; the reverse
        // order would rewrap keys that are already card keys.
        if (publicKey instanceof ECCCardPublicKey) {

            pubKey = (ECCCardPublicKey) publicKey;

        } else if (publicKey instanceof BCECPublicKey) {

            pubKey = new ECCCardPublicKey((BCECPublicKey) publicKey);
        } else {
            throw new CryptoException("ECCCard buildExternalPublicKey failure with not support key: " + publicKey.getClass());
        }
        return pubKey;
    }

    public final static PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {

        if (privateKey == null) {
            throw new CryptoParameterException("ECCCard buildExternalPrivateKey failure with null privateKey");
        }

        final PrivateKey privKey;

        // Existing wrappers come back as the same object, keeping their curve id and derived
        // public key.
        if (privateKey instanceof ECCCardExternalPrivateKey) {

            privKey = privateKey;

        } else if (privateKey instanceof BCECPrivateKey) {

            // Wrapping looks up the curve id from the key's parameters and computes its public
            // point.
            privKey = new ECCCardExternalPrivateKey((BCECPrivateKey) privateKey);
        } else {
            throw new CryptoException("ECCCard buildExternalPrivateKey failure with not support key: " + privateKey.getClass());
        }
        return privKey;
    }

    /**
     * Produces X|Y|H=x|y|h with each part in hex, in the order the arguments are given.
     */
    public final static String dumpPublicKey(byte[] pubX, byte[] pubY, byte[] pubH) {
        return String.format("X|Y|H=%s|%s|%s", //
                DataHelper.toHexString(pubX), //
                DataHelper.toHexString(pubY), //
                DataHelper.toHexString(pubH) //
        );
    }

}
