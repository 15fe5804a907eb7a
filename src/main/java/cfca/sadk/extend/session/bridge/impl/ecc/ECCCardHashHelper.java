/*
 * Computes message digests for the ECC session by delegating to HashUtil, for byte arrays and for
 * streams, after rejecting a null mechanism or source. Anything thrown by the hashing call, errors
 * included, is rewrapped as CryptoException, so callers deal with one failure type.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.util.HashUtil;

import java.io.InputStream;

final class ECCCardHashHelper {

    private ECCCardHashHelper() {
    }

    final static byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {

        if (mechanism == null) {
            throw new CryptoException("hash missing mechanism");
        }

        if (sourceData == null) {
            throw new CryptoException("hash missing sourceData");
        }

        try {

            // An empty array passes the null check and is hashed like any other input.
            return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, false);

        } catch (Exception e) {

            throw new CryptoException("hash failure", e);

        } catch (Throwable e) {

            // Errors as well as exceptions are caught, so even those leave as CryptoException.
            throw new CryptoException("hash failure", e);

        }

    }

    final static byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {

        if (mechanism == null) {
            throw new CryptoException("hash missing mechanism");
        }

        if (sourceStream == null) {
            throw new CryptoException("hash missing sourceStream");
        }

        try {

            // HashUtil reads the stream; this method does not close it, so the caller keeps
            // ownership.
            return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, false);

        } catch (Exception e) {

            throw new CryptoException("hash failure", e);

        } catch (Throwable e) {

            throw new CryptoException("hash failure", e);

        }

    }

}
