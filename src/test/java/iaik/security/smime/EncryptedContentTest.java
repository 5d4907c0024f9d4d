/*
 * Tests enveloped S/MIME content end to end. Each message is encrypted for two recipients, written
 * to bytes and parsed by JavaMail back into EncryptedContent. It is then decrypted with a private
 * key, a key and certificate source or a logged-in user. The tests cover several content ciphers
 * and key lengths, the counter's notifications, refusal of non-recipients and wrong keys, and
 * signed content nested inside encryption.
 */
package iaik.security.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.entrust.toolkit.KeyAndCertificateSource;
import com.entrust.toolkit.User;
import com.entrust.toolkit.exceptions.NotARecipientException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class EncryptedContentTest {

  /**
   * A second RSA recipient next to TestCerts.RSA_CERT; SMimeMailerTest reuses it.
   */
  static final KeyPair BOB = TestCerts.keyPair("RSA", 2048);
  static final X509Certificate BOB_CERT = TestCerts.certificate("Bob", BOB.getPublic(), null, BOB.getPrivate(), 0, null);

  /** Encrypts the content for Alice and Bob and returns the message as written. */
  static byte[] encrypted(EncryptedContent content) throws Exception {
    // Adding two recipients means every message carries two recipient infos, so decryption must
    // pick the right index.
    content.addRecipient(TestCerts.RSA_CERT, AlgorithmID.rsaEncryption);
    content.addRecipient(BOB_CERT, AlgorithmID.rsaEncryption);
    MimeMessage msg = new MimeMessage((Session) null);
    // The content type comes from the content object, and setHeaders is called after setContent.
    msg.setContent(content, content.getContentType());
    content.setHeaders(msg);
    return TestCerts.written(msg);
  }

  static EncryptedContent received(byte[] raw) throws Exception {
    return (EncryptedContent) new MimeMessage(null, new ByteArrayInputStream(raw)).getContent();
  }

  @Test
  public void contentIsDecryptedWithEachAlgorithm() throws Exception {
    // Index 0 keeps the default cipher, which the last assertion expects to be des_EDE3_CBC. RC2
    // is used twice, once with 128 bits and once with 40 bits.
    AlgorithmID[] algorithms = { AlgorithmID.des_EDE3_CBC, AlgorithmID.rc2_CBC, AlgorithmID.rc2_CBC, AlgorithmID.des_CBC };
    // A key size of 0 stands for the algorithm's default length.
    int[] keySizes = { 0, 128, 40, 0 };
    for (int i = 0; i < algorithms.length; i++) {
      EncryptedContent content = new EncryptedContent();
      content.setText("Secret " + i);
      if (i > 0)
        content.setEncryptionAlgorithm(algorithms[i], keySizes[i]);
      EncryptedContent received = received(encrypted(content));
      assertEquals(2, received.getRecipientInfos().length);
      // The index is looked up because BOB's private key only opens BOB's recipient info.
      int index = received.getRecipientInfoIndex(BOB_CERT);
      received.decryptSymmetricKey(BOB.getPrivate(), index);
      assertEquals("Secret " + i, received.getContent());
      // The algorithm is read from the parsed message, so this checks what was actually written;
      // both RC2 cases compare equal to rc2_CBC whatever the key length.
      assertEquals(algorithms[i], received.getEncryptionAlgorithm());
    }
  }

  @Test
  public void contentKeyIsDecryptedForUserAndKeySource() throws Exception {
    List<Object> told = new ArrayList<>();
    // The observer records every transaction that the shared counter reports.
    Observer observer = (o, transaction) -> told.add(transaction);
    SMIMECounter.getInstance().addObserver(observer);
    try {
      EncryptedContent content = new EncryptedContent();
      content.setText("For Bob");
      byte[] raw = encrypted(content);
      // Encryption is counted while the message is written, before any decryption happens.
      assertTrue(told.contains(SMIMECounter.SMIME_ENCRYPTION));

      User user = new User();
      user.login(new KeyAndCertificateSource(BOB.getPrivate(), BOB_CERT));
      EncryptedContent received = received(raw);
      // A logged-in user decrypts with the key and certificate source it logged in with.
      received.decryptSymmetricKey(user);
      assertTrue(told.contains(SMIMECounter.SMIME_DECRYPTION));
      assertEquals("For Bob", new String(received.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));

      received = received(raw);
      // A freshly parsed copy is decrypted through a key source holding the other recipient's key.
      received.decryptSymmetricKey(new KeyAndCertificateSource(TestCerts.RSA.getPrivate(), TestCerts.RSA_CERT));
      // getContentInputStream returns the whole inner body part, headers included, so the text
      // follows the blank line after those headers. getInputStream above gave only the text.
      String part = new String(received.getContentInputStream().readAllBytes(), StandardCharsets.US_ASCII);
      assertTrue(part, part.endsWith("\r\n\r\nFor Bob"));
    } finally {
      // The counter is a singleton shared by all tests, so the observer is removed whatever the
      // outcome.
      SMIMECounter.getInstance().deleteObserver(observer);
    }
  }

  @Test
  public void onlyRecipientsWithTheirKeysDecrypt() throws Exception {
    EncryptedContent content = new EncryptedContent();
    content.setText("Not for Carol");
    byte[] raw = encrypted(content);
    KeyPair carol = TestCerts.keyPair("RSA", 2048);
    KeyAndCertificateSource carolSource = new KeyAndCertificateSource(carol.getPrivate(),
        TestCerts.certificate("Carol", carol.getPublic(), null, carol.getPrivate(), 0, null));
    User carolUser = new User();
    carolUser.login(carolSource);

    // Carol's certificate matches no recipient info, whether it is given directly or through a
    // logged-in user. A user who never logged in fails before any recipient check.
    assertThrows(NotARecipientException.class, () -> received(raw).decryptSymmetricKey(carolSource));
    assertThrows(NotARecipientException.class, () -> received(raw).decryptSymmetricKey(carolUser));
    assertThrows(UserNotLoggedInException.class, () -> received(raw).decryptSymmetricKey(new User()));
    EncryptedContent received = received(raw);
    int bobIndex = received.getRecipientInfoIndex(BOB_CERT);
    // Carol's key at BOB's index passes the index check but cannot decrypt BOB's content key.
    assertThrows(InvalidKeyException.class, () -> received.decryptSymmetricKey(carol.getPrivate(), bobIndex));
  }

  @Test
  public void signedContentIsEncryptedAndVerifiedAfterDecryption() throws Exception {
    // Both signing forms are nested: opaque signed data and detached multipart/signed.
    for (boolean opaque : new boolean[] { true, false }) {
      SignedContent signed = SignedContentTest.signedText(opaque, "Signed, then encrypted", TestCerts.RSA, TestCerts.RSA_CERT);
      EncryptedContent received = received(encrypted(new EncryptedContent(signed)));
      received.decryptSymmetricKey(BOB.getPrivate(), received.getRecipientInfoIndex(BOB_CERT));
      // After decryption the inner part is read as SignedContent, and verify returns the signer's
      // certificate.
      SignedContent decrypted = (SignedContent) received.getContent();
      assertEquals(TestCerts.RSA_CERT, decrypted.verify());
      // Only the start of the text is compared.
      assertTrue(((String) decrypted.getContent()).startsWith("Signed, then encrypted"));
    }
  }
}
