/*
 * Loads a certificate revocation list from a DER or PEM file and answers whether a given serial
 * number is listed. Parsing reuses X509Cert.toDER, and the parsed list is kept for repeated
 * lookups.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.system.FileHelper;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * X.509证书撤销列表(CRL)文件, DER或PEM编码
 */
public class X509CRLFile {

    private final CertificateList crl;

    /**
     * @param crlPath
     *            CRL文件路径
     * @param flag
     *            保留参数, 未使用: CRL总是整体读入
     */
    public X509CRLFile(String crlPath, boolean flag) throws PKIException {
        try {
            // Read, decoding and parsing failures all surface as a PKIException that names the
            // path.
            this.crl = CertificateList.getInstance(X509Cert.toDER(FileHelper.read(crlPath)));
        } catch (Exception e) {
            throw new PKIException("parse crl file failure: " + crlPath, e);
        }
    }

    public boolean isRevoke(BigInteger serialNumber) throws PKIException {
        // Scans every revoked entry in order; a list with no entries returns false.
        Enumeration<?> revoked = crl.getRevokedCertificateEnumeration();
        while (revoked.hasMoreElements()) {
            TBSCertList.CRLEntry entry = (TBSCertList.CRLEntry) revoked.nextElement();
            // Serial numbers are matched by BigInteger value equality.
            if (entry.getUserCertificate().getValue().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }
}
