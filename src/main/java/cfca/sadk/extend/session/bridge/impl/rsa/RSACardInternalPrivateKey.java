/*
 * Private key that stays on the card and is named by a positive key index. The object holds only
 * that index, a usage value and the public part parsed from card-format public key data. It can
 * report the modulus, encode itself as a DER sequence and dump the public data, but
 * getPrivateExponent and keyData both throw.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public final class RSACardInternalPrivateKey implements RSAPrivateKey, RSACardKey {
	
	private static final long serialVersionUID = -3958659078118796232L;
	
	private final int bitLength;
	private final int keyUsage;
	private final int keyIndex;
	private final byte [] pubKeyData;
	private final RSAKeyParameters pubKeyParam; 

	RSACardInternalPrivateKey(int keyIndex, 
			int keyUsage, byte[] pubKeyData) throws CryptoException {
		// Index 0 and negative indexes are rejected; RSACardExternalPrivateKey reports index 0, so
		// a positive index marks a key held on the card.
		if (keyIndex <= 0) {
			throw new CryptoParameterException("RSACardInternalPrivateKey invalid keyIndex = " + keyIndex);
		}
		RSACardRefPublicKeyParams params = new RSACardRefPublicKeyParams(pubKeyData);
		this.bitLength = params.bitLength;
		this.keyUsage = keyUsage;
		this.keyIndex = keyIndex;
		this.pubKeyParam = params.params;
		// The parsed array is cloned, so this key keeps its own copy, separate from the parser
		// object.
		this.pubKeyData = params.keyData.clone();
	}
	
	@Override
    public final String getAlgorithm() {
		return "RSA";
	}

	@Override
    public final String getFormat() {
		return "C200R";
	}

	/**
	 * 返回DER编码的序列：算法名、密钥索引、密钥用途、模数、公钥指数
	 */
	@Override
    public final byte[] getEncoded() {
		try {
			// The encoding is built anew on each call; an IOException is rethrown unchecked
			// because getEncoded cannot declare checked exceptions.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERUTF8String("RSA"));
			v.add(new ASN1Integer(this.keyIndex));
			v.add(new ASN1Integer(this.keyUsage));
			v.add(new ASN1Integer(this.pubKeyParam.getModulus()));
			v.add(new ASN1Integer(this.pubKeyParam.getExponent()));
			
			DERSequence value =new DERSequence(v);		
			
			return value.getEncoded();
		} catch (IOException e) {
			throw new RuntimeException("RSACardInternalPrivateKey getEncoded() failed", e);
		}	    
	}	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RSACardInternalPrivateKey [bitLength=").append(this.bitLength);
		builder.append(",keyIndex=").append(this.keyIndex);
		builder.append(",keyUsage=").append(this.keyUsage);
		builder.append(",pubKeyData=").append(DataHelper.toHexString(this.pubKeyData));
		builder.append("]");
		return builder.toString();
	}	

	@Override
	public final boolean isInternalKey() {
		return true;
	}

	public int getKeyUsage() {
		return this.keyUsage;
	}

	@Override
	public final int getKeyIndex() {
		return this.keyIndex;
	}

	@Override
	public final int modulusBitsLength() {
		return this.bitLength;
	}

	@Override
	public final int modulusByteLength() {
		// Integer shift: 2048 bits gives 256 bytes, and any remainder below 8 bits is dropped.
		return this.bitLength >> 3;
	}

	@Override
	public final byte[] keyData() throws CryptoException {
		throw new CryptoException("RSACardInternalPrivateKey not support keyData()");
	}

	@Override
	public final String dumpPublicKey() {		
		// Reads the first 1028 bytes of the stored public data.
		return "pubKeyData=" + Hex.toHexString(this.pubKeyData, 0, 4 + 512 * 2);
	}

	@Override
    public final BigInteger getModulus() {
		return this.pubKeyParam.getModulus();
	}

	@Override
	public BigInteger getPrivateExponent() {
        // Only the public part is held here, so there is no private exponent to return.
        throw new UnsupportedOperationException("RSACardInternalPrivateKey not support getPrivateExponent(): keyIndex=" + this.keyIndex);
	}
}
