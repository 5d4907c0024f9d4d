// Stand-in for the PKCS#7 library's SignedDataStream: PKCS #7 / CMS signed data, encoded and verified through Bouncy Castle.
package iaik.pkcs.pkcs7;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.x509.CertVerifier;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SignedDataStream {

  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected int mode = IMPLICIT;
  protected int block_size = -1;
  protected Vector signer_infos = new Vector();

  // the content not yet read, and what getInputStream has handed on of it
  private InputStream content;
  private ByteArrayOutputStream contentRead;
  private byte[] data;
  private byte[] messageDigest;
  private X509Certificate[] certificates;
  private X509CRL[] crls;
  // the signed data last parsed or encoded
  private SignedData signedData;

  public SignedDataStream() {
  }

  public SignedDataStream(InputStream is, int mode) {
    this.content = is;
    this.mode = mode;
  }

  /** Creates a signed data object to verify content that comes apart from the signature. */
  public SignedDataStream(InputStream is, AlgorithmID[] digestAlgorithms) {
    // The digest algorithms are ignored in this stub, unlike the IAIK class, which digests the
    // content with them as it is read. Here verify digests the kept content with the algorithm
    // that each signer info names.
    this(is, EXPLICIT);
  }

  public void setInputStream(InputStream is) {
    content = is;
  }

  /** Returns the content; what is read through it is kept for verification. */
  public InputStream getInputStream() {
    if (content == null)
      return new ByteArrayInputStream(data == null ? new byte[0] : data);
    ByteArrayOutputStream read = contentRead = new ByteArrayOutputStream();
    InputStream is = content;
    content = null;
    return new FilterInputStream(is) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
          read.write(b);
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
          read.write(b, off, n);
        return n;
      }
    };
  }

  private byte[] content() throws IOException {
    if (content != null) {
      data = content.readAllBytes();
      content = null;
    }
    if (contentRead != null) {
      data = contentRead.toByteArray();
      contentRead = null;
    }
    return data;
  }

  public void decode(DerInputStream is) throws IOException {
    try {
      signedData = SignedData.getInstance(new ASN1InputStream(is).readObject());
      ASN1Encodable eContent = signedData.getEncapContentInfo().getContent();
      if (eContent != null) {
        mode = IMPLICIT;
        data = ASN1OctetString.getInstance(eContent).getOctets();
      }
      signer_infos.clear();
      for (ASN1Encodable signerInfo : signedData.getSignerInfos())
        signer_infos.addElement(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(signerInfo)));
      ASN1Set set = signedData.getCertificates();
      certificates = (set == null) ? null : new X509Certificate[set.size()];
      for (int i = 0; certificates != null && i < set.size(); i++)
        certificates[i] = new X509Certificate(set.getObjectAt(i).toASN1Primitive().getEncoded());
      set = signedData.getCRLs();
      crls = (set == null) ? null : new X509CRL[set.size()];
      for (int i = 0; crls != null && i < set.size(); i++)
        crls[i] = new X509CRL(set.getObjectAt(i).toASN1Primitive().getEncoded());
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new PKCSParsingException(e.toString());
    }
  }

  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public void setCRLs(X509CRL[] crls) {
    this.crls = crls;
  }

  public X509CRL[] getCRLs() {
    return crls;
  }

  public void addSignerInfo(SignerInfo signerInfo) {
    signer_infos.addElement(signerInfo);
  }

  public SignerInfo[] getSignerInfos() {
    return (SignerInfo[]) signer_infos.toArray(new SignerInfo[0]);
  }

  /** Sets the digest to sign where the content itself is not given (explicit mode). */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
    // The digestAlgorithm argument is ignored in this stub, which keeps one digest for all
    // signers; the IAIK class records the digest for the given algorithm.
    messageDigest = digest;
  }

  /** Signs the content for every signer and returns the SignedData. */
  public ASN1Object toASN1Object(int blockSize) throws PKCSException {
    try {
      byte[] data = content();
      Set<ASN1Encodable> digestAlgorithms = new LinkedHashSet<>();
      ASN1EncodableVector signerInfos = new ASN1EncodableVector();
      for (Object o : signer_infos) {
        SignerInfo signerInfo = (SignerInfo) o;
        signerInfo.sign(data, messageDigest);
        digestAlgorithms.add(signerInfo.info.getDigestAlgorithm());
        signerInfos.add(signerInfo.info);
      }
      ASN1EncodableVector certs = new ASN1EncodableVector();
      for (int i = 0; certificates != null && i < certificates.length; i++)
        certs.add(ASN1Primitive.fromByteArray(certificates[i].getEncoded()));
      ASN1EncodableVector revocations = new ASN1EncodableVector();
      for (int i = 0; crls != null && i < crls.length; i++)
        revocations.add(ASN1Primitive.fromByteArray(crls[i].getEncoded()));
      signedData = new SignedData(new DERSet(digestAlgorithms.toArray(new ASN1Encodable[0])),
          new ContentInfo(CMSObjectIdentifiers.data, (mode == IMPLICIT && data != null) ? new DEROctetString(data) : null),
          (certificates == null) ? null : new DERSet(certs), (crls == null) ? null : new DERSet(revocations),
          new DERSet(signerInfos));
      return new ASN1Object(signedData);
    } catch (Exception e) {
      throw new PKCSException(e.toString());
    }
  }

  /** Verifies the signature of the signer at the given index with the certificate included for it. */
  public X509Certificate verify(int signerIndex) throws SignatureException {
    X509Certificate certificate = certificateOf(signerInfo(signerIndex));
    verify(certificate.getPublicKey(), signerIndex);
    return certificate;
  }

  /** Verifies the message digest and the signature of the signer at the given index. */
  public void verify(PublicKey key, int signerIndex) throws SignatureException {
    signerInfo(signerIndex);
    try {
      CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content()),
          new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
      SignerInformation signer = new ArrayList<>(cms.getSignerInfos().getSigners()).get(signerIndex);
      if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(key)))
        return;
    } catch (Exception e) {
      throw new SignatureException("Signature verification error: " + e);
    }
    throw new SignatureException("Signature verification failed!");
  }

  public X509Certificate verifyAndValidate(int signerIndex, CertVerifier verifier)
      throws SignatureException, CertificationException {
    X509Certificate certificate = verify(signerIndex);
    verifier.validate(certificate);
    return certificate;
  }

  /** Verifies the signature made with the given certificate, validates that certificate and returns its signer info. */
  public SignerInfo verifyAndValidate(X509Certificate certificate, CertVerifier verifier)
      throws SignatureException, CertificationException {
    for (int i = 0; i < signer_infos.size(); i++) {
      if (isSignedBy(signerInfo(i), certificate)) {
        verify(certificate.getPublicKey(), i);
        verifier.validate(certificate);
        return signerInfo(i);
      }
    }
    throw new SignatureException("No signer info for certificate " + certificate.getSubjectX500Principal());
  }

  private SignerInfo signerInfo(int index) throws SignatureException {
    if (index < 0 || index >= signer_infos.size())
      throw new SignatureException("No signer info at index " + index);
    return (SignerInfo) signer_infos.elementAt(index);
  }

  private X509Certificate certificateOf(SignerInfo signerInfo) throws SignatureException {
    for (int i = 0; certificates != null && i < certificates.length; i++) {
      if (isSignedBy(signerInfo, certificates[i]))
        return certificates[i];
    }
    throw new SignatureException("Certificate of the signer not included!");
  }

  private static boolean isSignedBy(SignerInfo signerInfo, X509Certificate certificate) {
    return signerInfo.info != null
        && signerInfo.info.getSID().getId().equals(new IssuerAndSerialNumber(certificate).value);
  }

  public String toString() {
    return "signed data: " + signer_infos.size() + " signer(s), "
        + (certificates == null ? 0 : certificates.length) + " certificate(s)";
  }
}
