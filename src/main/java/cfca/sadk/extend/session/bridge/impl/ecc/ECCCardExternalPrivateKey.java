/*
 * Wraps a Bouncy Castle EC private key as a software-held card key, tagging it with a curve id and
 * a bit length from ECCCardCurveHelper and deriving the matching public key as d·G at
 * construction. That derived ECCCardPublicKey backs every coordinate getter and the cached dump
 * string used in log messages. The key lives outside any device, so key index and usage are 0,
 * isInternalKey is false and keyData refuses to export the scalar.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.util.Args;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

import java.math.BigInteger;

public final class ECCCardExternalPrivateKey extends BCECPrivateKey implements ECCCardKey {

    private static final long serialVersionUID = 6668848308980508543L;

    /**
     * Either given by the caller or looked up from the curve parameters, depending on the
     * constructor.
     */
    private final int curveId;

    private final int bitLength;

    /**
     * Built on the first dumpPublicKey call and reused; not synchronised, so concurrent first
     * calls may each build the same string.
     */
    private String pubKeyInfo;

    /**
     * Computed from the private scalar in every constructor, so it always corresponds to d.
     */
    private final ECCCardPublicKey eccPublicKey;

    /**
     * Takes curveId as given, without comparing it to the key's actual curve.
     */
    public ECCCardExternalPrivateKey(BCECPrivateKey key, int curveId) {
        super("EC", Args.notNull(key, "ECPrivateKey"));
        this.curveId = curveId;
        this.bitLength = ECCCardCurveHelper.bitLength(getParameters());
        this.eccPublicKey = buildPublicKey(getD(), getDomainParameters(), curveId);
    }

    /**
     * Used by ECCCardKeyHelper to wrap plain Bouncy Castle keys; the curve id comes from the key's
     * own parameters, and that lookup is where CryptoException can arise.
     */
    public ECCCardExternalPrivateKey(BCECPrivateKey key) throws CryptoException {
        super("EC", Args.notNull(key, "ECPrivateKey"));
        this.curveId = ECCCardCurveHelper.getCurveId(getParameters());
        this.bitLength = ECCCardCurveHelper.bitLength(getParameters());
        this.eccPublicKey = buildPublicKey(getD(), getDomainParameters(), curveId);
    }

    /**
     * Builds from low-level parameters: no public key is handed to the superclass and the JCA
     * curve spec is rebuilt from the domain, while the public point is derived below.
     */
    public ECCCardExternalPrivateKey(ECPrivateKeyParameters ecParams, int curveId) {
        super("EC", ecParams, null, ECCCardCurveHelper.buildECParameterSpec(ecParams), BouncyCastleProvider.CONFIGURATION);
        this.curveId = curveId;
        this.bitLength = ECCCardCurveHelper.bitLength(ecParams.getParameters());
        this.eccPublicKey = buildPublicKey(getD(), ecParams.getParameters(), curveId);
    }

    @Override
    public final boolean isInternalKey() {
        return false;
    }

    @Override
    public final int getKeyIndex() {
        return 0;
    }

    @Override
    public int getKeyUsage() {
        return 0;
    }

    @Override
    public final int modulusBitsLength() {
        return this.bitLength;
    }

    @Override
    public final int modulusByteLength() {
        // Shift by 3 divides by 8 and rounds down, so 256 bits gives 32 bytes.
        return this.bitLength >> 3;
    }

    @Override
    public byte[] keyData() throws CryptoException {
        throw new CryptoException("do not support");
    }

    /**
     * Converts the JCA curve spec back into Bouncy Castle domain parameters for point arithmetic.
     */
    private final ECDomainParameters getDomainParameters() {
        return ECCCardCurveHelper.buildECDomainParameters(getParameters());
    }

    /**
     * A fixed-point comb multiplier computes Q = d·G using a precomputed table for G; normalize
     * brings Q to affine form so its X and Y can be read directly.
     */
    private final ECCCardPublicKey buildPublicKey(BigInteger d, ECDomainParameters params, int curveId) {

        final FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();

        final ECPoint Q = multiplier.multiply(params.getG(), d).normalize();

        return new ECCCardPublicKey(new ECPublicKeyParameters(Q, params), curveId);
    }

    public final ECCCardPublicKey getECCPublicKey() {
        return eccPublicKey;
    }

    /**
     * Formats X, Y and H through ECCCardKeyHelper once and returns the cached string afterwards.
     */
    public final String dumpPublicKey() {
        if (pubKeyInfo == null) {
            final ECCCardPublicKey pubKey = getECCPublicKey();
            if (pubKey != null) {
                pubKeyInfo = ECCCardKeyHelper.dumpPublicKey(pubKey.getPubX(), pubKey.getPubY(), pubKey.getPubH());
            }
        }
        return pubKeyInfo;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("ECCCardExternalPrivateKey [bitLength=").append(bitLength);
        builder.append(",curveId=").append(curveId);
        builder.append(",isInternalKey=").append(isInternalKey());
        builder.append(",pubX=").append(DataHelper.toHexString(getPubX()));
        builder.append(",pubY=").append(DataHelper.toHexString(getPubY()));
        builder.append(",pubH=").append(DataHelper.toHexString(getPubH()));
        builder.append(",md5D=").append(NumberHelper.md5(getSecD()));
        builder.append("]");
        return builder.toString();
    }

    /**
     * Each coordinate getter reads from the derived public key and returns null only if none is
     * held.
     */
    public byte[] getPubX() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubX = null;
        if (pubKey != null) {
            pubX = pubKey.getPubX();
        }
        return pubX;
    }

    public byte[] getPubY() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubY = null;
        if (pubKey != null) {
            pubY = pubKey.getPubY();
        }
        return pubY;
    }

    public byte[] getSecD() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubY = null;
        if (pubKey != null) {
            pubY = pubKey.getPubY();
        }
        return pubY;
    }

    public byte[] getPubH() {
        ECCCardPublicKey pubKey = getECCPublicKey();
        byte[] pubH = null;
        if (pubKey != null) {
            pubH = pubKey.getPubH();
        }
        return pubH;
    }

}
