/*
 * Wraps a software RSA private key, held as encoded bytes, in a standard Java private key. The
 * constructor parses the bytes through RSARefPrivateKeyParams to set up the inherited CRT key,
 * reads the modulus bit length from the same bytes, and keeps the array so that keyData() and
 * dumpPublicKey() can export it.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.util.encoders.Hex;

/**
 * <ul>
 * <li>外部私鑰對象</li>
 * <li>描述：本類負責將外部私鑰數據包裝成JAVA標準對象，以滿足安全編程接口使用需要</li>
 * <li>主要用途：JAVA安全編程體系~基於X.509證書體系</li>
 * </ul>
 */
public final class C200ExternalRSAPrivateKey extends BCRSAPrivateCrtKey implements C200RSAKey {

	private static final long serialVersionUID = -1821426554423688246L;

	/*
	 * bit長度
	 */
	final int bitLength;

	/*
	 * 私鑰算法碼流
	 */
	final byte[] priKeyData;

	/*
	 * C200ExternalRSAPrivateKey 構造函數
	 */
	C200ExternalRSAPrivateKey(byte[] priKeyData) throws CardException {
		super(new RSARefPrivateKeyParams(priKeyData).params);
		// The bit length drives modulusByteLength, so a value of 2048 gives 256 bytes.
		this.bitLength = BigIntegers.parseModulusBitLength(priKeyData);
		this.priKeyData = priKeyData;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("C200ExternalRSAPrivateKey [");
		builder.append("bitLength=").append(bitLength);
		builder.append(",priKeyData=").append(Hex.toHexString(priKeyData, 0, RSARefPublicKeyParams.KEY_DATA_LENGTH));
		builder.append("]");
		return builder.toString();
	}

	@Override
	public final boolean isHardKey() {
		// Marks this as a software key; getKeyIndex returns 0, so no hardware slot is referenced.
		return false;
	}

	@Override
	public final int getKeyIndex() {
		return 0;
	}

	@Override
	public final int modulusBitsLength() {
		return bitLength;
	}

	@Override
	public final int modulusByteLength() {
		return bitLength >> 3;
	}

	@Override
	public final byte[] keyData() throws CardException {
		// Returns a clone so that callers cannot change the stored key bytes.
		return priKeyData.clone();
	}

	/*
	 * 輸出私鑰碼流的前1028字節（公鑰部分）
	 */
	@Override
	public final String dumpPublicKey() {
		return "pubKeyData=" + Hex.toHexString(priKeyData, 0, RSARefPublicKeyParams.KEY_DATA_LENGTH);
	}

}
