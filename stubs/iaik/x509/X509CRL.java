// Stand-in for the X.509 library's X509CRL: a certificate revocation list made from its DER encoding.
package iaik.x509;

import java.security.cert.CRLException;

import org.bouncycastle.asn1.x509.CertificateList;

public class X509CRL {

  private final byte[] encoded;

  public X509CRL(byte[] encoded) throws CRLException {
    try {
      this.encoded = CertificateList.getInstance(encoded).getEncoded();
    } catch (Exception e) {
      throw new CRLException(e.toString());
    }
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }
}
