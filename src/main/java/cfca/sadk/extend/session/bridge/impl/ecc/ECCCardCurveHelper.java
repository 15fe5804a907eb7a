/*
 * Converts between BouncyCastle domain parameters and the JCE-style ECParameterSpec, builds the
 * spec from key parameters, and reports the bit length of a curve's order N. The overloads taking
 * public or private key parameters pass the key's domain parameters on, so a key without them
 * fails at the domain-parameter null check. The curve-ID lookups return -1 for null input and 0
 * otherwise, and the curve-ID-to-spec lookup returns null for any ID.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * ECC曲线参数工具类
 *
 */
public final class ECCCardCurveHelper {
    private ECCCardCurveHelper() {}

    /** 域参数 -> 基点的阶的位长 */
    final static int bitLength(final ECDomainParameters ecParams) {
        // Uses the bit length of N, e.g. 256 for a curve whose order is a 256-bit number; null
        // parameters or a null N raise IllegalArgumentException rather than CryptoException.
        if (ecParams == null) {
            throw new IllegalArgumentException("bitLength build: domain-params is null");
        }
        if (ecParams.getN() == null) {
            throw new IllegalArgumentException("bitLength build: domain-params#N is null");
        }
        return ecParams.getN().bitLength();
    }


    /** 域参数说明书 -> 基点的阶的位长 */
    final static int bitLength(final ECParameterSpec ecParamSpec) {
        // Same rule as the overload above, applied to the JCE-style spec.
        if (ecParamSpec == null) {
            throw new IllegalArgumentException("bitLength build: ECParameterSpec is null");
        }
        if (ecParamSpec.getN() == null) {
            throw new IllegalArgumentException("bitLength build: ECParameterSpec#N is null");
        }
        return ecParamSpec.getN().bitLength();
    }

    /** 曲线ID -> 域参数说明书 */
    final static ECParameterSpec buildECParameterSpec(final int curveId) throws CryptoException {
        // 暂未实现，返回null
        return null;
    }

    /** 公钥参数 -> 域参数说明书 */
    final static ECParameterSpec buildECParameterSpec(final ECPublicKeyParameters ecPubKeyParams) {
        if (ecPubKeyParams == null) {
            throw new IllegalArgumentException("buildECParameterSpec build: ecPubKeyParams is null");
        }
        // getParameters returns the key's domain parameters, so this call resolves to the
        // ECDomainParameters overload and its null check.
        return buildECParameterSpec(ecPubKeyParams.getParameters());
    }

    /** 私钥参数 -> 域参数说明书 */
    final static ECParameterSpec buildECParameterSpec(final ECPrivateKeyParameters ecPriKeyParams) {
        if (ecPriKeyParams == null) {
            throw new IllegalArgumentException("buildECParameterSpec build: ecPriKeyParams is null");
        }
        return buildECParameterSpec(ecPriKeyParams.getParameters());
    }

    /** 域参数 -> 域参数说明书 */
    final static ECParameterSpec buildECParameterSpec(final ECDomainParameters ecParams) {
        if (ecParams == null) {
            throw new IllegalArgumentException("buildECParameterSpec build: domain-params is null");
        }
        // Curve, generator, order, cofactor and seed are passed across as they are, a null seed
        // included.
        return new ECParameterSpec(ecParams.getCurve(), ecParams.getG(), ecParams.getN(), ecParams.getH(), ecParams.getSeed());
    }

    /** 域参数说明书 -> 域参数 */
    final static ECDomainParameters buildECDomainParameters(final ECParameterSpec ecParamSpec) {
        if (ecParamSpec == null) {
            throw new IllegalArgumentException("buildECDomainParameters build: ecParamSpec is null");
        }
        // Mirror of the conversion above, so converting back and forth keeps all five values.
        return new ECDomainParameters(ecParamSpec.getCurve(), ecParamSpec.getG(), ecParamSpec.getN(), ecParamSpec.getH(), ecParamSpec.getSeed());
    }

    /** 密钥 -> 曲线ID */
    final static int getCurveId(final ECKey cardKey) throws CryptoException {
        // Null gives -1, and any other key gives 0 whatever its curve.
        return cardKey == null ? -1 : 0;
    }

    /** 曲线Oid -> 曲线ID */
    final static int getCurveId(final String curveOid) throws CryptoException {
        // Same pattern: -1 for a null OID, 0 for every other OID.
        return curveOid == null ? -1 : 0;
    }

    /** 域参数 -> 曲线ID */
    final static int getCurveId(final ECDomainParameters ecParams) throws CryptoException {
        return ecParams == null ? -1 : 0;
    }

    /** 域参数说明书 -> 曲线ID */
    final static int getCurveId(final ECParameterSpec ecParamSpec) throws CryptoException {
        return ecParamSpec == null ? -1 : 0;
    }
}
