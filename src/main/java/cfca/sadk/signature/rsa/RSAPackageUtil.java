/*
 * Produces a raw RSA signature in software: a caller-built DigestInfo is padded with PKCS#1 v1.5
 * type 1 and then the private exponent is applied.
 */
package cfca.sadk.signature.rsa;

import cfca.sadk.algorithm.common.PKIException;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * RSA签名工具(软实现)
 */
public final class RSAPackageUtil {

    private RSAPackageUtil() {
    }

    /**
     * RSA私钥运算: 对DigestInfo做PKCS#1 v1.5类型1填充后私钥加密, 即RSA签名值
     *
     * @param digestInfo DER编码的DigestInfo(摘要算法标识+摘要值)
     * @param privateKey RSA私钥
     * @return 签名值(模长字节数)
     * @throws PKIException 私钥或数据无效
     */
    public static byte[] encrypt(byte[] digestInfo, PrivateKey privateKey) throws PKIException {
        if (!(privateKey instanceof RSAPrivateKey)) {
            throw new PKIException("RSAPackageUtil encrypt failure: not support key: "
                    + (privateKey == null ? null : privateKey.getClass()));
        }
        if (digestInfo == null) {
            throw new PKIException("RSAPackageUtil encrypt failure: missing digestInfo");
        }
        RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
        try {
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
            // Only the modulus and the private exponent are used, so any CRT values on the key are
            // ignored. The output length equals the modulus length, for example 256 bytes for a
            // 2048-bit key. Input longer than the modulus length minus 11 bytes makes processBlock
            // throw.
            cipher.init(true, new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent()));
            return cipher.processBlock(digestInfo, 0, digestInfo.length);
        } catch (Exception e) {
            // Any engine failure, including oversized input, is wrapped in PKIException.
            throw new PKIException("RSAPackageUtil encrypt failure", e);
        }
    }
}
