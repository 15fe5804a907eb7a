/*
 * STAND-IN for a GM/T 0018 "SDF" crypto device: not the vendor's JNI wrapper, and no device behind it.
 * It keeps the calling convention of cryptokit.jni.JNISDF (handles, SDF return codes, caller-supplied
 * buffers in the GM/T 0018 RSAref/ECCref layouts) and does the real arithmetic in software with
 * BouncyCastle, so that the project's card and bridge code can run without the hardware.
 * Internal key pairs are made on first use of an index and kept for the life of the process.
 */
package cryptokit.jni;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftSM2;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JNISDF {

    /** SDR_OK */
    public static final int SDR_OK = 0;
    /** SDR_UNKNOWERR */
    public static final int SDR_UNKNOWERR = 0x01000001;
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

    /**
     * Only checks that the path names a regular file and keeps it; no native code is loaded,
     * whereas a JNI wrapper of this kind links the SDF shared library found there.
     */
    public void loadSDFLib(String sdfLibPath) {
        if (sdfLibPath == null || !new File(sdfLibPath).isFile()) {
            throw new UnsatisfiedLinkError("SDF library not found: " + sdfLibPath);
        }
        this.sdfLibPath = sdfLibPath;
    }

    public void unloadLib() {
        this.sdfLibPath = null;
    }

    /**
     * Handles are only numbers from a counter shared by all instances; no device is opened, and
     * only a zero handle is treated as invalid.
     */
    public long openDevice() {
        return sdfLibPath == null ? 0L : HANDLES.incrementAndGet();
    }

    public long openSession(long deviceHandle) {
        return (sdfLibPath == null || deviceHandle == 0L) ? 0L : HANDLES.incrementAndGet();
    }

    // ---- RSA (C200RSACard) ----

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
    private static final ConcurrentHashMap<Integer, RSAPrivateCrtKeyParameters>
            RSA_INTERNAL_KEYS = new ConcurrentHashMap<>();

    /**
     * Always reports operator login without any PIN having been given, where a GM/T 0018 device
     * reports the state the session actually has.
     */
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
        RSAPrivateCrtKeyParameters key = rsaGenerateKey(bits);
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
        RSAPrivateCrtKeyParameters key = rsaInternalKey(keyIndex);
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
        RSAPrivateCrtKeyParameters key = rsaInternalKey(keyIndex);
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

    private static RSAPrivateCrtKeyParameters rsaGenerateKey(int bits) {
        RSAKeyPairGenerator generator =
                new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(
                BigInteger.valueOf(65537), new SecureRandom(), bits, 100));
        return (RSAPrivateCrtKeyParameters) generator.generateKeyPair().getPrivate();
    }

    /**
     * Any index of 1 or more gets a 2048-bit pair on first use, so SDR_KEYNOTEXIST comes only for
     * indexes below 1. A GM/T 0018 device returns it for any index that holds no stored key.
     */
    private static RSAPrivateCrtKeyParameters rsaInternalKey(int keyIndex) {
        return RSA_INTERNAL_KEYS.computeIfAbsent(keyIndex, index -> rsaGenerateKey(RSA_INTERNAL_BITS));
    }

    /** bits (big-endian) | m[512] | e[512] */
    private static void rsaRefWritePublic(RSAPrivateCrtKeyParameters key,
            byte[] keyData) {
        Arrays.fill(keyData, (byte) 0);
        int bits = (key.getModulus().bitLength() + 7) / 8 * 8;
        keyData[0] = (byte) (bits >>> 24);
        keyData[1] = (byte) (bits >>> 16);
        keyData[2] = (byte) (bits >>> 8);
        keyData[3] = (byte) bits;
        rsaRefWrite(key.getModulus(), keyData, 4, RSAREF_MAX_LEN);
        rsaRefWrite(key.getPublicExponent(), keyData, 516, RSAREF_MAX_LEN);
    }

    /** unsigned big-endian, right-aligned in its field */
    private static void rsaRefWrite(BigInteger x, byte[] keyData, int offset, int length) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(length, x);
        System.arraycopy(bytes, 0, keyData, offset, length);
    }

    private static BigInteger rsaRefField(byte[] keyData, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(keyData, offset, offset + length));
    }

    /** the modulus, or null if it does not fit the big-endian bits at offset 0 */
    private static BigInteger rsaRefModulus(byte[] keyData) {
        int bits = ((keyData[0] & 0xFF) << 24) | ((keyData[1] & 0xFF) << 16) | ((keyData[2] & 0xFF) << 8)
                | (keyData[3] & 0xFF);
        BigInteger modulus = rsaRefField(keyData, 4, RSAREF_MAX_LEN);
        if (bits <= 0 || bits > RSAREF_MAX_BITS || modulus.signum() == 0 || modulus.bitLength() > bits) {
            return null;
        }
        return modulus;
    }

    /** raw RSA: input and output are k = modulus bytes, the input below the modulus */
    private static int rsaOperation(BigInteger modulus, BigInteger exponent, byte[] dataInput,
            byte[] dataOutput, int[] outputLength) {
        if (modulus == null || exponent.signum() == 0) {
            return SDR_INARGERR;
        }
        int k = (modulus.bitLength() + 7) / 8;
        if (dataInput == null || dataInput.length != k || dataOutput == null || dataOutput.length < k
                || outputLength == null || outputLength.length < 1) {
            return SDR_INARGERR;
        }
        BigInteger x = new BigInteger(1, dataInput);
        if (x.compareTo(modulus) >= 0) {
            return SDR_INARGERR;
        }
        rsaRefWrite(x.modPow(exponent, modulus), dataOutput, 0, k);
        outputLength[0] = k;
        return SDR_OK;
    }

    // ---- ECC/SM2 and device info (CryptoLinkImp) ----

    /** device serial number, DEVICEINFO_LENGTH (21) ASCII bytes */
    private static final byte[] ECC_DEVICE_INFO = "SDF-STAND-IN-00000001".getBytes(StandardCharsets.US_ASCII);

    private static final ECDomainParameters ECC_SM2_DOMAIN = GMTPublicKey.SM2_DOMAIN;

    private static final SecureRandom ECC_RANDOM = new SecureRandom();

    /** internal key pairs by "index/usage" (usage 1 encryption, 2 signature) and the device protect key pair */
    private static final ConcurrentHashMap<String, AsymmetricCipherKeyPair> ECC_KEY_PAIRS =
            new ConcurrentHashMap<String, AsymmetricCipherKeyPair>();

    private static final String ECC_PROTECT_KEY = "protect";

    /** SGD_SM2_2: asked for by SM2Card to decrypt with the signature key pair of an index; any other algID uses the encryption pair */
    private static final int ECC_SGD_SM2_2 = 0x00020200;

    /** ECCrefPublicKey bits(4)|X(32)|Y(32), ECCrefPrivateKey bits(4)|D(32), ECCCipher X(32)|Y(32)|M(32)|L(4)|C(L) */
    private static final int ECC_PUBLIC_LENGTH = 68, ECC_PRIVATE_LENGTH = 36, ECC_CIPHER_HEADER = 100, ECC_SIGN_LENGTH = 64;

    /**
     * getDeviceInfo and every ECC method here ignore the session handle, so they keep working
     * after unloadLib, whereas on a GM/T 0018 device a closed or invalid session gives an error
     * code.
     */
    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) {
        if (deviceInfo == null || deviceInfo.length < ECC_DEVICE_INFO.length) {
            return SDR_INARGERR;
        }
        System.arraycopy(ECC_DEVICE_INFO, 0, deviceInfo, 0, ECC_DEVICE_INFO.length);
        return SDR_OK;
    }

    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) {
        if (keyBits != 256 || publicKeyData == null || publicKeyData.length < ECC_PUBLIC_LENGTH
                || privateKeyData == null || privateKeyData.length < ECC_PRIVATE_LENGTH) {
            return SDR_INARGERR;
        }
        AsymmetricCipherKeyPair keyPair = eccGenerateKeyPair();
        eccWritePublicKey(eccQ(keyPair), publicKeyData);
        eccWriteNumber(256, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD(), privateKeyData, 0);
        return SDR_OK;
    }

    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) {
        if (keyIndex <= 0) {
            return SDR_KEYNOTEXIST;
        }
        if ((algType != 1 && algType != 2) || publicKeyData == null || publicKeyData.length < ECC_PUBLIC_LENGTH) {
            return SDR_INARGERR;
        }
        eccWritePublicKey(eccQ(eccInternalKeyPair(keyIndex, algType)), publicKeyData);
        return SDR_OK;
    }

    public int exportProtectKey(long sessionHandle, byte[] publicKeyData) {
        if (publicKeyData == null || publicKeyData.length < ECC_PUBLIC_LENGTH) {
            return SDR_INARGERR;
        }
        eccWritePublicKey(eccQ(eccKeyPair(ECC_PROTECT_KEY)), publicKeyData);
        return SDR_OK;
    }

    /** the cipher (under the protect key) holds d(32)|x(32)|y(32); the pair becomes the signature pair of keyIndex */
    public int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData) {
        if (keyIndex <= 0) {
            return SDR_KEYNOTEXIST;
        }
        try {
            byte[] plain = eccDecrypt(eccD(eccKeyPair(ECC_PROTECT_KEY)), encryptedKeyCipherData);
            if (plain.length != 96) {
                return SDR_INARGERR;
            }
            BigInteger d = new BigInteger(1, Arrays.copyOfRange(plain, 0, 32));
            ECPoint q = eccPoint(plain, 32);
            if (d.signum() <= 0 || d.compareTo(ECC_SM2_DOMAIN.getN()) >= 0 || !ECC_SM2_DOMAIN.getG().multiply(d).equals(q)) {
                return SDR_INARGERR;
            }
            ECC_KEY_PAIRS.put(keyIndex + "/2", new AsymmetricCipherKeyPair(
                    new ECPublicKeyParameters(q, ECC_SM2_DOMAIN),
                    new ECPrivateKeyParameters(d, ECC_SM2_DOMAIN)));
            return SDR_OK;
        } catch (IllegalArgumentException | InvalidCipherTextException e) {
            return SDR_INARGERR;
        }
    }

    /**
     * No private key access right is asked for, whereas SDF_InternalSign_ECC on a GM/T 0018 device
     * refuses the index until SDF_GetPrivateKeyAccessRight has succeeded for it.
     */
    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) {
        if (keyIndex <= 0) {
            return SDR_KEYNOTEXIST;
        }
        return eccSign(eccD(eccInternalKeyPair(keyIndex, 2)), hashInput, hashLength, signOutput);
    }

    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength, byte[] signOutput) {
        try {
            return eccSign(eccPrivateKey(privateKeyData), hashInput, hashLength, signOutput);
        } catch (IllegalArgumentException e) {
            return SDR_INARGERR;
        }
    }

    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) {
        if (keyIndex <= 0) {
            return SDR_KEYNOTEXIST;
        }
        return eccVerify(eccQ(eccInternalKeyPair(keyIndex, 2)), hashInput, hashLength, signature);
    }

    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength, byte[] signature) {
        try {
            return eccVerify(eccPublicKey(publicKeyData), hashInput, hashLength, signature);
        } catch (IllegalArgumentException e) {
            return SDR_INARGERR;
        }
    }

    public int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) {
        if (keyIndex <= 0) {
            return SDR_KEYNOTEXIST;
        }
        return eccEncrypt(eccQ(eccInternalKeyPair(keyIndex, algID == ECC_SGD_SM2_2 ? 2 : 1)), dataInput, dataLength, dataOutput);
    }

    public int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) {
        try {
            return eccEncrypt(eccPublicKey(publicKeyData), dataInput, dataLength, dataOutput);
        } catch (IllegalArgumentException e) {
            return SDR_INARGERR;
        }
    }

    public int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) {
        if (keyIndex <= 0) {
            return SDR_KEYNOTEXIST;
        }
        return eccDecrypt(eccD(eccInternalKeyPair(keyIndex, algID == ECC_SGD_SM2_2 ? 2 : 1)), dataInput, dataOutput, dataOutputLength);
    }

    public int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) {
        try {
            return eccDecrypt(eccPrivateKey(privateKeyData), dataInput, dataOutput, dataOutputLength);
        } catch (IllegalArgumentException e) {
            return SDR_INARGERR;
        }
    }

    private static AsymmetricCipherKeyPair eccGenerateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(ECC_SM2_DOMAIN, ECC_RANDOM));
        return generator.generateKeyPair();
    }

    private static AsymmetricCipherKeyPair eccKeyPair(String name) {
        return ECC_KEY_PAIRS.computeIfAbsent(name, k -> eccGenerateKeyPair());
    }

    private static AsymmetricCipherKeyPair eccInternalKeyPair(int keyIndex, int keyUsage) {
        return eccKeyPair(keyIndex + "/" + keyUsage);
    }

    private static ECPoint eccQ(AsymmetricCipherKeyPair keyPair) {
        return ((ECPublicKeyParameters) keyPair.getPublic()).getQ();
    }

    private static BigInteger eccD(AsymmetricCipherKeyPair keyPair) {
        return ((ECPrivateKeyParameters) keyPair.getPrivate()).getD();
    }

    /** X(32)|Y(32) at offset, validated on the curve (IllegalArgumentException otherwise) */
    private static ECPoint eccPoint(byte[] data, int offset) {
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, offset, offset + 32));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, offset + 32, offset + 64));
        return ECC_SM2_DOMAIN.validatePublicPoint(ECC_SM2_DOMAIN.getCurve().createPoint(x, y));
    }

    private static ECPoint eccPublicKey(byte[] publicKeyData) {
        if (publicKeyData == null || publicKeyData.length < ECC_PUBLIC_LENGTH) {
            throw new IllegalArgumentException("ECCrefPublicKey");
        }
        return eccPoint(publicKeyData, 4);
    }

    /** the bits field (256) is not read */
    private static BigInteger eccPrivateKey(byte[] privateKeyData) {
        if (privateKeyData == null || privateKeyData.length < ECC_PRIVATE_LENGTH) {
            throw new IllegalArgumentException("ECCrefPrivateKey");
        }
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(privateKeyData, 4, 36));
        if (d.signum() <= 0 || d.compareTo(ECC_SM2_DOMAIN.getN()) >= 0) {
            throw new IllegalArgumentException("ECCrefPrivateKey D");
        }
        return d;
    }

    private static void eccWriteNumber(int bits, BigInteger value, byte[] out, int offset) {
        out[offset] = 0;
        out[offset + 1] = 0;
        out[offset + 2] = (byte) (bits >> 8);
        out[offset + 3] = (byte) bits;
        BigIntegers.asUnsignedByteArray(value, out, offset + 4, 32);
    }

    private static void eccWritePublicKey(ECPoint q, byte[] out) {
        ECPoint point = q.normalize();
        eccWriteNumber(256, point.getAffineXCoord().toBigInteger(), out, 0);
        BigIntegers.asUnsignedByteArray(point.getAffineYCoord().toBigInteger(), out, 36, 32);
    }

    /** SM2 signature over a given 32-byte e, r|s, by the software BCSoftSM2 */
    private static int eccSign(BigInteger d, byte[] hashInput, int hashLength, byte[] signOutput) {
        if (hashInput == null || hashLength != 32 || hashInput.length < hashLength || signOutput == null || signOutput.length < ECC_SIGN_LENGTH) {
            return SDR_INARGERR;
        }
        try {
            System.arraycopy(BCSoftSM2.sign(Arrays.copyOf(hashInput, hashLength), d, false), 0, signOutput, 0, ECC_SIGN_LENGTH);
            return SDR_OK;
        } catch (PKIException e) {
            return SDR_INARGERR;
        }
    }

    private static int eccVerify(ECPoint q, byte[] hashInput, int hashLength, byte[] signature) {
        if (hashInput == null || hashLength != 32 || hashInput.length < hashLength || signature == null || signature.length != ECC_SIGN_LENGTH) {
            return SDR_INARGERR;
        }
        try {
            return BCSoftSM2.verify(Arrays.copyOf(hashInput, hashLength), signature, q) ? SDR_OK : SDR_VERIFYERR;
        } catch (PKIException e) {
            return SDR_INARGERR;
        }
    }

    /** BouncyCastle C1C3C2 (04|X|Y|C3|C2) written as ECCCipher X|Y|M|L|C */
    private static int eccEncrypt(ECPoint q, byte[] dataInput, int dataLength, byte[] dataOutput) {
        if (dataInput == null || dataLength <= 0 || dataInput.length < dataLength || dataOutput == null || dataOutput.length < ECC_CIPHER_HEADER + dataLength) {
            return SDR_INARGERR;
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(
                new ECPublicKeyParameters(q, ECC_SM2_DOMAIN), ECC_RANDOM));
        byte[] cipher;
        try {
            cipher = engine.processBlock(dataInput, 0, dataLength);
        } catch (InvalidCipherTextException e) {
            return SDR_UNKNOWERR;
        }
        System.arraycopy(cipher, 1, dataOutput, 0, 96);
        Pack.intToBigEndian(dataLength, dataOutput, 96);
        System.arraycopy(cipher, 97, dataOutput, ECC_CIPHER_HEADER, dataLength);
        return SDR_OK;
    }

    private static int eccDecrypt(BigInteger d, byte[] dataInput, byte[] dataOutput, int[] dataOutputLength) {
        if (dataOutput == null || dataOutputLength == null || dataOutputLength.length == 0) {
            return SDR_INARGERR;
        }
        byte[] plain;
        try {
            plain = eccDecrypt(d, dataInput);
        } catch (IllegalArgumentException | InvalidCipherTextException e) {
            return SDR_INARGERR;
        }
        if (dataOutput.length < plain.length) {
            return SDR_INARGERR;
        }
        System.arraycopy(plain, 0, dataOutput, 0, plain.length);
        dataOutputLength[0] = plain.length;
        return SDR_OK;
    }

    /** ECCCipher X|Y|M|L|C read back as 04|X|Y|C3|C2 for BouncyCastle */
    private static byte[] eccDecrypt(BigInteger d, byte[] cipherData) throws InvalidCipherTextException {
        if (cipherData == null || cipherData.length <= ECC_CIPHER_HEADER) {
            throw new IllegalArgumentException("ECCCipher");
        }
        int length = Pack.bigEndianToInt(cipherData, 96);
        if (length <= 0 || length > cipherData.length - ECC_CIPHER_HEADER) {
            throw new IllegalArgumentException("ECCCipher L");
        }
        byte[] cipher = new byte[1 + 96 + length];
        cipher[0] = 0x04;
        System.arraycopy(cipherData, 0, cipher, 1, 96);
        System.arraycopy(cipherData, ECC_CIPHER_HEADER, cipher, 97, length);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, ECC_SM2_DOMAIN));
        return engine.processBlock(cipher, 0, cipher.length);
    }
}
