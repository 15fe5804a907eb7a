/*
 * Static helpers that prepare digests for RSA signing. The two hashDigestInfo overloads hash a
 * byte array or a stream through the JNI hashing in HashUtil. buildDigestInfo wraps a hash that is
 * already computed in a DER DigestInfo; its algorithm identifier comes from Mechanisms or, failing
 * that, from the RIPEMD table here. Null arguments and failures reach callers as CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.util.HashUtil;

import java.io.IOException;
import java.io.InputStream;

final class RSACardHashHelper {

	private RSACardHashHelper() {
	}

	final static byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
		if (mechanism == null) {
			throw new CryptoException("hashDigestInfo missing mechanism");
		}
		if (sourceData == null) {
			throw new CryptoException("hashDigestInfo missing sourceData");
		}
        try {            
            // Throwable is caught too, so errors raised around the native call, not only
            // exceptions, reach callers as CryptoException.
            return HashUtil.RSAHashMessageByJNI(sourceData, mechanism, true);
        } catch (Exception ex) {            
        	throw new CryptoException("hashDigestInfo failure", ex);
        } catch (Throwable ex) {
        	throw new CryptoException("hashDigestInfo failure", ex);
		}
	}
	
	final static byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {		
		if (mechanism == null) {
			throw new CryptoException("hashDigestInfo missing mechanism");
		}
		if (sourceStream == null) {
			throw new CryptoException("hashDigestInfo missing sourceStream");
		}
		try {
            // The stream is read by HashUtil; this method does not close it.
            return HashUtil.RSAHashFileByJNI(sourceStream, mechanism, true);
        } catch (Exception ex) {            
        	throw new CryptoException("hashDigestInfo failure", ex);
        }catch (Throwable ex) {
        	throw new CryptoException("hashDigestInfo failure", ex);
		}
	}	

	final static byte[] buildDigestInfo(Mechanism mechanism, byte[] hash) throws CryptoException {
		if (mechanism == null) {
			throw new CryptoException("buildDigestInfo missing mechanism");
		}
		if (hash == null) {
			throw new CryptoException("buildDigestInfo missing hash");
		}
		try {
			AlgorithmIdentifier algId = Mechanisms.getDigestAlgIdentifier(mechanism);
			
			if (algId == null) {
				// When Mechanisms gives no identifier, the RIPEMD lookup is tried; the mechanism
				// is rejected only if both give null.
				algId = getRIPEMDIdentifier(mechanism);
			}
			if (algId == null) {
				throw new CryptoException("buildDigestInfo with invalid digest mechanism: " + mechanism);
			}
			DigestInfo dInfo = new DigestInfo(algId, hash);
			// The DER output is SEQUENCE { AlgorithmIdentifier, OCTET STRING hash }, the
			// DigestInfo structure of PKCS#1 v1.5 signatures.
			return dInfo.getEncoded("DER");			
		} catch (CryptoException e) {
			throw e;
		} catch (IOException e) {
			throw new CryptoException("buildDigestInfo Failure", e);
		}
	}
	
    /**
     * Matches the mechanism type case-insensitively, so "ripemd160" and "RIPEMD160" both map to
     * the TeleTrusT RIPEMD-160 OID with DER NULL parameters; any other type, or a null mechanism
     * or type, yields null.
     */
    private final static AlgorithmIdentifier getRIPEMDIdentifier(Mechanism mechanism) {
    	ASN1ObjectIdentifier oid = null;
    	if ((mechanism != null) && (mechanism.getMechanismType() != null)) {
    		String type = mechanism.getMechanismType().toUpperCase();
            if (type.equals("RIPEMD128")) {
                oid = TeleTrusTObjectIdentifiers.ripemd128;
            } else if (type.equals("RIPEMD160")) {
                oid = TeleTrusTObjectIdentifiers.ripemd160;
            } else if (type.equals("RIPEMD256")) {
                oid = TeleTrusTObjectIdentifiers.ripemd256;
            }
    	}

        AlgorithmIdentifier digestAlgIdentifier = null;
        if (oid != null) {
            digestAlgIdentifier = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
        }
        
        return digestAlgIdentifier;
    }
}
