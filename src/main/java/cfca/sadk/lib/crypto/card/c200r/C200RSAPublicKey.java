/*
 * Represents an RSA public key that is either a software key wrapped from external bytes or a
 * hardware key bound to a card index; only the sign of keyIndex decides which. The private
 * constructor is reached through two factories: buildExternalSoftKey fixes the index at -1, and
 * buildInternalHardKey requires a positive one. Both parse the bytes through RSARefPublicKeyParams
 * to set up the inherited public key, and keep the original array for keyData() and
 * dumpPublicKey().
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.util.encoders.Hex;

/**
 * <ul>
 * <li>C200R公鑰對象</li>
 * <li>主要用途：用于RSA算法硬件中 【加密/驗證簽名】操作</li>
 * </ul>
 */
public final class C200RSAPublicKey extends BCRSAPublicKey implements C200RSAKey {

	private static final long serialVersionUID = -3958659078118796232L;

	/*
	 * bit長度
	 */
	final int bitLength;

	/*
	 * 公鑰算法碼流
	 */
	final byte[] keyData;

	/*
	 * key硬件索引
	 */
	final int keyIndex;

	/*
	 * C200RSAPublicKey 構造函數
	 */	
	private C200RSAPublicKey(int keyIndex, byte[] pubKeyData) throws CardException {
		super(new RSARefPublicKeyParams(pubKeyData).params);
		this.bitLength = BigIntegers.parseModulusBitLength(pubKeyData);
		// The caller's array is stored without copying; keyData() hands out clones of it.
		this.keyData = pubKeyData;
		this.keyIndex = keyIndex;
	}

	/*
	 * 構建外部公鑰
	 */
	static final C200RSAPublicKey buildExternalSoftKey(byte[] pubKeyData) throws CardException {
		return new C200RSAPublicKey(-1, pubKeyData);
	}

	/*
	 * 構建内部硬件公鑰
	 */
	static final C200RSAPublicKey buildInternalHardKey(int keyIndex, byte[] pubKeyData) throws CardException {
		if (keyIndex <= 0) {
			throw new CardException("C200RSACard buildInternalHardKey failure with keyIndex=" + keyIndex);
		}
		return new C200RSAPublicKey(keyIndex, pubKeyData);
	}

	@Override
	public final String getAlgorithm() {
		return "RSA";
	}

	@Override
	public final String getFormat() {
		return "X.509";
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("C200RSAPublicKey [");
		builder.append("bitLength=").append(bitLength);
		builder.append(",pubKeyData=").append(Hex.toHexString(keyData));
		builder.append(",keyIndex=").append(keyIndex).append("(#isHardKey=").append(this.isHardKey());
		builder.append("]");
		return builder.toString();
	}

	@Override
	public final byte[] getEncoded() {
		return super.getEncoded();
	}

	/**
	 * 是否硬件公鑰
	 * @return 是否硬件密鑰
	 */
	public final boolean isHardKey() {
		// The -1 set by buildExternalSoftKey gives false; any index accepted by
		// buildInternalHardKey gives true.
		return keyIndex > 0;
	}

	@Override
	public final int getKeyIndex() {
		return keyIndex;
	}

	@Override
	public final int modulusBitsLength() {
		return bitLength;
	}

	@Override
	public final int modulusByteLength() {
		// A right shift by 3 divides by 8, so 1024 bits gives 128 bytes.
		return bitLength >> 3;
	}

	@Override
	public final byte[] keyData() throws CardException {
		return keyData.clone();
	}

	@Override
	public final String dumpPublicKey() {
		return "pubKeyData=" + Hex.toHexString(keyData, 0, RSARefPublicKeyParams.KEY_DATA_LENGTH);
	}

}
