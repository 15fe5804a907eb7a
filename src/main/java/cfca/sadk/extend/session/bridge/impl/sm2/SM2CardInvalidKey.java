/*
 * Placeholder SM2CardKey that stands for no key. Index, usage and both lengths are 0,
 * isInternalKey is false and dumpPublicKey returns a fixed label. keyData always throws, so any
 * path that needs real key bytes fails with CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;

final class SM2CardInvalidKey implements SM2CardKey {

    final static SM2CardInvalidKey INSTANCE = new SM2CardInvalidKey();

    private SM2CardInvalidKey() {
    }

    @Override
    public String dumpPublicKey() {
        return "SM2CardInvalidKey";
    }

    @Override
    public byte[] keyData() throws CryptoException {
        throw new CryptoException("SM2CardInvalidKey not support keyData()");
    }

    @Override
    public boolean isInternalKey() {
        return false;
    }

    @Override
    public int getKeyIndex() {
        return 0;
    }

    @Override
    public int getKeyUsage() {
        return 0;
    }

    @Override
    public int modulusBitsLength() {
        return 0;
    }

    @Override
    public int modulusByteLength() {
        return 0;
    }

}
