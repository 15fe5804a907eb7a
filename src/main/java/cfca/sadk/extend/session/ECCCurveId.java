/*
 * Maps each supported elliptic curve to a numeric id, a display name and an ASN.1 object
 * identifier, and resolves a curve from any of these. When the class loads, the static block
 * copies the constants into VALUES and then builds one string-keyed map from them. The int lookup
 * indexes VALUES directly, so the first 68 constants must stay declared in id order 1 to 68. The
 * String lookup reads the map, which accepts a curve's name, its dotted OID or its id written in
 * decimal.
 */
package cfca.sadk.extend.session;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.anssi.ANSSIObjectIdentifiers;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ECC曲线类别对照表.
 *
 */
public enum ECCCurveId {
    /**
     * NIST            P-192
     */
    NIST_P192(1, "P-192", SECObjectIdentifiers.secp192r1),

    /**
     * NIST            K-163
     */
    NIST_K163(2, "K-163", SECObjectIdentifiers.sect163k1),

    /**
     * NIST            B-163
     */
    NIST_B163(3, "B-163", SECObjectIdentifiers.sect163r2),

    /**
     * NIST            P-224
     */
    NIST_P224(4, "P-224", SECObjectIdentifiers.secp224r1),

    /**
     * NIST            K-233
     */
    NIST_K233(5, "K-233", SECObjectIdentifiers.sect233k1),

    /**
     * NIST            B-233
     */
    NIST_B233(6, "B-233", SECObjectIdentifiers.sect233r1),

    /**
     * NIST            P-256
     */
    NIST_P256(7, "P-256", SECObjectIdentifiers.secp256r1),

    /**
     * NIST            K-283
     */
    NIST_K283(8, "K-283", SECObjectIdentifiers.sect283k1),

    /**
     * NIST            B-283
     */
    NIST_B283(9, "B-283", SECObjectIdentifiers.sect283r1),

    /**
     * NIST            P-384
     */
    NIST_P384(10, "P-384", SECObjectIdentifiers.secp384r1),

    /**
     * NIST            K-409
     */
    NIST_K409(11, "K-409", SECObjectIdentifiers.sect409k1),

    /**
     * NIST            B-409
     */
    NIST_B409(12, "B-409", SECObjectIdentifiers.sect409r1),

    /**
     * NIST            P-521
     */
    NIST_P521(13, "P-521", SECObjectIdentifiers.secp521r1),

    /**
     * NIST            K-571
     */
    NIST_K571(14, "K-571", SECObjectIdentifiers.sect571k1),

    /**
     * NIST            B-571
     */
    NIST_B571(15, "B-571", SECObjectIdentifiers.sect571r1),

    /**
     * SECP            secp112r1
     */
    SECP112R1(16, "secp112r1", SECObjectIdentifiers.secp112r1),

    /**
     * SECP            secp112r2
     */
    SECP112R2(17, "secp112r2", SECObjectIdentifiers.secp112r2),

    /**
     * SECP            secp128r1
     */
    SECP128R1(18, "secp128r1", SECObjectIdentifiers.secp128r1),

    /**
     * SECP            secp128r2
     */
    SECP128R2(19, "secp128r2", SECObjectIdentifiers.secp128r2),

    /**
     * SECP            secp160k1
     */
    SECP160K1(20, "secp160k1", SECObjectIdentifiers.secp160k1),

    /**
     * SECP            secp160r1
     */
    SECP160R1(21, "secp160r1", SECObjectIdentifiers.secp160r1),

    /**
     * SECP            secp160r2
     */
    SECP160R2(22, "secp160r2", SECObjectIdentifiers.secp160r2),

    /**
     * SECP            secp192k1
     */
    SECP192K1(23, "secp192k1", SECObjectIdentifiers.secp192k1),

    /**
     * SECP            secp224k1
     */
    SECP224K1(24, "secp224k1", SECObjectIdentifiers.secp224k1),

    /**
     * SECP            secp256k1
     */
    SECP256K1(25, "secp256k1", SECObjectIdentifiers.secp256k1),

    /**
     * SECP            sect113r1
     */
    SECT113R1(26, "sect113r1", SECObjectIdentifiers.sect113r1),

    /**
     * SECP            sect113r2
     */
    SECT113R2(27, "sect113r2", SECObjectIdentifiers.sect113r2),

    /**
     * SECP            sect131r1
     */
    SECT131R1(28, "sect131r1", SECObjectIdentifiers.sect131r1),

    /**
     * SECP            sect131r2
     */
    SECT131R2(29, "sect131r2", SECObjectIdentifiers.sect131r2),

    /**
     * SECP            sect163r1
     */
    SECT163R1(30, "sect163r1", SECObjectIdentifiers.sect163r1),

    /**
     * SECP            sect193r1
     */
    SECT193R1(31, "sect193r1", SECObjectIdentifiers.sect193r1),

    /**
     * SECP            sect193r2
     */
    SECT193R2(32, "sect193r2", SECObjectIdentifiers.sect193r2),

    /**
     * SECP            sect239k1
     */
    SECT239K1(33, "sect239k1", SECObjectIdentifiers.sect239k1),

    /**
     * ANSI_X9.62      prime192v2
     */
    ANSIX9P192V2(34, "prime192v2", X9ObjectIdentifiers.prime192v2),

    /**
     * ANSI_X9.62      prime192v3
     */
    ANSIX9P192V3(35, "prime192v3", X9ObjectIdentifiers.prime192v3),

    /**
     * ANSI_X9.62      prime239v1
     */
    ANSIX9P239V1(36, "prime239v1", X9ObjectIdentifiers.prime239v1),

    /**
     * ANSI_X9.62      prime239v2
     */
    ANSIX9P239V2(37, "prime239v2", X9ObjectIdentifiers.prime239v2),

    /**
     * ANSI_X9.62      prime239v3
     */
    ANSIX9P239V3(38, "prime239v3", X9ObjectIdentifiers.prime239v3),

    /**
     * ANSI_X9.62      c2pnb163v1
     */
    ANSIX9C2PNB163V1(39, "c2pnb163v1", X9ObjectIdentifiers.c2pnb163v1),

    /**
     * ANSI_X9.62      c2pnb163v2
     */
    ANSIX9C2PNB163V2(40, "c2pnb163v2", X9ObjectIdentifiers.c2pnb163v2),

    /**
     * ANSI_X9.62      c2pnb163v3
     */
    ANSIX9C2PNB163V3(41, "c2pnb163v3", X9ObjectIdentifiers.c2pnb163v3),

    /**
     * ANSI_X9.62      c2pnb176w1
     */
    ANSIX9C2PNB176V1(42, "c2pnb176w1", X9ObjectIdentifiers.c2pnb176w1),

    /**
     * ANSI_X9.62      c2tnb191v1
     */
    ANSIX9C2TNB191V1(43, "c2tnb191v1", X9ObjectIdentifiers.c2tnb191v1),

    /**
     * ANSI_X9.62      c2tnb191v2
     */
    ANSIX9C2TNB191V2(44, "c2tnb191v2", X9ObjectIdentifiers.c2tnb191v2),

    /**
     * ANSI_X9.62      c2tnb191v3
     */
    ANSIX9C2TNB191V3(45, "c2tnb191v3", X9ObjectIdentifiers.c2tnb191v3),

    /**
     * ANSI_X9.62      c2pnb208w1
     */
    ANSIX9C2PNB208W1(46, "c2pnb208w1", X9ObjectIdentifiers.c2pnb208w1),

    /**
     * ANSI_X9.62      c2tnb239v1
     */
    ANSIX9C2TNB239V1(47, "c2tnb239v1", X9ObjectIdentifiers.c2tnb239v1),

    /**
     * ANSI_X9.62      c2tnb239v2
     */
    ANSIX9C2TNB239V2(48, "c2tnb239v2", X9ObjectIdentifiers.c2tnb239v2),

    /**
     * ANSI_X9.62      c2tnb239v3
     */
    ANSIX9C2TNB239V3(49, "c2tnb239v3", X9ObjectIdentifiers.c2tnb239v3),

    /**
     * ANSI_X9.62      c2pnb272w1
     */
    ANSIX9C2PNB272W1(50, "c2pnb272w1", X9ObjectIdentifiers.c2pnb272w1),

    /**
     * ANSI_X9.62      c2pnb304w1
     */
    ANSIX9C2PNB304W1(51, "c2pnb304w1", X9ObjectIdentifiers.c2pnb304w1),

    /**
     * ANSI_X9.62      c2tnb359v1
     */
    ANSIX9C2TNB359V1(52, "c2tnb359v1", X9ObjectIdentifiers.c2tnb359v1),

    /**
     * ANSI_X9.62      c2pnb368w1
     */
    ANSIX9C2PNB368W1(53, "c2pnb368w1", X9ObjectIdentifiers.c2pnb368w1),

    /**
     * ANSI_X9.62      c2tnb431r1
     */
    ANSIX9C2TNB431R1(54, "c2tnb431r1", X9ObjectIdentifiers.c2tnb431r1),

    /**
     * BRAINPOOL       brainpoolp160r1
     */
    BRAINPOOLP160R1(55, "brainpoolp160r1", TeleTrusTObjectIdentifiers.brainpoolP160r1),

    /**
     * BRAINPOOL       brainpoolp160t1
     */
    BRAINPOOLP160T1(56, "brainpoolp160t1", TeleTrusTObjectIdentifiers.brainpoolP160t1),

    /**
     * BRAINPOOL       brainpoolp192r1
     */
    BRAINPOOLP192R1(57, "brainpoolp192r1", TeleTrusTObjectIdentifiers.brainpoolP192r1),

    /**
     * BRAINPOOL       brainpoolp192t1
     */
    BRAINPOOLP192T1(58, "brainpoolp192t1", TeleTrusTObjectIdentifiers.brainpoolP192t1),

    /**
     * BRAINPOOL       brainpoolp224r1
     */
    BRAINPOOLP224R1(59, "brainpoolp224r1", TeleTrusTObjectIdentifiers.brainpoolP224r1),

    /**
     * BRAINPOOL       brainpoolp224t1
     */
    BRAINPOOLP224T1(60, "brainpoolp224t1", TeleTrusTObjectIdentifiers.brainpoolP224t1),

    /**
     * BRAINPOOL       brainpoolp256r1
     */
    BRAINPOOLP256R1(61, "brainpoolp256r1", TeleTrusTObjectIdentifiers.brainpoolP256r1),

    /**
     * BRAINPOOL       brainpoolp256t1
     */
    BRAINPOOLP256T1(62, "brainpoolp256t1", TeleTrusTObjectIdentifiers.brainpoolP256t1),

    /**
     * BRAINPOOL       brainpoolp320r1
     */
    BRAINPOOLP320R1(63, "brainpoolp320r1", TeleTrusTObjectIdentifiers.brainpoolP320r1),

    /**
     * BRAINPOOL       brainpoolp320t1
     */
    BRAINPOOLP320T1(64, "brainpoolp320t1", TeleTrusTObjectIdentifiers.brainpoolP320t1),

    /**
     * BRAINPOOL       brainpoolp384r1
     */
    BRAINPOOLP384R1(65, "brainpoolp384r1", TeleTrusTObjectIdentifiers.brainpoolP384r1),

    /**
     * BRAINPOOL       brainpoolp384t1
     */
    BRAINPOOLP384T1(66, "brainpoolp384t1", TeleTrusTObjectIdentifiers.brainpoolP384t1),

    /**
     * BRAINPOOL       brainpoolp512r1
     */
    BRAINPOOLP512R1(67, "brainpoolp512r1", TeleTrusTObjectIdentifiers.brainpoolP512r1),

    /**
     * BRAINPOOL       brainpoolp512t1
     */
    BRAINPOOLP512T1(68, "brainpoolp512t1", TeleTrusTObjectIdentifiers.brainpoolP512t1),
    
    /**
     * FRP P-256
     */
    FRP256V1(0x80001001, "frp256v1", ANSSIObjectIdentifiers.FRP256v1);
    
    /**
     * Ids run 1 to 68 in declaration order, except FRP256V1. Its hex literal 0x80001001 has the
     * sign bit set, so as an int it is negative (-2147479551).
     */
    private final int curveId;        // ECC椭圆曲线ID

    /**
     * Curve name used as an exact, case-sensitive map key. "P-256" resolves, but "p-256" does not.
     */
    private final String curveName;    //ECC椭圆曲线名称

    /**
     * Stored as an identifier object, but exposed by getCurveOID and used in the map only as its
     * dotted string.
     */
    private final ASN1ObjectIdentifier curveOID;            //ECC椭圆曲线OID

    /**
     * Snapshot of values() taken once, so the int lookup can index it without the array copy that
     * values() makes on every call. Entry i holds the curve whose id is i + 1.
     */
    private static final ECCCurveId[] VALUES;

    /**
     * Every key is a string: each curve's name, its OID in dotted form, and Integer.toString of
     * its id, plus two alias names. The map is filled once during class initialisation and is only
     * read after that.
     */
    private static final Map<String, ECCCurveId> ECC_CURVE_IDS;

    /**
     * Builds the lookup map from the given constants. If two entries share a key string, the later
     * put replaces the earlier one. The 69 constants give at most 3 × 69 + 2 = 209 keys, which
     * fits within the initial capacity of 256. A null array skips the loop, but the two aliases
     * are still added.
     */
    private static final Map<String, ECCCurveId> cacheECCCurveIds(ECCCurveId[] curveIds) {
        Map<String, ECCCurveId> mapping = new ConcurrentHashMap<String, ECCCurveId>(256);
        if (curveIds != null) {
            for (ECCCurveId value : curveIds) {
                // ConcurrentHashMap rejects null keys and values, so every constant must have a
                // non-null name.
                mapping.put(value.getCurveName(), value);
                mapping.put(value.getCurveOID(), value);
                // The key is the signed decimal form of the id, so FRP256V1 is stored under
                // "-2147479551", not under "80001001".
                mapping.put(Integer.toString(value.getCurveId()), value);
            }
        }
        // prime192v1 and prime256v1 are the X9.62 names for P-192 and P-256. They are added after
        // the loop so these common aliases resolve to the NIST constants.
        mapping.put("prime192v1", NIST_P192);
        mapping.put("prime256v1", NIST_P256);
        return mapping;
    }

    static {
        // Enum constants are constructed before this static block runs, so values() already holds
        // all 69. VALUES must be assigned first because the map is built from it.
        VALUES = ECCCurveId.values();
        ECC_CURVE_IDS = cacheECCCurveIds(VALUES);
    }

    /**
     * Private Constructor
     *
     * @param curveId   椭圆曲线ID
     * @param curveName 椭圆曲线名称
     * @param curveOID  椭圆曲线OID
     */
    private ECCCurveId(int curveId, String curveName, ASN1ObjectIdentifier curveOID) {
        this.curveId = curveId;
        this.curveName = curveName;
        this.curveOID = curveOID;
    }

    public int getCurveId() {
        return curveId;
    }

    public String getCurveName() {
        return curveName;
    }

    /**
     * Returns the dotted-decimal text of the OID, which is also the form used as a map key.
     */
    public String getCurveOID() {
        return curveOID.getId();
    }

    @Override
    public String toString() {
        // Prints the id as eight zero-padded uppercase hex digits, then the name left-justified in
        // 15 columns, then the OID. For example, NIST_P256 starts "00000007 P-256" and FRP256V1
        // starts "80001001 frp256v1".
        return String.format("%08X %-15s %s", this.curveId, this.curveName, this.curveOID);
    }

    /**
     * <pre>
     * Find Curves
     * </pre>
     *
     * @param curveId Curve ID
     * @return Curves
     */
    public static final ECCCurveId findECCCurveId(int curveId) {
        // Returns null for any id that does not belong to a curve.
        ECCCurveId curve = null;
        // Valid ids 1 to 68 map to array slots 0 to 67. For example, id 7 reads VALUES[6], which
        // is NIST_P256. Zero, ids above 68 and other negative values fall through to the next
        // check. FRP256V1's id is negative, so it never passes this range test and needs its own
        // branch.
        if (0 < curveId && curveId <= BRAINPOOLP512T1.curveId) {
            curve = VALUES[curveId - 1];
        } else if (curveId == FRP256V1.curveId) {
            curve = FRP256V1;
        }
        return curve;
    }

    /**
     * <pre>
     * 搜索ECC椭圆曲线类别
     * </pre>
     *
     * @param curveName ECC椭圆曲线名称、OID或ID
     * @return ECC椭圆曲线类别(null代表搜索失败)
     */
    public static final ECCCurveId findECCCurveId(String curveName) {
        // A missing key and a null argument both give null, so callers must null-check the result.
        ECCCurveId curve = null;
        // Checked first because ConcurrentHashMap.get throws NullPointerException on a null key.
        if (curveName != null) {
            // Matching is an exact string comparison. "7", "P-256", "prime256v1" and the dotted
            // secp256r1 OID all return NIST_P256, while " P-256" with a leading space returns
            // null.
            curve = ECC_CURVE_IDS.get(curveName);
        }
        return curve;
    }
}
