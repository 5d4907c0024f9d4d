// Stand-in for the PKCS#7 library's SignerInfo: one signer's signature over the signed attributes, made with the JCA.
package iaik.pkcs.pkcs7;

import com.entrust.toolkit.timestamp.TimeStampClient;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.InternalErrorException;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignerInfo {

  private IssuerAndSerialNumber signer;
  private AlgorithmID digestAlgorithm;
  private AlgorithmID signatureAlgorithm;
  private PrivateKey privateKey;
  private Attribute[] attributes = new Attribute[0];
  // the digest the signature was last made over
  private byte[] signedDigest;

  // the encoded signer info, once signed or parsed
  org.bouncycastle.asn1.cms.SignerInfo info;

  public SignerInfo(IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signer, digestAlgorithm, AlgorithmID.rsaEncryption, privateKey);
  }

  public SignerInfo(IssuerAndSerialNumber signer, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
                    PrivateKey privateKey) {
    this.signer = signer;
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
    this.privateKey = privateKey;
  }

  SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) {
    this.info = info;
  }

  public void setAuthenticatedAttributes(Attribute[] attributes) {
    this.attributes = attributes;
  }

  /**
   * Signs the content, or the given message digest where there is no content, unless
   * that digest is signed already or this signer info has no private key.
   */
  void sign(byte[] content, byte[] messageDigest) throws Exception {
    if (privateKey == null)
      return;
    byte[] digest = (content == null) ? messageDigest : digestAlgorithm.getMessageDigestInstance().digest(content);
    if (Arrays.equals(digest, signedDigest))
      return;
    ASN1EncodableVector signed = new ASN1EncodableVector();
    for (Attribute attribute : attributes)
      signed.add(attribute.toEncodable());
    signed.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
    DERSet signedAttributes = new DERSet(signed);
    Signature signature = Signature.getInstance(digestAlgorithm.getName() + "with" + signatureAlgorithm.getName());
    signature.initSign(privateKey);
    signature.update(signedAttributes.getEncoded(ASN1Encoding.DER));
    info = new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signer.value), identifier(digestAlgorithm),
        signedAttributes, identifier(signatureAlgorithm), new DEROctetString(signature.sign()), null);
    signedDigest = digest;
  }

  private static AlgorithmIdentifier identifier(AlgorithmID algorithm) {
    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) algorithm.getAlgorithm().toEncodable();
    return new AlgorithmIdentifier(oid, algorithm.equals(AlgorithmID.rsaEncryption) ? DERNull.INSTANCE : null);
  }

  /**
   * Adds a time-stamp token over the signature value as unsigned attribute, once
   * this signer info is signed or parsed.
   */
  public void requestTimeStamp(TimeStampClient client) {
    if (info == null)
      return;
    try {
      byte[] token = client.requestTimeStampToken(info.getEncryptedDigest().getOctets());
      AttributeTable unsigned = (info.getUnauthenticatedAttributes() == null)
          ? new AttributeTable(new ASN1EncodableVector()) : new AttributeTable(info.getUnauthenticatedAttributes());
      unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ContentInfo.getInstance(token));
      info = new org.bouncycastle.asn1.cms.SignerInfo(info.getSID(), info.getDigestAlgorithm(),
          info.getAuthenticatedAttributes(), info.getDigestEncryptionAlgorithm(), info.getEncryptedDigest(),
          new DERSet(unsigned.toASN1EncodableVector()));
    } catch (Exception e) {
      throw new InternalErrorException(e);
    }
  }
}
