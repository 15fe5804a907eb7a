/*
 * Represents an RSA private key that stays inside the card hardware and is addressed by a positive
 * key index, while exposing only its public modulus and exponent through the Java RSAPrivateKey
 * interface. The constructor parses the public key bytes once and keeps the bit length, the
 * parameter object and a copy of the bytes. getEncoded, toString and dumpPublicKey read from those
 * fields. Calls that would need private material, keyData() and getPrivateExponent(), throw
 * instead of returning data.
 */
package cfca.sadk.lib.crypto.card.c200r;

import cfca.sadk.lib.crypto.card.CardException;
import cfca.sadk.lib.crypto.card.CardParameterException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * <ul>
 * <li>内部私鑰對象</li>
 * <li>描述：本類負責將内部硬件對應的私鑰對象包裝成JAVA標準對象，以滿足安全編程接口使用需要</li>
 * <li>主要用途：JAVA安全編程體系~基於X.509證書體系</li>
 * </ul>
 */
public final class C200InternalRSAPrivateKey implements RSAPrivateKey, C200RSAKey {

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
	 * KEY參數信息
	 */
	final RSAKeyParameters pubKeyParam;

	/*
	 * C200InternalRSAPrivateKey 構造函數
	 */	
	C200InternalRSAPrivateKey(int keyIndex, byte[] pubKeyData) throws CardException {
		// Zero and negative indices are rejected; C200RSAPublicKey.isHardKey likewise treats only
		// positive indices as hardware keys.
		if (keyIndex <= 0) {
			throw new CardParameterException("C200RSACard invalid keyIndex = " + keyIndex);
		}
		RSARefPublicKeyParams params = new RSARefPublicKeyParams(pubKeyData);
		this.bitLength = params.bitLength;
		this.pubKeyParam = params.params;
		// Cloned so that later changes to the parser's array cannot reach this key.
		this.keyData = params.keyData.clone();
		this.keyIndex = keyIndex;
	}

	@Override
	public final String getAlgorithm() {
		return "RSA";
	}

	@Override
	public final String getFormat() {
		return "C200R";
	}

	/*
	 * DER序列[標記, keyIndex, modulus, publicExponent]
	 */
	@Override
	public final byte[] getEncoded() {
		try {
			ASN1EncodableVector vector = new ASN1EncodableVector();
			// No private exponent is written; only the index identifies which hardware key is
			// meant.
			vector.add(new DERUTF8String("C200R#keyIndex"));
			vector.add(new ASN1Integer(keyIndex));
			vector.add(new ASN1Integer(pubKeyParam.getModulus()));
			vector.add(new ASN1Integer(pubKeyParam.getExponent()));
			DERSequence value = new DERSequence(vector);
			return value.getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("C200InternalRSAPrivateKey [");
		builder.append("bitLength=").append(bitLength);
		builder.append(",pubKeyData=").append(Hex.toHexString(keyData));
		builder.append(",keyIndex=").append(keyIndex);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public final boolean isHardKey() {
		return true;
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
		// A right shift by 3 divides by 8, so 2048 bits gives 256 bytes; a bit length that is not
		// a multiple of 8 would be rounded down.
		return bitLength >> 3;
	}

	@Override
	public final byte[] keyData() throws CardException {
		// The key bytes stay in hardware, so callers must check isHardKey() before calling
		// keyData().
		throw new CardException("C200InternalRSAPrivateKey not support keyData()");
	}

	@Override
	public final String dumpPublicKey() {
		return "pubKeyData=" + Hex.toHexString(keyData, 0, RSARefPublicKeyParams.KEY_DATA_LENGTH);
	}

	@Override
	public final BigInteger getModulus() {
		return pubKeyParam.getModulus();
	}

	/*
	 * 私鑰保存在硬件中，不提供私鑰指數
	 */
	@Override
	public BigInteger getPrivateExponent() {
		throw new UnsupportedOperationException("C200InternalRSAPrivateKey not support getPrivateExponent(): keyIndex=" + keyIndex);
	}

}
