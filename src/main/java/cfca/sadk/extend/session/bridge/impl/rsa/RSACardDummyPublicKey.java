/*
 * Wraps an RSAPublicKey so that, besides the standard key interface, it holds the key bytes that
 * the native layer takes. The constructor extracts the inner RSAPublicKey SEQUENCE from the X.509
 * SubjectPublicKeyInfo encoding, derives the modulus byte length, an MD5 of those bytes and the
 * hex modulus, and caches the X.509 encoding. Algorithm, format, modulus and exponent queries go
 * to the wrapped key. Equality and hashing use only the extracted bytes and the byte length.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.system.logging.LoggerManager;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Formatter;

final class RSACardDummyPublicKey implements RSAPublicKey {
	
	private static final long serialVersionUID = 1180631091343185626L;
	
	private final RSAPublicKey publicKeyRef;
	private final byte[] x509EncodedBytes;
	/**
	 * Contents of the X.509 BIT STRING without its tag, length and unused-bits bytes; equals and
	 * hashCode compare this array.
	 */
	final byte[] jniEncodedBytes;	
	/**
	 * Modulus length rounded up to whole bytes: 2048 bits gives (7+2048)/8 = 256, and 2047 bits
	 * also gives 2054/8 = 256.
	 */
	final int moduleBytesLength;
	final String jniEncodedBytesMD5;
	final String modulus;
	
	public RSACardDummyPublicKey(RSAPublicKey publicKeyRef) throws CryptoException {
		if (publicKeyRef == null) {
			throw new CryptoParameterException("missing publicKeyRef");
		}
		this.publicKeyRef = publicKeyRef;
		
		// Built first because the MD5 below hashes it; an encoding that cannot be parsed fails
		// here with CryptoParameterException.
		this.jniEncodedBytes = this.buildEncodedBytes(publicKeyRef);

		this.moduleBytesLength = (7 + publicKeyRef.getModulus().bitLength()) / 8;

		this.jniEncodedBytesMD5 = NumberHelper.md5(this.jniEncodedBytes);
		this.modulus = publicKeyRef.getModulus().toString(16);
		try {
			// Read once, so getEncoded hands back this same array on every call instead of asking
			// the wrapped key again.
			this.x509EncodedBytes = publicKeyRef.getEncoded();
		} catch (Exception ex) {
			throw new CryptoParameterException("invalid publicKeyRef with x509EncodedBytes", ex);
		}
	}
	
	@Override
    public String getAlgorithm() {
		return this.publicKeyRef.getAlgorithm();
	}

	@Override
    public String getFormat() {
		return this.publicKeyRef.getFormat();
	}

	@Override
    public byte[] getEncoded() {
		return this.x509EncodedBytes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.jniEncodedBytes);
		result = prime * result + this.moduleBytesLength;
		return result;
	}

	/**
	 * Two wrappers are equal when their extracted bytes and byte lengths match, whatever key
	 * objects they wrap; the exact class must match, so no other RSAPublicKey implementation
	 * compares equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		RSACardDummyPublicKey other = (RSACardDummyPublicKey) obj;
        if (!Arrays.equals(this.jniEncodedBytes, other.jniEncodedBytes)) {
            return false;
		}
		if (this.moduleBytesLength != other.moduleBytesLength) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		Formatter builder = new Formatter();
		builder.format("DummyRSAPublicKey ");
		try {
			// If reading the modulus or exponent fails, the error is logged and one failure line
			// is printed instead, so the dump still shows the native bytes and the length.
			builder.format("\n%8s%20s=0x%s", "", "Modulus", this.publicKeyRef.getModulus().toString(16));
			builder.format("\n%8s%20s=0x%s", "", "PublicExponent", this.publicKeyRef.getPublicExponent().toString(16));
		} catch (Exception ex) {
			LoggerManager.exceptionLogger.error("DummyRSAPublicKey dump detail invalid", ex);
			builder.format("\n%8s%20s=0x%s", "", "k", "failure");
		}
		builder.format("\n%4s%20s=0x%s", "", "jniEncodedBytes", DataHelper.toHexString(this.jniEncodedBytes));
		builder.format("\n%4s%20s=%s", "", "moduleBytesLength", this.moduleBytesLength);
		String output = builder.toString();
		builder.close();
		return output;
	}
	
    /**
     * 从X.509编码的公钥中取出BIT STRING的内容（去掉标签、长度和未用位字节）
     */
    private final byte [] buildEncodedBytes(RSAPublicKey publicKey) throws CryptoException {
        byte [] jniEncodedBytes = null;
        
        try {
            byte [] data = publicKey.getEncoded();
            
            //构建成ASN1对象
            ASN1Sequence s = ASN1Sequence.getInstance(data);
            byte [] bitStr = s.getObjectAt(1).toASN1Primitive().getEncoded();//截取对应的内容
            
            //第1个字节是标签，第2个字节的低7位是长度字段的字节数（长格式；短格式时为0）
            int len = (bitStr[1] & 0x80) == 0 ? 0 : bitStr[1] & 0x7f;
            //再跳过长度字段和未用位字节
            int ret_len = bitStr.length - len - 3;//返回的长度
            // For a 2048-bit key the BIT STRING starts 03 82 01 0F 00: bitStr[1]=0x82 gives len=2,
            // so 5 bytes are skipped and 275-5 = 270 bytes remain, the DER RSAPublicKey sequence.
            jniEncodedBytes = new byte [ret_len];
            
            System.arraycopy(bitStr, len + 3, jniEncodedBytes, 0, ret_len);
            return jniEncodedBytes;
        }catch(Exception e) { 
            throw new CryptoParameterException("buildEncodedBytes failure", e);
        }
    }	

    /**
     * 获取modulus属性.
     * @return 返回模
     */
    @Override
    public BigInteger getModulus() {
        return this.publicKeyRef.getModulus();
    }

    /**
     * 获取公钥指数.
     * @return 返回公钥指数
     */
    @Override
    public BigInteger getPublicExponent() {
        return this.publicKeyRef.getPublicExponent();
    }

    public String dumpPublicKey() {
		// The bit length shown is the byte length times eight, so a 2047-bit modulus is reported
		// as 2048.
		return String.format("(bitLength=%d, md5=%s, modulus=%s)", this.moduleBytesLength<<3, this.jniEncodedBytesMD5, this.modulus);
    }

}
