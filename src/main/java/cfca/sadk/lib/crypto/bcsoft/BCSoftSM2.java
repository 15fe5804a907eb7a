/*
 * Signs and verifies SM2 signatures over a precomputed 32-byte digest e, using the curve domain
 * from GMTPublicKey. sign draws a fresh random k on each attempt and retries until both r and s
 * are usable. It then returns either 64 raw bytes r||s or a DER SEQUENCE. verify parses the
 * signature through ASN1SM2Signature and recomputes r from s·G + t·Q. Malformed signatures make
 * verify return false rather than throw.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2签名/验签(软算法), 对已计算的杂凑值e = SM3(Z || M)运算
 */
public final class BCSoftSM2 {

    private static final BigInteger N = GMTPublicKey.SM2_DOMAIN.getN();

    private static final SecureRandom RANDOM = new SecureRandom();

    private BCSoftSM2() {
    }

    /**
     * @param hash
     *            32字节杂凑值e
     * @param d
     *            私钥
     * @param derEncoded
     *            true: 返回DER编码的SEQUENCE{r,s}; false: 返回64字节的r||s
     */
    public static byte[] sign(byte[] hash, BigInteger d, boolean derEncoded) throws PKIException {
        // d must lie in [1, n-1]. A hash of any length other than 32 bytes is rejected, not
        // truncated.
        if (hash == null || hash.length != 32 || d == null || d.signum() <= 0 || d.compareTo(N) >= 0) {
            throw new PKIException("SM2 sign failure: invalid hash or private key");
        }
        BigInteger e = new BigInteger(1, hash);
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        BigInteger r, s;
        do {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
            BigInteger x1 = multiplier.multiply(GMTPublicKey.SM2_DOMAIN.getG(), k).normalize()
                    .getAffineXCoord().toBigInteger();
            r = e.add(x1).mod(N);
            // r = (e + x1) mod n. When r is 0 or r + k equals n, the signature would be unusable,
            // so the loop draws a new k.
            if (r.signum() == 0 || r.add(k).equals(N)) {
                continue;
            }
            BigInteger dPlus1Inv = BigIntegers.modOddInverse(N, d.add(BigInteger.ONE));
            // s = (1+d)^-1 · (k − r·d) mod n. BigInteger.mod returns a non-negative result even
            // when k − r·d is negative.
            s = dPlus1Inv.multiply(k.subtract(r.multiply(d))).mod(N);
            if (s.signum() != 0) {
                break;
            }
        } while (true);

        // r and s are below n and go into fixed 32-byte halves, left-padded with zeros. For
        // example, a 31-byte r starts with one zero byte.
        byte[] raw = new byte[64];
        BigIntegers.asUnsignedByteArray(r, raw, 0, 32);
        BigIntegers.asUnsignedByteArray(s, raw, 32, 32);
        if (!derEncoded) {
            return raw;
        }
        try {
            return ASN1SM2Signature.convertFrom64SignBytes(raw).getEncoded("DER");
        } catch (Exception ex) {
            throw new PKIException("SM2 sign failure: encoding", ex);
        }
    }

    /**
     * @param signature
     *            DER编码的SEQUENCE{r,s}, 或64字节的r||s
     */
    public static boolean verify(byte[] hash, byte[] signature, ECPoint Q) throws PKIException {
        if (hash == null || hash.length != 32 || signature == null || Q == null) {
            throw new PKIException("SM2 verify failure: invalid hash, signature or public key");
        }
        final BigInteger r, s;
        try {
            ASN1SM2Signature sm2Signature = new ASN1SM2Signature(signature);
            r = sm2Signature.getR().getValue();
            s = sm2Signature.getS().getValue();
        } catch (Exception ex) {
            return false;
        }
        // Values outside [1, n-1] fail the check instead of raising an error.
        if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        // t = (r + s) mod n, and a zero t makes the check meaningless, so it fails.
        BigInteger t = r.add(s).mod(N);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(GMTPublicKey.SM2_DOMAIN.getG(), s, Q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, hash);
        // The signature is valid when (e + x) mod n equals r, where x is the affine x of s·G +
        // t·Q.
        return e.add(point.getAffineXCoord().toBigInteger()).mod(N).equals(r);
    }
}
