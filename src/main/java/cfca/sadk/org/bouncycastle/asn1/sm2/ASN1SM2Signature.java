/*
 * Holds an SM2 signature as the two integers r and s, and converts between the DER form SEQUENCE {
 * r, s } and the fixed 64-byte r||s form. The constructor picks the form by input length alone.
 * toASN1Primitive rebuilds the DER sequence and getRSRaw64Bytes rebuilds the raw form, so either
 * input can be written out in either form.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * SM2签名值: SEQUENCE { r INTEGER, s INTEGER }
 */
public class ASN1SM2Signature extends ASN1Object {

    private final ASN1Integer r;
    private final ASN1Integer s;

    /**
     * @param signature DER编码的签名值, 或64字节的 r||s
     */
    public ASN1SM2Signature(byte[] signature) {
        // Length is the only test: any 64-byte input is split into two 32-byte unsigned halves,
        // and every other length is parsed as DER.
        if (signature.length == 64) {
            this.r = new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)));
            this.s = new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
        } else {
            ASN1Sequence sequence = ASN1Sequence.getInstance(signature);
            // A sequence with fewer or more than two elements is rejected here; elements that are
            // not INTEGERs fail in ASN1Integer.getInstance below.
            if (sequence.size() != 2) {
                throw new IllegalArgumentException("invalid SM2 signature sequence");
            }
            this.r = ASN1Integer.getInstance(sequence.getObjectAt(0));
            this.s = ASN1Integer.getInstance(sequence.getObjectAt(1));
        }
    }

    public static ASN1SM2Signature convertFrom64SignBytes(byte[] rs64) {
        return new ASN1SM2Signature(rs64);
    }

    public ASN1Integer getR() {
        return r;
    }

    public ASN1Integer getS() {
        return s;
    }

    /**
     * @return r||s, 各左补零至32字节
     */
    public byte[] getRSRaw64Bytes() {
        // Each value is left-padded to 32 bytes, so r = 1 becomes 31 zero bytes followed by 0x01;
        // a value needing more than 32 bytes makes asUnsignedByteArray throw.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r.getValue()),
                BigIntegers.asUnsignedByteArray(32, s.getValue()));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(r);
        v.add(s);
        return new DERSequence(v);
    }
}
