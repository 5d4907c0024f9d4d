/*
 * Sends a PKCS #10 certificate request as PKCS10Content inside a MimeMessage, under both the old
 * and the new content type names. It checks that the request reads back byte for byte. Bytes that
 * are not a certificate request are refused when the content is constructed.
 */
package iaik.security.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

public class PKCS10ContentTest {

  @Test
  public void certificateRequestIsSentAndReadBack() throws Exception {
    // Bouncy Castle builds and signs the request, so the reference DER bytes do not come from the
    // code under test.
    byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Alice"), TestCerts.RSA.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(TestCerts.RSA.getPrivate())).getEncoded();
    for (boolean newTypes : new boolean[] { false, true }) {
      // The content type switch is global, so finally resets it to the old names.
      SMimeParameters.useNewContentTypes(newTypes);
      try {
        PKCS10Content content = new PKCS10Content();
        content.setCertRequest(new CertificateRequest(new ByteArrayInputStream(der)));
        // The old names carry the "x-" prefix, for example "application/x-pkcs10"; the new ones
        // drop it.
        assertTrue(content.getContentType().startsWith(newTypes ? "application/pkcs10" : "application/x-pkcs10"));
        MimeMessage msg = new MimeMessage((Session) null);
        msg.setContent(content, content.getContentType());
        content.setHeaders(msg);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ((PKCS10Content) TestCerts.readBack(msg).getContent()).getCertRequest().writeTo(os);
        // The request written out again must equal the original DER exactly.
        assertArrayEquals(der, os.toByteArray());
      } finally {
        SMimeParameters.useNewContentTypes(false);
      }
    }
  }

  @Test
  public void otherContentIsRefused() {
    // Three arbitrary bytes are no DER certificate request, so construction fails with
    // IOException.
    assertThrows(IOException.class, () -> new PKCS10Content(
        new ByteArrayDataSource(new byte[] { 1, 2, 3 }, "application/pkcs10")));
  }
}
