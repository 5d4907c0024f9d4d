/*
 * Writes a MIME body part in one of three ways: unchanged, through the configured canonicalizer,
 * or, when signed data is attached, through a message digest whose value is then stored on that
 * signed data. Multipart content must be an SMimeMultipart, and its parts are checked before a
 * signed write. JMailSMimeSigned reads the written flag to skip a part that has already been
 * written.
 */
package iaik.security.smime;

import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeBodyPart that canonicalizes its content when written and, if a
 * signed data object is attached, computes the message digest for signing.
 * @see iaik.security.smime.SignedContent
 * @see javax.mail.internet.MimeMessage
 */
public class SMimeBodyPart extends MimeBodyPart {

  /**
   * Receives the computed digest. When it is null, writeTo only canonicalizes.
   */
  JMailSMimeSigned signedData = null;
  
  /**
   * When false, writeTo skips the multipart checks, canonicalizing and digesting.
   */
  boolean canonicalize = true;
  
  // set once writeTo has been called
  boolean written = false;
  
  /**
   * Default constructor.
   */
  public SMimeBodyPart() {
    super();
  }

  /**
   * Construct a MimeBodyPart with supplied headers and content bytes.
   */
  public SMimeBodyPart(InternetHeaders headers, byte[] content) 
    throws MessagingException {
    super(headers,content);
  }
  
  /**
   * Construct a MimeBodyPart from a DataHandler and a JMailSMimeSigned signedData object.
   */
  public SMimeBodyPart(DataHandler dataHandler, JMailSMimeSigned signedData) 
    {
    super();
    this.signedData = signedData;
    dh = dataHandler;
  }

  public void writeTo(OutputStream os)
       throws IOException,MessagingException
  {
    // The flag is set before anything is written, so it stays true even if the write fails.
    written = true;
    try {
      if(!canonicalize) {
        super.writeTo(os);
        return;
      }
      String contentType = this.getContentType();
      // Only multipart content is checked. A plain MimeMultipart is rejected, and an
      // SMimeMultipart has checkParts run only when signed data is attached.
      if(contentType != null && contentType.startsWith("multipart")) {
        Object o = dh.getContent();
        if(o instanceof MimeMultipart){
          if(o instanceof SMimeMultipart) {
            if(signedData != null) {
              ((SMimeMultipart)o).checkParts();
            }
          }
          else
            throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
        }
      }
      
      // With the default canonicalizer, a transfer encoding containing "binary" leaves the
      // buffered stream unwrapped.
      if(signedData == null) {
        String contentTransferEncoding = this.getEncoding();
        super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(new BufferedOutputStream(os),
                                                                     contentType, contentTransferEncoding));
      }
      else {
        // A GeneralSecurityException from obtaining the digest becomes an InternalErrorException.
        MessageDigest md = signedData.digestAlgorithm.getMessageDigestInstance();
        if(contentType != null && contentType.startsWith("multipart")) {
          // Multipart content is digested without wrapping the outer stream in the canonicalizer.
          super.writeTo(new DigestOutputStream(new BufferedOutputStream(os),md));
        }
        else {
          String contentTransferEncoding = this.getEncoding();
          // The canonicalizer sits outside the digest stream, so the digest covers the bytes after
          // canonicalizing.
          DigestOutputStream dos = new DigestOutputStream(new BufferedOutputStream(os),md);
          super.writeTo(SMimeParameters.getCanonicalizer().canonicalizeOutputStream(dos,contentType,
                      contentTransferEncoding));
        }
        byte[] md_val = md.digest();
        // The value is stored under the same algorithm that produced it.
        signedData.setMessageDigest(signedData.digestAlgorithm,md_val);
      }
    }
    catch (GeneralSecurityException eb) {
      throw new InternalErrorException(eb);
    }
  }
  
}
