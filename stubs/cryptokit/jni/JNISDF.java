/*
 * STAND-IN for a GM/T 0018 "SDF" crypto device: not the vendor's JNI wrapper, and no device behind it.
 * It keeps the calling convention of cryptokit.jni.JNISDF (handles, SDF return codes, caller-supplied
 * buffers in the GM/T 0018 RSAref/ECCref layouts) and does the real arithmetic in software with
 * BouncyCastle, so that the project's card and bridge code can run without the hardware.
 * Internal key pairs are made on first use of an index and kept for the life of the process.
 */
package cryptokit.jni;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class JNISDF {

    /** SDR_OK */
    public static final int SDR_OK = 0;
    /** SDR_UNKNOWERR */
    public static final int SDR_UNKNOWERR = 0x01000001;
    /** SDR_NOTSUPPORT */
    public static final int SDR_NOTSUPPORT = 0x01000002;
    /** SDR_OPENDEVICE */
    public static final int SDR_OPENDEVICE = 0x01000005;
    /** SDR_OPENSESSION */
    public static final int SDR_OPENSESSION = 0x01000006;
    /** SDR_KEYNOTEXIST */
    public static final int SDR_KEYNOTEXIST = 0x01000008;
    /** SDR_VERIFYERR */
    public static final int SDR_VERIFYERR = 0x0100000E;
    /** SDR_INARGERR */
    public static final int SDR_INARGERR = 0x0100001D;

    private static final AtomicLong HANDLES = new AtomicLong(0x1000);

    private volatile String sdfLibPath;

    public JNISDF() {
    }

    public void loadSDFLib(String sdfLibPath) {
        if (sdfLibPath == null || !new File(sdfLibPath).isFile()) {
            throw new UnsatisfiedLinkError("SDF library not found: " + sdfLibPath);
        }
        this.sdfLibPath = sdfLibPath;
    }

    public void unloadLib() {
        this.sdfLibPath = null;
    }

    public long openDevice() {
        return sdfLibPath == null ? 0L : HANDLES.incrementAndGet();
    }

    public long openSession(long deviceHandle) {
        return (sdfLibPath == null || deviceHandle == 0L) ? 0L : HANDLES.incrementAndGet();
    }

    // ---- RSA (C200RSACard, issue 5) ----

    /** login status: operator (the value C200RSACardLoginStat.OPERATOR expects) */
    private static final byte LOGIN_STATUS_OPERATOR = 0x01;
    /** sizeof(RSArefPublicKey), sizeof(RSArefPrivateKey) with RSAref_MAX_BITS = 4096 */
    private static final int RSAREF_PUBLIC_LENGTH = 1028;
    private static final int RSAREF_PRIVATE_LENGTH = 2820;
    /** RSAref_MAX_LEN (m, e, d) and RSAref_MAX_PLEN (p, q, dp, dq, coef) */
    private static final int RSAREF_MAX_LEN = 512;
    private static final int RSAREF_MAX_PLEN = 256;
    private static final int RSAREF_MAX_BITS = 4096;
    /** modulus length of the internal key pairs */
    private static final int RSA_INTERNAL_BITS = 2048;
    /**
     * Internal RSA key pairs by key index. C200RSACard names an internal key by its index only (the internal
     * operations carry no key usage, and its key pair check signs with the pair exported for either usage),
     * so the signature (2) and encryption (1) public keys of an index are the one pair here.
     */
    private static final java.util.concurrent.ConcurrentHashMap<Integer, org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters>
            RSA_INTERNAL_KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    public int getLoginStatus(long sessionHandle, byte[] loginStatus) {
        if (!rsaSessionValid(sessionHandle) || loginStatus == null || loginStatus.length < 1) {
            return SDR_INARGERR;
        }
        loginStatus[0] = LOGIN_STATUS_OPERATOR;
        return SDR_OK;
    }

    /** SDF_GenerateKeyPair_RSA: fills RSArefPublicKey (1028) and RSArefPrivateKey (2820) */
    public int generateKeyPairRSA(long sessionHandle, int bits, byte[] pubKeyData, byte[] priKeyData) {
        if (!rsaSessionValid(sessionHandle) || bits < 1024 || bits > RSAREF_MAX_BITS || bits % 8 != 0
                || pubKeyData == null || pubKeyData.length < RSAREF_PUBLIC_LENGTH
                || priKeyData == null || priKeyData.length < RSAREF_PRIVATE_LENGTH) {
            return SDR_INARGERR;
        }
        org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters key = rsaGenerateKey(bits);
        rsaRefWritePublic(key, pubKeyData);
        rsaRefWritePublic(key, priKeyData);
        rsaRefWrite(key.getExponent(), priKeyData, 1028, RSAREF_MAX_LEN);
        rsaRefWrite(key.getP(), priKeyData, 1540, RSAREF_MAX_PLEN);
        rsaRefWrite(key.getQ(), priKeyData, 1796, RSAREF_MAX_PLEN);
        rsaRefWrite(key.getDP(), priKeyData, 2052, RSAREF_MAX_PLEN);
        rsaRefWrite(key.getDQ(), priKeyData, 2308, RSAREF_MAX_PLEN);
        rsaRefWrite(key.getQInv(), priKeyData, 2564, RSAREF_MAX_PLEN);
        return SDR_OK;
    }

    /** SDF_ExportSignPublicKey_RSA (keyUsage 2) / SDF_ExportEncPublicKey_RSA (keyUsage 1) */
    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int keyUsage, byte[] pubKeyData) {
        if (!rsaSessionValid(sessionHandle) || (keyUsage != 1 && keyUsage != 2)
                || pubKeyData == null || pubKeyData.length < RSAREF_PUBLIC_LENGTH) {
            return SDR_INARGERR;
        }
        if (keyIndex < 1) {
            return SDR_KEYNOTEXIST;
        }
        rsaRefWritePublic(rsaInternalKey(keyIndex), pubKeyData);
        return SDR_OK;
    }

    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] outputLength) {
        if (!rsaSessionValid(sessionHandle)) {
            return SDR_INARGERR;
        }
        if (keyIndex < 1) {
            return SDR_KEYNOTEXIST;
        }
        org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters key = rsaInternalKey(keyIndex);
        return rsaOperation(key.getModulus(), key.getPublicExponent(), dataInput, dataOutput, outputLength);
    }

    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] outputLength) {
        if (!rsaSessionValid(sessionHandle)) {
            return SDR_INARGERR;
        }
        if (keyIndex < 1) {
            return SDR_KEYNOTEXIST;
        }
        org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters key = rsaInternalKey(keyIndex);
        return rsaOperation(key.getModulus(), key.getExponent(), dataInput, dataOutput, outputLength);
    }

    /** raw RSA with an RSArefPublicKey: m at 4, e at 516 */
    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] pubKeyData, byte[] dataInput,
            byte[] dataOutput, int[] outputLength) {
        if (!rsaSessionValid(sessionHandle) || pubKeyData == null || pubKeyData.length < RSAREF_PUBLIC_LENGTH) {
            return SDR_INARGERR;
        }
        return rsaOperation(rsaRefModulus(pubKeyData), rsaRefField(pubKeyData, 516, RSAREF_MAX_LEN),
                dataInput, dataOutput, outputLength);
    }

    /** raw RSA with an RSArefPrivateKey: m at 4, d at 1028 */
    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] priKeyData, byte[] dataInput,
            byte[] dataOutput, int[] outputLength) {
        if (!rsaSessionValid(sessionHandle) || priKeyData == null || priKeyData.length < RSAREF_PRIVATE_LENGTH) {
            return SDR_INARGERR;
        }
        return rsaOperation(rsaRefModulus(priKeyData), rsaRefField(priKeyData, 1028, RSAREF_MAX_LEN),
                dataInput, dataOutput, outputLength);
    }

    private boolean rsaSessionValid(long sessionHandle) {
        return sdfLibPath != null && sessionHandle != 0L;
    }

    private static org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters rsaGenerateKey(int bits) {
        org.bouncycastle.crypto.generators.RSAKeyPairGenerator generator =
                new org.bouncycastle.crypto.generators.RSAKeyPairGenerator();
        generator.init(new org.bouncycastle.crypto.params.RSAKeyGenerationParameters(
                java.math.BigInteger.valueOf(65537), new java.security.SecureRandom(), bits, 100));
        return (org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters) generator.generateKeyPair().getPrivate();
    }

    private static org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters rsaInternalKey(int keyIndex) {
        return RSA_INTERNAL_KEYS.computeIfAbsent(keyIndex, index -> rsaGenerateKey(RSA_INTERNAL_BITS));
    }

    /** bits (big-endian) | m[512] | e[512] */
    private static void rsaRefWritePublic(org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters key,
            byte[] keyData) {
        java.util.Arrays.fill(keyData, (byte) 0);
        int bits = (key.getModulus().bitLength() + 7) / 8 * 8;
        keyData[0] = (byte) (bits >>> 24);
        keyData[1] = (byte) (bits >>> 16);
        keyData[2] = (byte) (bits >>> 8);
        keyData[3] = (byte) bits;
        rsaRefWrite(key.getModulus(), keyData, 4, RSAREF_MAX_LEN);
        rsaRefWrite(key.getPublicExponent(), keyData, 516, RSAREF_MAX_LEN);
    }

    /** unsigned big-endian, right-aligned in its field */
    private static void rsaRefWrite(java.math.BigInteger x, byte[] keyData, int offset, int length) {
        byte[] bytes = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(length, x);
        System.arraycopy(bytes, 0, keyData, offset, length);
    }

    private static java.math.BigInteger rsaRefField(byte[] keyData, int offset, int length) {
        return new java.math.BigInteger(1, java.util.Arrays.copyOfRange(keyData, offset, offset + length));
    }

    /** the modulus, or null if it does not fit the big-endian bits at offset 0 */
    private static java.math.BigInteger rsaRefModulus(byte[] keyData) {
        int bits = ((keyData[0] & 0xFF) << 24) | ((keyData[1] & 0xFF) << 16) | ((keyData[2] & 0xFF) << 8)
                | (keyData[3] & 0xFF);
        java.math.BigInteger modulus = rsaRefField(keyData, 4, RSAREF_MAX_LEN);
        if (bits <= 0 || bits > RSAREF_MAX_BITS || modulus.signum() == 0 || modulus.bitLength() > bits) {
            return null;
        }
        return modulus;
    }

    /** raw RSA: input and output are k = modulus bytes, the input below the modulus */
    private static int rsaOperation(java.math.BigInteger modulus, java.math.BigInteger exponent, byte[] dataInput,
            byte[] dataOutput, int[] outputLength) {
        if (modulus == null || exponent.signum() == 0) {
            return SDR_INARGERR;
        }
        int k = (modulus.bitLength() + 7) / 8;
        if (dataInput == null || dataInput.length != k || dataOutput == null || dataOutput.length < k
                || outputLength == null || outputLength.length < 1) {
            return SDR_INARGERR;
        }
        java.math.BigInteger x = new java.math.BigInteger(1, dataInput);
        if (x.compareTo(modulus) >= 0) {
            return SDR_INARGERR;
        }
        rsaRefWrite(x.modPow(exponent, modulus), dataOutput, 0, k);
        outputLength[0] = k;
        return SDR_OK;
    }

    // ---- ECC/SM2 and device info (CryptoLinkImp, issue 6) ----
}
