// Stand-in for the PKCS#7 library's IssuerAndSerialNumber: names a certificate by its issuer and serial number.
package iaik.pkcs.pkcs7;

import iaik.x509.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {

  final org.bouncycastle.asn1.cms.IssuerAndSerialNumber value;

  public IssuerAndSerialNumber(X509Certificate certificate) {
    value = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
        X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()), certificate.getSerialNumber());
  }
}
