package iaik.security.smime;

import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Encapsulates the data to be sent by a MimeMessage as a certificate request to a CA.
 * @see iaik.pkcs.pkcs10.CertificateRequest
 * @see javax.mail.internet.MimeMessage
 */
public class PKCS10Content {

  /**
   * Null until parsed from a DataSource or set by setCertRequest.
   */
  CertificateRequest certRequest = null;

  DataHandler dataHandler;
  
  ContentType contentType;

  String name;

  MimeMessage mimeMessage = null;

  /**
   * Construct an empty <code>PKCS10Content</code> object.
   */

  public PKCS10Content() {
    // The name parameter matches the file name set by setHeaders.
    contentType = new ContentType("application", SMimeParameters.pkcs10Type, null);
    contentType.setParameter("name","smime.p10");
  }
  
  /**
   * Parsing errors surface as IOException with the message only.
   */
  public PKCS10Content(DataSource ds)
       throws IOException
  {
    this();
    try {
      certRequest = new CertificateRequest(ds.getInputStream());
    }
    catch(PKCSParsingException e) {
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * Returns the Content-Type header field of the certificate request body. The Content-Type header field includes
   * a media type and its associated parameters.
   * <p>
   * Use the returned string to set the "Content-Type" header field of your top level MimeMessage to be sent.
   *
   * @return the String of Content-Type header field.
   */
  public String getContentType() {
    return contentType.toString();
  }
  
  /**
   * Sets the certificate request to be sent.
   */
  public void setCertRequest(CertificateRequest certRequest)
  {
    this.certRequest = certRequest;
  }
    
  /**
   * Returns the certificate request.
   *
   * @return the certificate request, or null if none is set.
   */
  public CertificateRequest getCertRequest() {
    return certRequest;
  }

  
  /**
   * Set the headers needed to send the message: disposition, file name
   * and content transfer encoding.
   * <p>
   * To send the message, call Transport.send on the
   * enclosing MimeMessage.
   *
   * @param msg the enclosing MimeMessage 
   *
   * @exception InternalErrorException if a header cannot be set.
   */
  public void setHeaders(Message msg)
  {
    try {
      msg.setDisposition("attachment");
      msg.setFileName("smime.p10");
      msg.addHeader("Content-Transfer-Encoding","base64");
    }
    catch (MessagingException e) {
      throw new InternalErrorException(e);
    }
  }


  /**
   * certRequest must be set by the DataSource constructor or setCertRequest; otherwise this throws
   * NullPointerException.
   */
  public void writeTo(OutputStream os)
       throws IOException,MessagingException {
    certRequest.writeTo(os);
  }
}
