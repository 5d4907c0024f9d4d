// Stand-in for the toolkit's KeyAndCertificateSource: a private key and its certificate.
package com.entrust.toolkit;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

public class KeyAndCertificateSource {

  private final PrivateKey privateKey;
  private final X509Certificate certificate;

  public KeyAndCertificateSource(PrivateKey privateKey, X509Certificate certificate) {
    this.privateKey = privateKey;
    this.certificate = certificate;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }
}
