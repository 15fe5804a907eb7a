/*
 * Common view of card-side ECC keys: whether internal, key index, usage, sizes, raw key export,
 * and public coordinates.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;

public interface ECCCardKey {

    boolean isInternalKey();

    int getKeyIndex();

    int getKeyUsage();

    int modulusBitsLength();

    int modulusByteLength();

    byte[] keyData() throws CryptoException;

    String dumpPublicKey();

    byte[] getPubX();

    byte[] getPubY();

    byte[] getPubH();

}
