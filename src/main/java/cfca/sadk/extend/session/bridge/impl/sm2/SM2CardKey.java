/*
 * Describes an SM2 key by its slot index and usage, its size in bits and bytes, its raw key bytes
 * and a printable dump.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;

public interface SM2CardKey {

    boolean isInternalKey();

    int getKeyIndex();

    int getKeyUsage();

    int modulusBitsLength();

    int modulusByteLength();

    byte[] keyData() throws CryptoException;

    String dumpPublicKey();

}
