/*
 * STAND-IN for the Java side of the SDK's native (OpenSSL EVP based) crypto library: there is no native
 * library behind it. It keeps the calling convention of cfca.sadk.lib.crypto.jni.JNISymAlg (OpenSSL nids,
 * init / process / final into caller-supplied buffers, returning the byte counts) and does the work in
 * software with BouncyCastle: nid 5 RC4, 33 DESede/ECB, 44 DESede/CBC, 923 SM4/CBC, block modes with
 * PKCS#7 padding. Block output is held back as BouncyCastle's PaddedBufferedBlockCipher does; the totals
 * are the same as OpenSSL's EVP_*Update / EVP_*Final.
 */
package cfca.sadk.lib.crypto.jni;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class JNISymAlg {

    private RC4Engine streamCipher;
    private PaddedBufferedBlockCipher blockCipher;
    private boolean forEncryption;

    public JNISymAlg() {
    }

    public void encryptInit(int nid, byte[] key, byte[] iv) throws PKIException {
        init(true, nid, key, iv);
    }

    public void decryptInit(int nid, byte[] key, byte[] iv) throws PKIException {
        init(false, nid, key, iv);
    }

    public int encryptProcess(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws PKIException {
        return process(true, in, inOff, inLen, out, outOff);
    }

    public int decryptProcess(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws PKIException {
        return process(false, in, inOff, inLen, out, outOff);
    }

    public int encryptFinal(byte[] out, int outOff) throws PKIException {
        return doFinal(true, out, outOff);
    }

    public int decryptFinal(byte[] out, int outOff) throws PKIException {
        return doFinal(false, out, outOff);
    }

    private void init(boolean forEncryption, int nid, byte[] key, byte[] iv) throws PKIException {
        streamCipher = null;
        blockCipher = null;
        try {
            CipherParameters params = new KeyParameter(key);
            BlockCipher engine;
            switch (nid) {
                case 5:
                    streamCipher = new RC4Engine();
                    streamCipher.init(forEncryption, params);
                    this.forEncryption = forEncryption;
                    return;
                case 33:
                    engine = new DESedeEngine();
                    break;
                case 44:
                    engine = CBCBlockCipher.newInstance(new DESedeEngine());
                    params = new ParametersWithIV(params, iv);
                    break;
                case 923:
                    engine = CBCBlockCipher.newInstance(new SM4Engine());
                    params = new ParametersWithIV(params, iv);
                    break;
                default:
                    throw new PKIException("JNISymAlg not supported nid=" + nid);
            }
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
            cipher.init(forEncryption, params);
            blockCipher = cipher;
            this.forEncryption = forEncryption;
        } catch (PKIException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PKIException("JNISymAlg init failed: nid=" + nid, e);
        }
    }

    private void checkState(boolean forEncryption) throws PKIException {
        if ((streamCipher == null && blockCipher == null) || this.forEncryption != forEncryption) {
            throw new PKIException("JNISymAlg not initialised for " + (forEncryption ? "encryption" : "decryption"));
        }
    }

    private int process(boolean forEncryption, byte[] in, int inOff, int inLen, byte[] out, int outOff) throws PKIException {
        checkState(forEncryption);
        try {
            if (streamCipher != null) {
                return streamCipher.processBytes(in, inOff, inLen, out, outOff);
            }
            // Unlike OpenSSL's EVP_EncryptUpdate, which emits every complete block,
            // PaddedBufferedBlockCipher keeps the last full block buffered. Encrypting exactly 16
            // bytes with SM4/CBC returns 0 here and 32 from encryptFinal, whereas EVP gives 16 and
            // then 16.
            return blockCipher.processBytes(in, inOff, inLen, out, outOff);
        } catch (RuntimeException e) {
            throw new PKIException("JNISymAlg process failed", e);
        }
    }

    private int doFinal(boolean forEncryption, byte[] out, int outOff) throws PKIException {
        checkState(forEncryption);
        if (streamCipher != null) {
            return 0;
        }
        try {
            return blockCipher.doFinal(out, outOff);
        } catch (Exception e) {
            throw new PKIException("JNISymAlg final failed", e);
        }
    }
}
