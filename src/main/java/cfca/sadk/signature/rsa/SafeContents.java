/*
 * Holds an array of SafeBag entries and converts it to and from an ASN.1 sequence, decoding each
 * element with SafeBag.getInstance and encoding it back as a BER sequence.
 */
package cfca.sadk.signature.rsa;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.pkcs.SafeBag;

public class SafeContents implements ASN1Encodable {

    private SafeBag[] safeBag;

    public static SafeContents getInstance(Object obj) {
        // A null argument returns null and an existing instance is returned as is, while any other
        // type that is not a sequence is rejected.
        if ((obj == null) || (obj instanceof SafeContents)) {
            return (SafeContents) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new SafeContents((ASN1Sequence) obj);
        }
        throw new IllegalArgumentException("unknown object in factory " + obj.getClass().getName());
    }

    public SafeContents(SafeBag[] _safeBag) {
        this.safeBag = _safeBag;
    }

    public SafeContents(ASN1Sequence seq) {
        this.safeBag = new SafeBag[seq.size()];
        for (int i = 0; i < safeBag.length; i++) {
            this.safeBag[i] = SafeBag.getInstance(seq.getObjectAt(i));
        }
    }

    public SafeBag[] getSafeBag() {
        // Returns the stored array itself, so changes the caller makes to it are seen by
        // toASN1Primitive.
        return safeBag;
    }


    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        for (int i = 0; i < this.safeBag.length; i++) {
            v.add(safeBag[i]);
        }
        return new BERSequence(v);
    }
}
