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

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SMimeMailerTest {

  @Test
  public void encryptedMailIsSentToEachRecipient() throws Exception {
    GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
    try {
      SMimeMailer mailer = new SMimeMailer("localhost:" + greenMail.getSmtp().getPort(), SMimeMailer.ENCRYPTED);
      mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
      mailer.setFrom("Alice", "alice@alice.test", TestCerts.RSA_CERT, AlgorithmID.rsaEncryption);
      mailer.addTo("Bob", "bob@bob.test", EncryptedContentTest.BOB_CERT, AlgorithmID.rsaEncryption);
      mailer.addCc("Alice", "alice@alice.test", TestCerts.RSA_CERT, AlgorithmID.rsaEncryption);
      mailer.setText("Hello by SMTP");
      mailer.addDate();
      assertTrue(mailer.toString().contains("Content encryption algorithm: DESede"));
      assertTrue(mailer.sendMail());

      MimeMessage[] received = greenMail.getReceivedMessages();
      assertEquals(2, received.length);
      PrivateKey[] keys = { EncryptedContentTest.BOB.getPrivate(), TestCerts.RSA.getPrivate() };
      X509Certificate[] certs = { EncryptedContentTest.BOB_CERT, TestCerts.RSA_CERT };
      for (int i = 0; i < received.length; i++) {
        assertTrue(received[i].getContentType().startsWith("application/x-pkcs7-mime"));
        assertNotNull(received[i].getMessageID());
        EncryptedContent content = (EncryptedContent) received[i].getContent();
        content.decryptSymmetricKey(keys[i], content.getRecipientInfoIndex(certs[i]));
        assertEquals("Hello by SMTP", content.getContent());
        long sent = content.mimeMessage.getSentDate().getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
      }

      SMimeMailer signed = new SMimeMailer("localhost:" + greenMail.getSmtp().getPort(), SMimeMailer.SIGNED);
      signed.setFrom("Alice", "alice@alice.test");
      assertThrows(SmtpException.class, signed::sendMail);
    } finally {
      greenMail.stop();
    }
  }

  @Test
  public void unreachableServerGivesSmtpException() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SMimeMailer mailer = new SMimeMailer("localhost:" + port, SMimeMailer.ENCRYPTED);
    mailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
    mailer.addTo("Bob", "bob@bob.test", EncryptedContentTest.BOB_CERT, AlgorithmID.rsaEncryption);
    assertThrows(SmtpException.class, mailer::sendMail);
  }
}
