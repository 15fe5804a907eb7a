/*
 * Exercises the static certificate validator: issuers are registered in a shared trust map, then
 * certificates are checked for validity, signature and CRL status for each algorithm. Calls
 * without a trusted issuer or with missing files must throw. Because the trust map is static, it
 * is cleared after each test so that one test's issuers cannot satisfy another test.
 */
package cfca.sadk.cgb.toolkit;

import static cfca.sadk.cgb.toolkit.SM2ToolkitTest.pemContent;
import static cfca.sadk.cgb.toolkit.SM2ToolkitTest.resource;
import static org.junit.Assert.*;

import cfca.sadk.algorithm.common.PKIException;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class X509CertValidatorTest {

    @After
    public void clear() {
        X509CertValidator.clearTrustCertsMap();
    }

    @Test
    public void validatesSm2AndRsaCertificatesAgainstTrustedCasAndCrls() throws Exception {
        // The trust map accepts both a list of certificates and a single one, and both CAs must be
        // present before the loop checks each algorithm.
        X509CertValidator.updateTrustCertsMap(new ArrayList<>(Arrays.asList(resource("sm2-ca.pem"))));
        X509CertValidator.updateTrustCertsMap(resource("rsa-ca.pem"));
        for (String alg : new String[] { "sm2", "rsa" }) {
            byte[] user = pemContent(alg + "-user.pem");
            byte[] ca = pemContent(alg + "-ca.pem");
            assertEquals(alg, X509CertValidator.VERIFY_CERT_RESULT_VALID, X509CertValidator.verifyCertificate(user));
            // The CA certificate's own signature validates because its issuer, the CA itself, was
            // registered above.
            assertTrue(alg, X509CertValidator.validateCertSignature(ca));
            // the CRL revokes the user certificate (serial 0x1001), not the CA
            assertFalse(alg, X509CertValidator.verifyCertByCRL(user, resource(alg + "-ca.crl")));
            assertTrue(alg, X509CertValidator.verifyCertByCRL(ca, resource(alg + "-ca.crl")));

            byte[] tampered = user.clone();
            tampered[tampered.length - 10] ^= 1; // inside the signature value
            // A damaged signature yields false, while an unregistered issuer, in the next test,
            // throws PKIException instead.
            assertFalse(alg, X509CertValidator.validateCertSignature(tampered));
        }
    }

    @Test
    public void refusesCertificatesOfUntrustedIssuers() throws Exception {
        X509CertValidator.updateTrustCertsMap(resource("sm2-ca.pem"));
        try {
            X509CertValidator.validateCertSignature(pemContent("rsa-user.pem"));
            fail("issuer not trusted");
        } catch (PKIException expected) {
        }
        // With the map emptied, even an SM2 user certificate whose CA was trusted a moment ago is
        // refused.
        X509CertValidator.clearTrustCertsMap();
        try {
            X509CertValidator.verifyCertificate(pemContent("sm2-user.pem"));
            fail("trust map cleared");
        } catch (PKIException expected) {
        }
        try {
            X509CertValidator.updateTrustCertsMap(resource("missing.pem"));
            fail("missing trust certificate");
        } catch (PKIException expected) {
        }
        try {
            X509CertValidator.verifyCertByCRL(pemContent("sm2-user.pem"), resource("missing.crl"));
            fail("missing crl");
        } catch (PKIException expected) {
        }
    }
}
