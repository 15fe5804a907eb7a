/*
 * Generates a fresh key pair on the sm2p256v1 curve with Bouncy Castle's SM2 generator and wraps
 * the result in the SADK key classes as a JCA KeyPair. Each call builds its own generator and
 * SecureRandom, so calls share no state.
 */
package cfca.sadk.org.bouncycastle.crypto.generators;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * SM2密钥对产生器(sm2p256v1)
 */
public final class SM2KeyPairGenerator {

    private SM2KeyPairGenerator() {
    }

    public static KeyPair SM2GenerateKeyPair() {
        org.bouncycastle.crypto.generators.SM2KeyPairGenerator generator = new org.bouncycastle.crypto.generators.SM2KeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(GMTPublicKey.SM2_DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) keyPair.getPublic();
        ECPrivateKeyParameters pri = (ECPrivateKeyParameters) keyPair.getPrivate();
        // The public point is passed uncompressed (0x04||X||Y, 65 bytes), and the private key
        // object is given both the private and the public parameters.
        return new KeyPair(new SM2PublicKey(pub.getQ().getEncoded(false)), new SM2PrivateKey(pri, pub));
    }
}
