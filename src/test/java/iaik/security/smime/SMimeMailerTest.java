/*
 * Runs SMimeMailer against an in-process GreenMail SMTP server. An encrypted mail arrives once per
 * recipient, and each copy decrypts with that recipient's key. Three cases end in SmtpException
 * without delivering anything: a signed mailer with no signing key, a sender or recipient given a
 * key transport algorithm that is not one, and a port with nothing listening. It also checks the
 * Date header's UTC offset.
 */
package iaik.security.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.SmtpException;
import iaik.x509.X509Certificate;

import java.net.ServerSocket;
import java.security.PrivateKey;
import java.util.Date;
import java.util.TimeZone;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SMimeMailerTest {

  @Test
  public void encryptedMailIsSentToEachRecipient() throws Exception {
    // A dynamic port keeps the server from colliding with anything already bound.
    GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
    try {
      SMimeMailer mailer = new SMimeMailer("localhost:" + greenMail.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
      mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
      // The sender also gets a certificate and key transport algorithm, so the mail is encrypted
      // for it too.
      mailer.setFrom("Alice", "alice@alice.test", TestCerts.RSA_CERT, AlgorithmID.rsaEncryption);
      mailer.addTo("Bob", "bob@bob.test", EncryptedContentTest.BOB_CERT, AlgorithmID.rsaEncryption);
      mailer.addCc("Alice", "alice@alice.test", TestCerts.RSA_CERT, AlgorithmID.rsaEncryption);
      mailer.setText("Hello by SMTP");
      mailer.addDate();
      assertTrue(mailer.toString().contains("Content encryption algorithm: DESede"));
      assertTrue(mailer.sendMail());

      MimeMessage[] received = greenMail.getReceivedMessages();
      // The two messages are the To copy and the Cc copy, in that order, and the keys and certs
      // arrays below follow the same order.
      assertEquals(2, received.length);
      PrivateKey[] keys = { EncryptedContentTest.BOB.getPrivate(), TestCerts.RSA.getPrivate() };
      X509Certificate[] certs = { EncryptedContentTest.BOB_CERT, TestCerts.RSA_CERT };
      for (int i = 0; i < received.length; i++) {
        // Old content type names are the default, hence x-pkcs7-mime.
        assertTrue(received[i].getContentType().startsWith("application/x-pkcs7-mime"));
        assertNotNull(received[i].getMessageID());
        EncryptedContent content = (EncryptedContent) received[i].getContent();
        content.decryptSymmetricKey(keys[i], content.getRecipientInfoIndex(certs[i]));
        assertEquals("Hello by SMTP", content.getContent());
        // The sent date set by addDate, read through the content's mimeMessage field, must lie
        // within one minute of now.
        long sent = content.mimeMessage.getSentDate().getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
      }

      SMimeMailer signed = new SMimeMailer("localhost:" + greenMail.getSmtp().getPort(), SMimeMailer.SIGNED);
      signed.setFrom("Alice", "alice@alice.test");
      // A SIGNED mailer given only a sender name and address, with no key or certificate, cannot
      // send.
      assertThrows(SmtpException.class, signed::sendMail);

      // a sender or recipient whose key transport is not available stops the mail
      for (int unavailable = 0; unavailable < 4; unavailable++) {
        // Each round puts des_EDE3_CBC, a content cipher, into one of four key transport slots:
        // sender, To, Cc or Bcc. For example, unavailable = 2 breaks only the Cc entry.
        AlgorithmID[] keyAlgorithms = { AlgorithmID.rsaEncryption, AlgorithmID.rsaEncryption,
          AlgorithmID.rsaEncryption, AlgorithmID.rsaEncryption };
        keyAlgorithms[unavailable] = AlgorithmID.des_EDE3_CBC;
        SMimeMailer refused = new SMimeMailer("localhost:" + greenMail.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
        refused.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
        refused.setFrom("Alice", "alice@alice.test", TestCerts.RSA_CERT, keyAlgorithms[0]);
        refused.addTo("Bob", "bob@bob.test", EncryptedContentTest.BOB_CERT, keyAlgorithms[1]);
        refused.addCc("Bob", "bob@bob.test", EncryptedContentTest.BOB_CERT, keyAlgorithms[2]);
        refused.addBcc("Alice", "alice@alice.test", TestCerts.RSA_CERT, keyAlgorithms[3]);
        refused.setText("Hello by SMTP");
        assertThrows(SmtpException.class, refused::sendMail);
      }
      // None of the refused mails reached the server, so the count is still two.
      assertEquals(2, greenMail.getReceivedMessages().length);
    } finally {
      greenMail.stop();
    }
  }

  @Test
  public void dateHeaderHasTheOffsetOfItsDay() {
    TimeZone zone = TimeZone.getDefault();
    // The default time zone is JVM-wide, so finally restores it.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
    try {
      SMimeMailer mailer = new SMimeMailer("localhost", SMimeMailer.ENCRYPTED);
      // The instant falls in the zone's summer time, so the header shows +0200 and a local time
      // two hours after UTC.
      mailer.addDate(new Date(1751371200000L)); // 1 Jul 2025 12:00 UTC, summer time
      assertEquals("Date: Tue, 1 Jul 2025 14:00:00 +0200", mailer.additionalFields.elementAt(0));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void unreachableServerGivesSmtpException() throws Exception {
    int port;
    // Binding port 0 yields a free port; closing the socket leaves nothing listening there, so
    // connecting fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SMimeMailer mailer = new SMimeMailer("localhost:" + port, SMimeMailer.ENCRYPTED);
    mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
    mailer.addTo("Bob", "bob@bob.test", EncryptedContentTest.BOB_CERT, AlgorithmID.rsaEncryption);
    assertThrows(SmtpException.class, mailer::sendMail);
  }
}
