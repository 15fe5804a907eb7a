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

    // ---- ECC/SM2 and device info (CryptoLinkImp, issue 6) ----
}
