/*
 * Computes message digests through the native JNIDigest, for a byte array or for a stream, and can
 * wrap the result in a DER DigestInfo ready for RSA signing. Both public methods follow the same
 * order. They resolve the mechanism to an AlgorithmIdentifier, map that to the native library's
 * numeric id, feed in the data, then finish with digestResult.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.jni.JNIDigest;
import cfca.sadk.system.Mechanisms;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * 摘要运算(算法库JNIDigest)
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * @param withDigestInfo true: 返回DER编码的DigestInfo; false: 返回摘要值
     */
    public static byte[] RSAHashMessageByJNI(byte[] data, Mechanism digestMech, boolean withDigestInfo)
            throws PKIException, IOException {
        AlgorithmIdentifier algId = digestAlgIdentifier(digestMech);
        JNIDigest digest = new JNIDigest(nid(algId));
        digest.update(data, 0, data.length);
        // The whole array is hashed in a single update; a null array throws NullPointerException.
        return digestResult(digest, algId, withDigestInfo);
    }

    public static byte[] RSAHashFileByJNI(InputStream in, Mechanism digestMech, boolean withDigestInfo)
            throws PKIException, IOException {
        AlgorithmIdentifier algId = digestAlgIdentifier(digestMech);
        JNIDigest digest = new JNIDigest(nid(algId));
        // Reads in 64 KiB blocks (64 << 10 = 65536 bytes) until the end of the stream, and leaves
        // the stream open for the caller to close.
        byte[] buffer = new byte[64 << 10];
        int length;
        while ((length = in.read(buffer)) != -1) {
            digest.update(buffer, 0, length);
        }
        return digestResult(digest, algId, withDigestInfo);
    }

    private static AlgorithmIdentifier digestAlgIdentifier(Mechanism digestMech) throws PKIException {
        // Unknown or null mechanisms come back from Mechanisms as null and are turned into
        // PKIException here.
        AlgorithmIdentifier algId = Mechanisms.getDigestAlgIdentifier(digestMech);
        if (algId == null) {
            throw new PKIException("not supported digest mechanism: " + digestMech);
        }
        return algId;
    }

    /** 摘要算法在算法库中的NID(OpenSSL) */
    private static int nid(AlgorithmIdentifier algId) {
        // Compares the OID against each supported digest in turn and returns the library's id for
        // the first match.
        Object oid = algId.getAlgorithm();
        if (PKCSObjectIdentifiers.md5.equals(oid)) {
            return 4;
        } else if (X509ObjectIdentifiers.id_SHA1.equals(oid)) {
            return 64;
        } else if (NISTObjectIdentifiers.id_sha224.equals(oid)) {
            return 675;
        } else if (NISTObjectIdentifiers.id_sha256.equals(oid)) {
            return 672;
        } else if (NISTObjectIdentifiers.id_sha384.equals(oid)) {
            return 673;
        } else if (NISTObjectIdentifiers.id_sha512.equals(oid)) {
            return 674;
        }
        return GMObjectIdentifiers.sm3.equals(oid) ? 922 : 0;
    }

    private static byte[] digestResult(JNIDigest digest, AlgorithmIdentifier algId, boolean withDigestInfo)
            throws IOException {
        // The output buffer is sized from the digest, for example 32 bytes for SHA-256 or SM3.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        // With withDigestInfo, the same AlgorithmIdentifier, including its NULL parameters, is
        // encoded together with the hash, giving the DigestInfo input that RSAPackageUtil.encrypt
        // takes.
        return withDigestInfo ? new DigestInfo(algId, hash).getEncoded("DER") : hash;
    }
}
