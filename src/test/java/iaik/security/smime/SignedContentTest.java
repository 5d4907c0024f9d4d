/*
 * Tests SignedContent end to end. Opaque and detached signatures, certs-only messages, multiparts,
 * DSA and EC signers and both sets of content type names are each written into a MimeMessage. They
 * are then parsed back through JavaMail and verified, either against the included certificates or
 * against a given public key. It also checks refusals and errors: a plain MimeMultipart or a
 * certificate without signing key usage is refused, and tampered text, a certs-only message and a
 * missing signer all fail verification. The counter reports signing and verification.
 */
package iaik.security.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class SignedContentTest {

  static final X509Certificate[] CERTS = { TestCerts.RSA_CERT };

  /**
   * setHeaders is called after setContent, so the message headers match the content object.
   */
  static MimeMessage signedMessage(SignedContent content) throws Exception {
    MimeMessage msg = new MimeMessage((Session) null);
    msg.setContent(content, content.getContentType());
    content.setHeaders(msg);
    return msg;
  }

  /**
   * The signer's certificate is included, so the parameterless verify can find it.
   */
  static SignedContent signedText(boolean opaque, String text, KeyPair keys, X509Certificate cert) throws Exception {
    SignedContent content = new SignedContent(opaque);
    content.setText(text);
    content.setCertificates(new X509Certificate[] { cert });
    content.setSigner(keys.getPrivate(), cert);
    return content;
  }

  @Test
  public void opaqueSignedContentIsReadBackAndVerified() throws Exception {
    // The two-argument constructor sets the smime type explicitly, and setContent adds HTML with
    // its own MIME type.
    SignedContent typed = new SignedContent(true, SignedContent.SIGNED_DATA);
    typed.setContent("<b>Hello</b>", "text/html");
    typed.setCertificates(CERTS);
    typed.setSigner(TestCerts.RSA.getPrivate(), TestCerts.RSA_CERT);
    // The one-argument form also reads back as SIGNED_DATA, as the loop asserts for both.
    SignedContent untyped = signedText(true, "Hello opaque\n", TestCerts.RSA, TestCerts.RSA_CERT);
    String[] texts = { "<b>Hello</b>", "Hello opaque\n" };
    SignedContent[] contents = { typed, untyped };
    for (int i = 0; i < contents.length; i++) {
      SignedContent received = (SignedContent) TestCerts.readBack(signedMessage(contents[i])).getContent();
      // verify() finds the signer among the included certificates and returns it;
      // verify(PublicKey) checks against the given key instead.
      assertEquals(TestCerts.RSA_CERT, received.verify());
      received.verify(TestCerts.RSA.getPublic());
      // Opaque content comes back unchanged, including its bare "\n".
      assertEquals(texts[i], received.getContent());
      assertArrayEquals(CERTS, received.getCertificates());
      assertEquals(1, received.getSignerInfos().length);
      assertEquals(SignedContent.SIGNED_DATA, received.getSMimeType());
      // The part stream holds the whole signed body part with headers, so the text follows the
      // blank line after them.
      String part = new String(received.getContentInputStream().readAllBytes(), StandardCharsets.US_ASCII);
      assertTrue(part, part.endsWith("\r\n\r\n" + texts[i]));
    }
  }

  @Test
  public void detachedSignedTextIsReadBackAndVerified() throws Exception {
    SignedContent content = new SignedContent(false);
    // The text contains "=", so quoted-printable writes it as "=3D", which the check below looks
    // for.
    content.setText("Hello detached, a=b\n");
    content.setContentContentTransferEncoding("quoted-printable");
    content.setContentContentHeaders(new Header[] { new Header("Content-Language", "en") });
    content.setCertificates(CERTS);
    content.setSigner(TestCerts.RSA.getPrivate(), TestCerts.RSA_CERT);
    byte[] raw = TestCerts.written(signedMessage(content));
    String text = new String(raw, StandardCharsets.US_ASCII);
    // Default content type names are the old ones, hence x-pkcs7-signature for the signature part.
    assertTrue(text, text.contains("Content-Type: multipart/signed") && text.contains("a=3Db")
        && text.contains("Content-Language: en") && text.contains("Content-Type: application/x-pkcs7-signature"));

    SignedContent received = (SignedContent) new MimeMessage(null, new ByteArrayInputStream(raw)).getContent();
    assertEquals(TestCerts.RSA_CERT, received.verify());
    received.verify(TestCerts.RSA.getPublic());
    // Detached content is signed in canonical form, so the trailing "\n" comes back as "\r\n".
    assertEquals("Hello detached, a=b\r\n", received.getContent());

    // Editing the signed text in the raw message makes verify throw SignatureException.
    SignedContent changed = (SignedContent) new MimeMessage(null, new ByteArrayInputStream(
        text.replace("Hello detached", "Hello changed").getBytes(StandardCharsets.US_ASCII))).getContent();
    assertThrows(SignatureException.class, changed::verify);
  }

  @Test
  public void detachedSignedMultipartIsReadBackAndVerified() throws Exception {
    SMimeMultipart multipart = new SMimeMultipart();
    SMimeBodyPart text = new SMimeBodyPart();
    text.setText("Text part\n");
    multipart.addBodyPart(text);
    SMimeBodyPart attachment = new SMimeBodyPart();
    // Bytes 0 and 255 show that binary attachment content survives signing unchanged.
    attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 0, 1, 2, (byte) 255 }, "application/octet-stream")));
    attachment.setFileName("data.bin");
    multipart.addBodyPart(attachment);
    SignedContent content = new SignedContent(false);
    content.setContent(multipart);
    content.setCertificates(CERTS);
    content.setSigner(TestCerts.RSA.getPrivate(), TestCerts.RSA_CERT);

    SignedContent received = (SignedContent) TestCerts.readBack(signedMessage(content)).getContent();
    assertEquals(TestCerts.RSA_CERT, received.verify());
    MimeMultipart parts = (MimeMultipart) received.getContent();
    assertEquals(2, parts.getCount());
    // The text part gains CRLF in the same way as detached text.
    assertEquals("Text part\r\n", parts.getBodyPart(0).getContent());
    assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, ((MimeBodyPart) parts.getBodyPart(1)).getInputStream().readAllBytes());
  }

  @Test
  public void plainMimeMultipartIsRefused() throws Exception {
    MimeMultipart multipart = new MimeMultipart();
    MimeBodyPart part = new MimeBodyPart();
    part.setText("plain");
    multipart.addBodyPart(part);
    SignedContent content = new SignedContent(false);
    content.setContent(multipart);
    // setSigner rejects a plain MimeMultipart, and the message points to SMimeMultipart.
    SignatureException e = assertThrows(SignatureException.class,
        () -> content.setSigner(TestCerts.RSA.getPrivate(), TestCerts.RSA_CERT));
    assertTrue(e.getMessage(), e.getMessage().contains("Please use SMimeMultipart"));
  }

  @Test
  public void certsOnlyCarriesCertificatesAndCrlsButNoSignature() throws Exception {
    // Bouncy Castle builds a CRL issued by "CN=Alice" and signed with the RSA test key.
    X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name("CN=Alice"), new Date());
    X509CRL crl = new X509CRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA")
        .build(TestCerts.RSA.getPrivate())).getEncoded());
    // Certs-only content carries certificates and CRLs but no signer, so verify throws below.
    SignedContent content = new SignedContent(true, SignedContent.CERTS_ONLY);
    content.setCertificates(CERTS);
    content.setCRLs(new X509CRL[] { crl });

    SignedContent received = (SignedContent) TestCerts.readBack(signedMessage(content)).getContent();
    assertEquals(SignedContent.CERTS_ONLY, received.getSMimeType());
    assertArrayEquals(CERTS, received.getCertificates());
    // CRLs are compared by their encodings.
    assertArrayEquals(crl.getEncoded(), received.getCRLs()[0].getEncoded());
    assertThrows(SignatureException.class, received::verify);
  }

  @Test
  public void dsaAndEcSignersAreVerified() throws Exception {
    // One DSA key of 1024 bits and one EC key of 256 bits; each certificate is named after its key
    // algorithm.
    for (KeyPair keys : new KeyPair[] { TestCerts.keyPair("DSA", 1024), TestCerts.keyPair("EC", 256) }) {
      X509Certificate cert = TestCerts.certificate(keys.getPublic().getAlgorithm(), keys.getPublic(), null, keys.getPrivate(), 0, null);
      SignedContent received = (SignedContent) TestCerts.readBack(
          signedMessage(signedText(true, "Hello " + cert.getSubjectDN(), keys, cert))).getContent();
      assertEquals(cert, received.verify());
    }
  }

  @Test
  public void certificateWithoutSigningKeyUsageIsRefused() throws Exception {
    // The certificate allows only keyEncipherment, so setSigner inside signedText throws
    // InvalidKeyException.
    X509Certificate cert = TestCerts.certificate("Encryption only", TestCerts.RSA.getPublic(), null, TestCerts.RSA.getPrivate(),
        org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment, null);
    assertThrows(InvalidKeyException.class, () -> signedText(false, "Hello", TestCerts.RSA, cert));
  }

  @Test
  public void newContentTypesAreWrittenAndRead() throws Exception {
    // The content type switch is global, so finally resets it.
    SMimeParameters.useNewContentTypes(true);
    try {
      for (boolean opaque : new boolean[] { true, false }) {
        MimeMessage msg = signedMessage(signedText(opaque, "Hello new types", TestCerts.RSA, TestCerts.RSA_CERT));
        String text = new String(TestCerts.written(msg), StandardCharsets.US_ASCII);
        // Opaque signing uses pkcs7-mime, and detached signing uses a pkcs7-signature part.
        assertTrue(text, text.contains(opaque ? "application/pkcs7-mime" : "application/pkcs7-signature"));
        assertEquals(TestCerts.RSA_CERT, ((SignedContent) TestCerts.readBack(msg).getContent()).verify());
      }
    } finally {
      SMimeParameters.useNewContentTypes(false);
    }
  }

  @Test
  public void counterIsToldOfSigningAndVerification() throws Exception {
    List<Object> told = new ArrayList<>();
    Observer observer = (o, transaction) -> told.add(transaction);
    SMIMECounter.getInstance().addObserver(observer);
    try {
      // Signing is already counted by the time readBack returns, but parsing alone does not count
      // as verification; only verify adds that entry.
      MimeMessage msg = TestCerts.readBack(signedMessage(signedText(false, "Count me", TestCerts.RSA, TestCerts.RSA_CERT)));
      assertTrue(told.contains(SMIMECounter.SMIME_SIGNING));
      assertTrue(!told.contains(SMIMECounter.SMIME_VERIFICATION));
      ((SignedContent) msg.getContent()).verify();
      assertTrue(told.contains(SMIMECounter.SMIME_VERIFICATION));
    } finally {
      SMIMECounter.getInstance().deleteObserver(observer);
    }
  }
}
