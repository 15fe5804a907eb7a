/*
 * Checks X509 certificates three ways: against a process-wide table of trusted issuer public keys,
 * against their validity dates, and against a CRL file. updateTrustCertsMap loads trusted
 * certificates from files and stores each public key under the certificate's subject, and also
 * under the hex of its subject key identifier when there is one. validateCertSignature looks up
 * the issuer key first by authority key identifier and then by issuer name. verifyCertificate
 * checks the dates before the signature, so the table must be loaded beforehand, or a certificate
 * whose issuer is missing from the table makes it throw. The table is static and keeps its entries
 * until clearTrustCertsMap empties it.
 */
package cfca.sadk.cgb.toolkit;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.util.encoders.Hex;
import cfca.sadk.x509.certificate.X509CRLFile;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p><b>X509证书校验工具类</b></p><br>
 * 用于对X509证书的校验工作,包括时间校验、证书链校验、 证书黑名单校验 A、时间合法性检查，验证证书生效时间和过期时间
 *
 * 	B、证书链校验， 事先需要通过updateTrustCertsMap加载受信任的CA证书
 *
 * C、黑名单校验是通过指定的证书吊销列表文件来进行的
 * 
 *
 */

public final class X509CertValidator {

	/**
	 * 方法verifyCertificate(byte[] certBytes)调用返回，界定证书有效
	 */
	public final static int VERIFY_CERT_RESULT_VALID = 1;
	/**
	 * 方法verifyCertificate(byte[] certBytes)调用返回，界定证书在有效期内，但ca证书信任链验证失败
	 */
	public final static int VERIFY_CERT_RESULT_NOT_YET_VALID = -1;
	/**
	 * 方法verifyCertificate(byte[] certBytes)调用返回，界定证书无效，当前日期不在证书有效期内
	 */
	public final static int VERIFY_CERT_RESULT_HAS_EXPIRED = -2;
	// 信任证书，以主题或密钥标识为键，公钥为值
	private static final Map trustCerts = new HashMap();
	
	/**
	 * 更新证书信任列表<br> 
	 * 【输入】trustCertPaths 可信证书文件路径List列表<br>
     * 【异常】调用该方法时，如果传入内容有误，会引发PKIException异常<br>
	 * 
	 * @param trustCertPaths  可信证书文件路径List列表
	 * @throws PKIException	异常
	 */
	public static void updateTrustCertsMap(ArrayList trustCertPaths) throws PKIException {
		if (trustCertPaths == null) {
			throw new IllegalArgumentException("null not allowed for trustCertPaths");
		}
		// Paths are loaded one at a time. If one fails, the certificates added before it stay in
		// the table. Each element is cast to String, so a non-String element raises
		// ClassCastException.
		for (Iterator it=trustCertPaths.iterator(); it.hasNext();) {
			String trustCert = (String)it.next();
			updateTrustCertsMap(trustCert);
		}
	}
	
	/**
	 * 更新证书信任列表<br> 
	 * 【输入】trustCerPath 可信证书文件路径<br>
     * 【异常】调用该方法时，如果传入内容有误，会引发PKIException异常<br>
	 * 
	 * @param trustCerPath  可信证书文件路径
	 * @throws PKIException	异常
	 */
	public static void updateTrustCertsMap(String trustCerPath) throws PKIException {
		if (trustCerPath == null) {
			throw new IllegalArgumentException("null not allowed for trustCerPath");
		}
		X509Cert cert = loadTrustCert(trustCerPath);
		synchronized(trustCerts) {
			// A later certificate with the same subject or key identifier replaces the public key
			// stored earlier.
			trustCerts.put(cert.getSubject(), cert.getPublicKey());
			if (cert.getSubjectKeyIdentifier() != null) {
				// A failure while encoding the key identifier is swallowed, so the subject entry
				// stays in place.
				try {
					String id = Hex.toHexString(cert.getSubjectKeyIdentifier().getKeyIdentifier());
					trustCerts.put(id, cert.getPublicKey());
				} catch (Exception e) {	}
			}
		}
	}
	
	// 通过可信证书文件，加载可信证书
	private static X509Cert loadTrustCert(String trustCerPath) throws PKIException {
		if (trustCerPath == null) {
			throw new IllegalArgumentException("null not allowed for trustCerPath");
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(trustCerPath);
			X509Cert caCertif = new X509Cert(fis);
			return caCertif;
		} catch (PKIException pe) {
			throw pe;
		} catch (Exception e) {
			throw new PKIException("update trust certificate failure", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 清空证书信任列表<br> 
	 * 【输入】无<br>
     * 【异常】无<br>
	 * 
	 */
	public static void clearTrustCertsMap() {
		synchronized(trustCerts) {
			trustCerts.clear();
		}
	}
	
	/**
	 * 证书校验<br> 
	 * 【输入】certBytes 证书文件[byte数组][包含时间合法性检查]<br>
	 * 【异常】调用该方法时，如果传入内容有误，会引发PKIException异常<br>
	 * 
	 * @param certBytes 证书文件[byte数组][包含时间合法性检查]
	 * @return 	VERIFY_CERT_RESULT_VALID、<br>
	 * 		VERIFY_CERT_RESULT_HAS_EXPIRED、<br>
	 * 		VERIFY_CERT_RESULT_NOT_YET_VALID(如果ca信任链验证失败)
	 * @throws PKIException	异常
	 */
	public static int verifyCertificate(byte[] certBytes) throws PKIException {
		// Any date result other than VALID, including not yet valid, is reported as HAS_EXPIRED.
		// NOT_YET_VALID comes back here only when the signature check returns false. For example,
		// a certificate whose notBefore is in the future returns -2.
		if (VERIFY_CERT_RESULT_VALID == verifyCertDate(certBytes)) {
			if (validateCertSignature(certBytes)) {
				return VERIFY_CERT_RESULT_VALID;
			} else {
				return VERIFY_CERT_RESULT_NOT_YET_VALID;
			}
		} else {
			return VERIFY_CERT_RESULT_HAS_EXPIRED;
		}
	}
	
	/**
	 * 证书信任链签名校验<br> 
	 * 【输入】certBytes 证书文件[byte数组][不包含时间有效性检查]<br>
	 * 【异常】调用该方法时，如果传入内容有误，会引发PKIException异常<br>
	 * 
	 * @param certBytes 证书文件[byte数组][不包含时间有效性检查]
	 * @return 	true 验证内签名合法<br>
	 * 		false 签名非法
	 * @throws PKIException	异常
	 */
	public static boolean validateCertSignature(byte[] certBytes) throws PKIException {
		if (certBytes == null) 
			throw new IllegalArgumentException("null not allowed for certBytes");
		
		X509Cert cert = new X509Cert(certBytes);
		PublicKey pubKey = null;
		// The authority key identifier is hex-encoded the same way the subject key identifiers
		// were stored, so equal identifier bytes find the same entry. Errors here fall through to
		// the issuer-name lookup.
		if (cert.getAuthorityKeyIdentifier() != null) {
			try {
				String id = Hex.toHexString(cert.getAuthorityKeyIdentifier().getKeyIdentifier());
				pubKey = (PublicKey) trustCerts.get(id);
			} catch (Exception e) { }
		}
		if (pubKey == null) { 
			pubKey = (PublicKey) trustCerts.get(cert.getIssuer());
		}
		// A missing issuer key throws instead of returning false, so callers cannot read false as
		// untrusted issuer.
		if (pubKey == null) {
			throw new PKIException("the ca trust certs is wrong,can not get the user cert's issuer");
		}
		return cert.verify(pubKey);
	}
	
	
	// 日期合法性检查，验证证书有效期
	private static int verifyCertDate(byte[] certBytes) throws PKIException {
		if (certBytes == null)
			throw new IllegalArgumentException("null not allowed for certBytes");
		
		X509Cert cert = new X509Cert(certBytes);
		
		Date current = new Date();
		// before and after are strict, so a current time exactly equal to notBefore or notAfter
		// counts as valid.
		if(current.before(cert.getNotBefore())) {
			return VERIFY_CERT_RESULT_NOT_YET_VALID;
		} else if(current.after(cert.getNotAfter())) {
			return VERIFY_CERT_RESULT_HAS_EXPIRED;
		}
		return VERIFY_CERT_RESULT_VALID;
	}
	
	
	/**
	 * CRL校验<br> 
	 * 【输入】certBytes	证书文件[byte数组]<br>
	 * 【输入】crlPath 	证书吊销列表文件路径<br>
	 * 【输出】(1)调用该方法时，如果传入内容有误，会引发PKIException异常<br>
	 * 【输出】(2)通过证书吊销列表的方法，验证某证书是否被吊销，返回布尔型<br>
	 * 
	 * @param certBytes	证书文件[byte数组]
	 * @param crlPath 	证书吊销列表文件路径
	 * @return true  该证书没有被撤销<br>
	 * 		false 该证书已经被撤销
	 * @throws PKIException	异常
	 */
	public static boolean verifyCertByCRL(byte[] certBytes, String crlPath) throws PKIException {
		if (certBytes == null) {
			throw new IllegalArgumentException("null not allowed for certBytes");
		}
		if (crlPath == null) {
			throw new IllegalArgumentException("null not allowed for crlPath");
		}
		X509Cert cert = new X509Cert(certBytes);
		// The CRL file is read again on every call.
		X509CRLFile crl = new X509CRLFile(crlPath, false);
		boolean valid = false;
		// The certificate counts as not revoked unless its serial number is listed in this CRL.
		if(crl.isRevoke(cert.getSerialNumber())) {
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}
}
