// The library's start: SM2 keys, signature and encryption, SM3 and SM4 through the cgb toolkit.
// Run from the project root as the README says.

import cfca.sadk.cgb.toolkit.SM2Toolkit;
import cfca.sadk.cgb.toolkit.SM3Toolkit;
import cfca.sadk.cgb.toolkit.SM4Toolkit;

import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

public class Example {

    public static void main(String[] args) throws Exception {
        byte[] message = "Security: SM2, SM3 and SM4".getBytes(StandardCharsets.UTF_8);

        SM2Toolkit sm2 = new SM2Toolkit();
        // One generated key pair serves every SM2 call here: the private key signs and decrypts,
        // and the public key verifies and encrypts.
        KeyPair keyPair = sm2.SM2GenerateKeyPair();
        byte[] signature = sm2.SM2Sign(keyPair.getPrivate(), message);
        System.out.println("SM2 signature: " + Hex.toHexString(signature));
        System.out.println("SM2 verify:    " + sm2.SM2Verify(keyPair.getPublic(), message, signature));
        // The SM2 ciphertext is 96 bytes longer than the message, which is the length the toolkit
        // test checks.
        byte[] sm2Cipher = sm2.SM2EncryptData(keyPair.getPublic(), message);
        System.out.println("SM2 cipher:    " + Hex.toHexString(sm2Cipher));
        // The decrypted bytes are turned back into text with the same UTF-8 charset used to encode
        // the message, so the original string prints.
        System.out.println("SM2 decrypted: " + new String(sm2.SM2DecryptData(keyPair.getPrivate(), sm2Cipher), StandardCharsets.UTF_8));

        // SM3 takes no key and is called statically; its 32-byte digest prints as 64 hex
        // characters.
        System.out.println("SM3 hash:      " + Hex.toHexString(SM3Toolkit.SM3HashData(message)));

        SM4Toolkit sm4 = new SM4Toolkit();
        // The key and IV are set once on this instance, which then serves both the encryption and
        // the decryption below.
        sm4.SM4Init(Hex.decode("0123456789abcdeffedcba9876543210"), Hex.decode("00112233445566778899aabbccddeeff"));
        byte[] sm4Cipher = sm4.SM4EncryptData(message);
        System.out.println("SM4 cipher:    " + Hex.toHexString(sm4Cipher));
        System.out.println("SM4 decrypted: " + new String(sm4.SM4DecryptData(sm4Cipher), StandardCharsets.UTF_8));
    }
}
