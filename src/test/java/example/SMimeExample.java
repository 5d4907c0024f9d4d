/*
 * Round-trips one text through S/MIME with the key and certificate of a PKCS #12 store. A detached
 * signed message and an encrypted message are written to files, then parsed back into
 * MimeMessages, and JavaMail's content handler resolves them into SignedContent and
 * EncryptedContent. The same certificate is both the signer and the only recipient, so one private
 * key serves for signing and for decryption.
 */
package example;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.smime.EncryptedContent;
import iaik.security.smime.SignedContent;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Signs a text (multipart/signed) and encrypts it with the key and certificate of a
 * PKCS #12 key store, writes both as .eml files beside the key store, then reads them back,
 * verifies and decrypts them.
 * Arguments: keystore.p12 password alias text
 */
public class SMimeExample {

  public static void main(String[] args) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream is = new FileInputStream(args[0])) {
      keyStore.load(is, args[1].toCharArray());
    }
    // The key is recovered with the key store password, so the key entry must share that password.
    PrivateKey key = (PrivateKey) keyStore.getKey(args[2], args[1].toCharArray());
    // The certificate is parsed again from its encoding into the toolkit's X509Certificate type,
    // which SignedContent and EncryptedContent take.
    X509Certificate cert = new X509Certificate(keyStore.getCertificate(args[2]).getEncoded());
    // The output files go beside the key store. The absolute path is used so that a bare file name
    // still has a parent directory.
    File signedFile = new File(new File(args[0]).getAbsoluteFile().getParentFile(), "signed.eml");
    File encryptedFile = new File(signedFile.getParentFile(), "encrypted.eml");

    // false selects detached signing, which is written as multipart/signed.
    SignedContent signed = new SignedContent(false);
    signed.setText(args[3]);
    signed.setCertificates(new X509Certificate[] { cert });
    signed.setSigner(key, cert);
    MimeMessage msg = new MimeMessage((Session) null);
    // The content type comes from the content object itself, and setHeaders is called after
    // setContent.
    msg.setContent(signed, signed.getContentType());
    signed.setHeaders(msg);
    write(msg, signedFile);

    EncryptedContent encrypted = new EncryptedContent();
    encrypted.setText(args[3]);
    encrypted.addRecipient(cert, AlgorithmID.rsaEncryption);
    msg = new MimeMessage((Session) null);
    msg.setContent(encrypted, encrypted.getContentType());
    encrypted.setHeaders(msg);
    write(msg, encryptedFile);

    // getContent goes through the registered content handler, which returns SignedContent; verify
    // returns the signer's certificate.
    SignedContent receivedSigned = (SignedContent) read(signedFile).getContent();
    System.out.println("Signed by: " + receivedSigned.verify().getSubjectDN());
    System.out.println("Signed text: " + receivedSigned.getContent());
    EncryptedContent receivedEncrypted = (EncryptedContent) read(encryptedFile).getContent();
    // The private key only opens the recipient info that belongs to its certificate, so that index
    // is looked up first.
    receivedEncrypted.decryptSymmetricKey(key, receivedEncrypted.getRecipientInfoIndex(cert));
    System.out.println("Decrypted text: " + receivedEncrypted.getContent());
  }

  static void write(MimeMessage msg, File file) throws Exception {
    try (OutputStream os = new FileOutputStream(file)) {
      msg.writeTo(os);
    }
  }

  static MimeMessage read(File file) throws Exception {
    try (InputStream is = new FileInputStream(file)) {
      // MimeMessage's constructor reads the whole message from the stream, so the file can be
      // closed when the method returns.
      return new MimeMessage(null, is);
    }
  }
}
