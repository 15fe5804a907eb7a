/*
 * Null-object ECCCardKey: one shared placeholder whose dump names it, whose sizes, index and usage
 * are 0, whose coordinates are null and whose keyData throws. Code can log or inspect it without
 * null checks.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;

final class ECCCardInvalidKey implements ECCCardKey {

    /**
     * The private constructor keeps this the only instance, so a reference comparison identifies
     * it.
     */
    final static ECCCardInvalidKey INSTANCE = new ECCCardInvalidKey();

    private ECCCardInvalidKey() {
    }

    @Override
    public String dumpPublicKey() {
        return "ECCCardInvalidKey";
    }

    @Override
    public byte[] keyData() throws CryptoException {
        throw new CryptoException("ECCCardInvalidKey not support keyData()");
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

    @Override
    public byte[] getPubX() {
        return null;
    }

    @Override
    public byte[] getPubY() {
        return null;
    }

    @Override
    public byte[] getPubH() {
        return null;
    }

}
