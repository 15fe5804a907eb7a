/*
 * Builds the SM2 pieces of a PKCS#7 signed-data structure. getSignerInfo turns a raw 64-byte
 * signature into an SM2SignerInfo, and the digest algorithm it uses always comes from
 * getDigestAlgIdentifier. The content and signed-data type identifiers are fixed SM2 OIDs. The
 * signature-algorithm OID inside the signer info follows the global SM2 sign format setting, which
 * is read at call time.
 */
package cfca.sadk.signature;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.signature.sm2.SM2SignerInfo;
import cfca.sadk.system.global.SM2ContextConfig;

/**
 * PKCS7 SM2签名数据包装util
 *
 */
final class PKCS7SM2PackageUtil extends AbstractPKCS7Package {

  @Override
  public ASN1Object getSignerInfo(byte[] signature, IssuerAndSerialNumber issuerAndSn,
      Mechanism mechanism) throws PKIException {
    // The raw signature must be exactly 64 bytes, which convertFrom64SignBytes splits into the R
    // and S integers placed in the signer info.
    if (signature == null || signature.length != 64) {
      throw new PKIException("PKCS7SignedData@packageSM2SignedData required signature 64-bytes");
    }

    ASN1SM2Signature signData = ASN1SM2Signature.convertFrom64SignBytes(signature);
    ASN1Integer derR = signData.getR();
    ASN1Integer derS = signData.getS();

    // 根据签名格式选择签名算法标识
    ASN1Object signerInfo;
    AlgorithmIdentifier digestEncryptAlgIdentifier = null;

    AlgorithmIdentifier digestAlgIdentifier = getDigestAlgIdentifier(mechanism);

    // Format 3 labels the signature with the SM2_sign OID, while format 2 and every other value
    // use sm2Encryption, so only the algorithm identifier differs between the branches.
    if (SM2ContextConfig.getSignFormat() == 3) {
      digestEncryptAlgIdentifier = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.SM2_sign, DERNull.INSTANCE);

      // signInfoVersion comes from the parent class, and the authenticated and unauthenticated
      // attributes are both left null.
      signerInfo = new SM2SignerInfo(signInfoVersion,
          issuerAndSn, digestAlgIdentifier,
          null, digestEncryptAlgIdentifier, derR,
          derS, null);

    } else if (SM2ContextConfig.getSignFormat() == 2) {

      digestEncryptAlgIdentifier = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);

      signerInfo = new SM2SignerInfo(signInfoVersion,
          issuerAndSn, digestAlgIdentifier,
          null, digestEncryptAlgIdentifier, derR,
          derS, null);
    } else {
      digestEncryptAlgIdentifier = new AlgorithmIdentifier(
          PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);
      signerInfo = new SM2SignerInfo(signInfoVersion,
          issuerAndSn, digestAlgIdentifier,
          null, digestEncryptAlgIdentifier, derR,
          derS, null);
    }
    return signerInfo;
  }

  @Override
  public AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism) throws PKIException {
    // The mechanism is ignored: SM3 with NULL parameters is returned for every call.
    return new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, DERNull.INSTANCE);
  }

  @Override
  public ASN1ObjectIdentifier getContentIdentifier() throws PKIException {
    return PKCSObjectIdentifiers.sm2Data;
  }

  @Override
  public ASN1ObjectIdentifier getSignDataIdentifier() throws PKIException {
    return PKCSObjectIdentifiers.sm2SignedData;
  }

}
