/*
 * Builds a DER sequence of two PKCS#12 SafeBags, a certificate bag and a secret bag. It parses the
 * sequence with SafeContents and checks the bag count, the bag ids in order, and that re-encoding
 * gives the same bytes.
 */
package cfca.sadk.signature.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.junit.Test;

public class SafeContentsTest {

    @Test
    public void readsSafeBagsAndEncodesThemBack() throws Exception {
        // The certificate value is only an empty SEQUENCE; only the bag ids and the byte-exact
        // round trip are checked.
        SafeBag certBag = new SafeBag(PKCSObjectIdentifiers.certBag,
                new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(new byte[] { 0x30, 0x00 })));
        SafeBag secretBag = new SafeBag(PKCSObjectIdentifiers.secretBag, new DERUTF8String("secret"));
        byte[] der = new DERSequence(new SafeBag[] { certBag, secretBag }).getEncoded("DER");

        SafeContents contents = SafeContents.getInstance(ASN1Sequence.getInstance(der));
        assertEquals(2, contents.getSafeBag().length);
        assertEquals(PKCSObjectIdentifiers.certBag, contents.getSafeBag()[0].getBagId());
        assertEquals(PKCSObjectIdentifiers.secretBag, contents.getSafeBag()[1].getBagId());
        assertArrayEquals(der, contents.toASN1Primitive().getEncoded("DER"));
    }
}
