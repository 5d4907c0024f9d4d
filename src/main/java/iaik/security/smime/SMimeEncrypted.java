package iaik.security.smime;

import com.entrust.toolkit.KeyAndCertificateSource;
import com.entrust.toolkit.User;
import com.entrust.toolkit.exceptions.NotARecipientException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * This class is used to create and to decrypt encrypted (enveloped) MIME messages.
 * @see iaik.security.smime.EncryptedContent
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  /**
   * Constructs an SMimeEncrypted object by decoding the given InputStream.
   *
   * @param is An InputStream containing a DER encoded ContentInfo with EnvelopedData.
   * @throws IOException if an error occurs while decoding or the content type is not EnvelopedData.
   */
  public SMimeEncrypted(InputStream is) throws IOException {
    // Reads ContentInfo ::= SEQUENCE { contentType OID, [0] content }. Only the EnvelopedData
    // inside [0] is decoded.
    DerInputStream derStream = new DerInputStream(is).readSequence();
    if (!derStream.readObjectID().equals(ObjectID.pkcs7_envelopedData)) {
      throw new IOException("Content type not EnvelopedData!");
    }
    decode(derStream.readContextSpecific());
  }

  /**
   * Constructs an SMimeEncrypted object that encrypts the content read from the given stream.
   *
   * @param keyLength the key length for algorithms of variable key length, 0 for the default.
   */
  public SMimeEncrypted(InputStream is, AlgorithmID contentEncryptionAlgorithm, int keyLength)
       throws NoSuchAlgorithmException {
    // A keyLength of 0 selects the default length of the algorithm.
    super(is, contentEncryptionAlgorithm, keyLength);
  }

  public SMimeEncrypted(byte[] content, AlgorithmID contentEncryptionAlgorithm, int keyLength)
       throws NoSuchAlgorithmException {
    this(new ByteArrayInputStream(content), contentEncryptionAlgorithm, keyLength);
  }

  /**
   * Decrypts the content encryption key with the private key of the recipient at the given index.
   *
   * @return the index of the recipient info used.
   */
  public int decryptSymmetricKey(PrivateKey privateKey, int index) throws SMimeException, InvalidKeyException {
    // The index is checked before setupCipher, so an index out of range gives an SMimeException. A
    // key that does not fit the recipient at a valid index still gives InvalidKeyException.
    if (index < 0 || index >= getRecipientInfos().length) {
      throw new SMimeException("No recipient info at index " + index);
    }
    setupCipher(privateKey, index);
    return index;
  }

  /**
   * Decrypts the content encryption key with the decryption key of the given, logged in user.
   */
  public void decryptSymmetricKey(User user) throws UserNotLoggedInException, NotARecipientException, SMimeException {
    // Throws UserNotLoggedInException when the user has no key source, as for a User that never
    // logged in.
    decryptSymmetricKey(user.getKeyAndCertificateSource());
  }

  /**
   * Decrypts the content encryption key with the key of the given source, if its certificate is a recipient's.
   */
  public void decryptSymmetricKey(KeyAndCertificateSource kacs) throws NotARecipientException, SMimeException {
    // A negative index means the certificate matches none of the recipient infos.
    int index = getRecipientInfoIndex(kacs.getCertificate());
    if (index < 0) {
      throw new NotARecipientException("The certificate is not the one of a recipient!");
    }
    try {
      decryptSymmetricKey(kacs.getPrivateKey(), index);
    } catch (InvalidKeyException e) {
      // Only the message of the InvalidKeyException is kept. For this overload, a wrong key shows
      // up as SMimeException.
      throw new SMimeException(e.getMessage());
    }
  }

  /**
   * Encodes this object as ContentInfo to the given output stream.
   */
  public void writeTo(OutputStream os) throws IOException {
    try {
      // The EnvelopedData is wrapped in a ContentInfo, so the SMimeEncrypted(InputStream)
      // constructor can read the output back.
      DerCoder.encodeTo((new ContentInfoStream(this)).toASN1Object(), os);
    } catch (PKCSException e) {
      throw new IOException(e.getMessage());
    }
  }

  public byte[] toByteArray() throws SMimeException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      writeTo(os);
    } catch (IOException e) {
      throw new SMimeException(e.getMessage());
    }
    return os.toByteArray();
  }
}
