/*
 * Private key built from a card-format byte block. The superclass receives the CRT parameters
 * parsed from the block, the bit length is parsed from it separately, and the block is kept for
 * keyData and the dumps. It reports itself as an external key with index 0.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.util.encoders.Hex;

public final class RSACardExternalPrivateKey extends BCRSAPrivateCrtKey implements RSACardKey {

	private static final long serialVersionUID = -1821426554423688246L;
	
	final int bitLength;
	final byte[] priKeyData;

	RSACardExternalPrivateKey(byte[] priKeyData) throws CryptoException {
		super(new RSACardRefPrivateKeyParams(priKeyData).params);
		this.bitLength = RSACardBigIntegers.parseBitLength(priKeyData);
		this.priKeyData = priKeyData;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RSACardExternalPrivateKey [bitLength=").append(this.bitLength);
		builder.append(",priKeyMD5").append(NumberHelper.md5(this.priKeyData));
		// Prints the first 4 + 512*2 = 1028 bytes of the block, so the block must be at least that
		// long for this and dumpPublicKey to succeed.
		builder.append(",pubKeyData=").append(Hex.toHexString(this.priKeyData, 0, 4 + 512 * 2));
		builder.append("]");
		return builder.toString();
	}

	@Override
	public final boolean isInternalKey() {
		return false;
	}

	@Override
	public final int getKeyIndex() {
		return 0;
	}

	@Override
	public final int modulusBitsLength() {
		return this.bitLength;
	}

	@Override
	public final int modulusByteLength() {
		return this.bitLength >> 3;
	}

	@Override
	public final byte[] keyData() throws CryptoException {
		// Returns a copy, so callers cannot change the block this key was built from.
		return this.priKeyData.clone();
	}

	@Override
	public final String dumpPublicKey() {
		return "pubKeyData=" + Hex.toHexString(this.priKeyData, 0, 4 + 512 * 2);
	}
}
