/*
 * Makes key pairs and X.509 certificates with Bouncy Castle for the S/MIME tests, and turns MIME
 * messages into bytes and back. A shared 2048-bit RSA key pair and its self-signed certificate are
 * built once at class load. certificate() chains further certificates under them, taking each
 * serial number from a static counter that it increments. readBack parses exactly the bytes that
 * written produces.
 */
package iaik.security.smime;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates and a mail round trip for the tests. */
final class TestCerts {

  static final KeyPair RSA = keyPair("RSA", 2048);
  /**
   * This runs before the initializer of serial below, so it reads serial at its default 0 and gets
   * serial number 0. The next line then sets the counter to 1, so serials stay distinct.
   */
  static final X509Certificate RSA_CERT = certificate("Alice", RSA.getPublic(), null, RSA.getPrivate(), 0, null);

  private static long serial = 1;

  static KeyPair keyPair(String algorithm, int size) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
      generator.initialize(size);
      return generator.generateKeyPair();
    } catch (Exception e) {
      // Checked failures, such as an unknown algorithm, become unchecked so the static fields
      // above can call this.
      throw new IllegalStateException(e);
    }
  }

  /** A certificate for the key, issued by the issuer (self-signed when it is null), with key usage bits and purpose if given. */
  static X509Certificate certificate(String name, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
                                     int keyUsage, KeyPurposeId purpose) {
    try {
      X500Name subject = new X500Name("CN=" + name);
      long now = System.currentTimeMillis();
      // The issuer name is the subject itself when issuer is null. Validity runs from one hour
      // (3600000 ms) before now to one day (86400000 ms) after.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
          issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
          BigInteger.valueOf(serial++), new Date(now - 3600000L), new Date(now + 86400000L), subject, key);
      // A keyUsage of 0 adds no extension; any other value is added as a critical key usage.
      if (keyUsage != 0)
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
      if (purpose != null)
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
      // JCA signature names use ECDSA, not EC: an EC issuer key gives SHA256withECDSA, and an RSA
      // one gives SHA256withRSA.
      String algorithm = issuerKey.getAlgorithm().equals("EC") ? "ECDSA" : issuerKey.getAlgorithm();
      return new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256with" + algorithm)
          .build(issuerKey)).getEncoded());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Writes the message and reads it back, as the receiver does. */
  static MimeMessage readBack(MimeMessage msg) throws Exception {
    return new MimeMessage(null, new ByteArrayInputStream(written(msg)));
  }

  static byte[] written(MimeMessage msg) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    msg.writeTo(os);
    return os.toByteArray();
  }
}
