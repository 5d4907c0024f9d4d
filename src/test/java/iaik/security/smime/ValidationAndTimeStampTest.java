/*
 * Checks signer verification with certificate validation, and signature time stamps, on S/MIME
 * signed content read back from serialized messages. The first test expects validation to pass
 * only when the verifier trusts the signer's issuer. It also expects a changed body or a
 * certs-only message to fail the signature check. The second test adds time-stamp tokens after
 * signing and after verifying, then uses Bouncy Castle to check that each token covers the
 * signer's signature value.
 */
package iaik.security.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.timestamp.TimeStampClient;
import com.entrust.toolkit.x509.CertVerifier;

import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SignatureException;

import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

public class ValidationAndTimeStampTest {

  /**
   * Parses raw bytes with no mail session; the cast assumes the top-level content is
   * SignedContent.
   */
  static SignedContent read(byte[] raw) throws Exception {
    return (SignedContent) new MimeMessage(null, new ByteArrayInputStream(raw)).getContent();
  }

  @Test
  public void signerIsValidatedAgainstTrustedCertificates() throws Exception {
    KeyPair signer = EncryptedContentTest.BOB;
    // This certificate is issued and signed by RSA_CERT, so a verifier that trusts only RSA_CERT
    // can validate it.
    X509Certificate signerCert = TestCerts.certificate("Signer", signer.getPublic(), TestCerts.RSA_CERT, TestCerts.RSA.getPrivate(), 0, null);
    // Kept as bytes so each check below parses a fresh message rather than reusing received.
    byte[] raw = TestCerts.written(SignedContentTest.signedMessage(SignedContentTest.signedText(false, "Validate me\n", signer, signerCert)));
    CertVerifier trusting = new CertVerifier(new X509Certificate[] { TestCerts.RSA_CERT });

    SignedContent received = read(raw);
    assertEquals(signerCert, received.verifyAndValidate(trusting));
    // Given the certificate, this overload returns the matching signer info, here the only one, at
    // index 0.
    assertSame(received.getSignerInfos()[0], received.verifyAndValidate(signerCert, trusting));
    // BOB_CERT did not issue signerCert, so validation must fail with CertificationException for
    // both overloads.
    CertVerifier other = new CertVerifier(new X509Certificate[] { EncryptedContentTest.BOB_CERT });
    assertThrows(CertificationException.class, () -> read(raw).verifyAndValidate(other));
    assertThrows(CertificationException.class, () -> read(raw).verifyAndValidate(signerCert, other));
    // Changing the body breaks the signature, so SignatureException is expected although the
    // issuer is trusted.
    byte[] changed = new String(raw, StandardCharsets.US_ASCII).replace("Validate me", "Validate it").getBytes(StandardCharsets.US_ASCII);
    assertThrows(SignatureException.class, () -> read(changed).verifyAndValidate(trusting));

    // This content carries certificates but no signer, so verification has nothing to check and
    // must fail.
    SignedContent certsOnly = new SignedContent(true, SignedContent.CERTS_ONLY);
    certsOnly.setCertificates(new X509Certificate[] { signerCert });
    SignedContent receivedCertsOnly = (SignedContent) TestCerts.readBack(SignedContentTest.signedMessage(certsOnly)).getContent();
    assertThrows(SignatureException.class, () -> receivedCertsOnly.verifyAndValidate(trusting));
  }

  @Test
  public void timeStampTokenCoversTheSignatureValue() throws Exception {
    // Self-signed with the shared RSA key and given a critical timeStamping extended key usage; it
    // has no key usage extension, since keyUsage is 0.
    X509Certificate tsaCert = TestCerts.certificate("TSA", TestCerts.RSA.getPublic(), null, TestCerts.RSA.getPrivate(), 0,
        KeyPurposeId.id_kp_timeStamping);
    TimeStampClient client = new TimeStampClient(TestCerts.RSA.getPrivate(), tsaCert);

    // after signing
    SignedContent content = SignedContentTest.signedText(false, "Stamp me\n", TestCerts.RSA, TestCerts.RSA_CERT);
    MimeMessage msg = SignedContentTest.signedMessage(content);
    // Written once so the content is signed before the stamp is requested; the bytes are
    // discarded.
    TestCerts.written(msg);
    content.requestTimeStamp(client);
    SignedContent received = (SignedContent) TestCerts.readBack(msg).getContent();
    assertEquals(TestCerts.RSA_CERT, received.verify());
    assertTokenOverSignature(received.smimeSigned.toByteArray());

    // after verifying, at an index; nothing past the last signer or without one
    SMimeSigned verified = ((SignedContent) TestCerts.readBack(SignedContentTest.signedMessage(
        SignedContentTest.signedText(true, "Stamp me too", TestCerts.RSA, TestCerts.RSA_CERT))).getContent()).smimeSigned;
    verified.verify();
    byte[] unstamped = verified.toByteArray();
    // Index 1 is past the only signer, so nothing is added and the encoding stays byte for byte
    // the same.
    verified.requestTimeStamp(client, 1);
    assertArrayEquals(unstamped, verified.toByteArray());
    verified.requestTimeStamp(client, 0);
    assertTokenOverSignature(verified.toByteArray());
    // Content with no signer: the request must return without throwing.
    new SMimeSigned((InputStream) null, SignedDataStream.IMPLICIT).requestTimeStamp(client);
  }

  /**
   * Takes the first signer of the DER SignedData and reads its signatureTimeStampToken unsigned
   * attribute. It then checks that the token's message imprint equals the SHA-256 digest of that
   * signer's signature value.
   */
  static void assertTokenOverSignature(byte[] der) throws Exception {
    SignerInformation signer = new CMSSignedData(der).getSignerInfos().getSigners().iterator().next();
    Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
        token.getTimeStampInfo().getMessageImprintDigest());
  }
}
