// Stand-in for the toolkit's CertVerifier: validates a certificate against the trusted certificates it is given.
package com.entrust.toolkit.x509;

import com.entrust.toolkit.exceptions.CertificationException;

import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;

public class CertVerifier {

  private final X509Certificate[] trusted;

  public CertVerifier(X509Certificate[] trusted) {
    this.trusted = trusted;
  }

  /** Passes a valid certificate that is trusted itself or whose issuer is trusted and signed it. */
  public void validate(X509Certificate certificate) throws CertificationException {
    try {
      certificate.checkValidity();
    } catch (GeneralSecurityException e) {
      throw new CertificationException("Certificate not valid: " + e.getMessage());
    }
    for (X509Certificate issuer : trusted) {
      if (issuer.equals(certificate))
        return;
      if (issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
        try {
          certificate.verify(issuer.getPublicKey());
          return;
        } catch (GeneralSecurityException e) {
          // signed by another key of that name
        }
      }
    }
    throw new CertificationException("Certificate not trusted: " + certificate.getSubjectX500Principal());
  }
}
