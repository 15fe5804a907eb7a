/*
 * Maps a digest mechanism's type name to a Bouncy Castle AlgorithmIdentifier for MD5, SHA-1, the
 * SHA-2 family or SM3.
 */
package cfca.sadk.system;

import cfca.sadk.algorithm.common.Mechanism;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 摘要算法机制与算法标识
 */
public final class Mechanisms {

    private Mechanisms() {
    }

    /**
     * @return 摘要算法机制(MD5, SHA1, SHA224, SHA256, SHA384, SHA512, SM3)的AlgorithmIdentifier, 未知算法返回null
     */
    public static AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism) {
        // The name is upper-cased before matching, so "sha256" works but "SHA-256" with a hyphen
        // returns null. A null mechanism or a null type becomes an empty string and also returns
        // null.
        String type = mechanism == null || mechanism.getMechanismType() == null ? ""
                : mechanism.getMechanismType().toUpperCase();
        ASN1ObjectIdentifier oid;
        if (type.equals("MD5")) {
            oid = PKCSObjectIdentifiers.md5;
        } else if (type.equals("SHA1")) {
            oid = X509ObjectIdentifiers.id_SHA1;
        } else if (type.equals("SHA224")) {
            oid = NISTObjectIdentifiers.id_sha224;
        } else if (type.equals("SHA256")) {
            oid = NISTObjectIdentifiers.id_sha256;
        } else if (type.equals("SHA384")) {
            oid = NISTObjectIdentifiers.id_sha384;
        } else if (type.equals("SHA512")) {
            oid = NISTObjectIdentifiers.id_sha512;
        } else if (type.equals("SM3")) {
            oid = GMObjectIdentifiers.sm3;
        } else {
            return null;
        }
        // Every identifier carries explicit NULL parameters.
        return new AlgorithmIdentifier(oid, DERNull.INSTANCE);
    }
}
