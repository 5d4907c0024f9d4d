package iaik.security.smime;

import com.entrust.toolkit.KeyAndCertificateSource;
import com.entrust.toolkit.User;
import com.entrust.toolkit.exceptions.NotARecipientException;
import com.entrust.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * Encapsulates the data to be sent by a MimeMessage as encrypted (enveloped) S/MIME content,
 * or the enveloped data of a received message to be decrypted.
 * @see iaik.security.smime.SignedContent
 * @see javax.mail.internet.MimeMessage
 */
public class EncryptedContent {

  SMimeEncrypted smimeEncrypted;

  DataHandler dataHandler;
  
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;

  // key length for the content encryption algorithm
  int keySize = 0;

  /**
   * Recipients collected by addRecipient; copied into the SMimeEncrypted object only when writeTo
   * runs.
   */
  Vector recipientInfos;
  // set when the key transport algorithm of a recipient is not available
  NoSuchAlgorithmException keyTransportError;

  ContentType contentType;

  String encoding;

  MimeMessage mimeMessage = null;
  
  SignedContent signedContent = null;

  String transferEncoding = null;
  Header[] extraHeaders;
  
  /**
   * Construct an empty <code>EncryptedContent</code> object.
   */

  public EncryptedContent() {
    contentType = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
    contentType.setParameter("name","smime.p7m");
    recipientInfos = new Vector();
  }

  /**
   * Construct an <code>EncryptedContent</code> object from a <code>SignedContent</code> object.
   *
   * @param signedContent the signed content to encrypt.
   */
  public EncryptedContent(SignedContent signedContent)
  {
    this();
    setContent(signedContent,signedContent.getContentType());
  }
  
  /**
   * The constructors do not add the smime-type parameter, so the Content-Type lacks it unless this
   * is called.
   */
  public void setSMimeType() {
    contentType.setParameter("smime-type","enveloped-data");
  }

  /**
   * smimeEncrypted is set only here and in writeTo; getRecipientInfos, getRecipientInfoIndex,
   * getEncryptionAlgorithm and getDataHandler use it without a null check.
   */
  public EncryptedContent(DataSource ds)
       throws IOException
  {
    this();
    smimeEncrypted = new SMimeEncrypted(ds.getInputStream());
  }
  
  /**
   * Returns the Content-Type header field of the encrypted S/MIME body. The Content-Type header field includes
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
   * Sets the data handler holding the content to be encrypted.
   */
  public void setDataHandler(DataHandler dh)
  {
    this.dataHandler = dh;
  }
    
  /**
   * Sets the content to be encrypted with the given MIME type.
   * A <code>SignedContent</code> is marked as being encrypted and its
   * transfer encoding is recorded.
   */
  public void setContent(Object obj, String type) {
    setDataHandler(new DataHandler(obj,type));
    if(obj instanceof SignedContent) {
      signedContent = (SignedContent)obj;
      signedContent.encrypted = true;
      if(signedContent.newMessage) {
        encoding="base64";
      }
      else {
        encoding="7bit";
      }
    }
  }
  
  /**
   * Sets plain text as the content to be encrypted.
   */
  public void setText(String text) {
      setDataHandler(new DataHandler(text,"text/plain"));
  }
  
  /**
   * Sets a multipart as the content to be encrypted.
   */
  public void setContent(Multipart mp) {
    setDataHandler(new DataHandler(mp,mp.getContentType()));
  }


  public RecipientInfo[] getRecipientInfos() {
    return smimeEncrypted.getRecipientInfos();
  }
    
  public int getRecipientInfoIndex(X509Certificate cert) {
    return smimeEncrypted.getRecipientInfoIndex(cert);
  }
    
  /**
   * The counter fires before decryption, so failed attempts are counted too.
   */
  public int decryptSymmetricKey(PrivateKey pk,int index) throws SMimeException,InvalidKeyException {
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
    return smimeEncrypted.decryptSymmetricKey(pk,index);
  }
  
  /**
   * Decrypts the symmetric content encryption key for the given user.
   */
  public void decryptSymmetricKey(User user) throws UserNotLoggedInException,NotARecipientException,SMimeException {
    // Unlike the index variant, this checks for parsed enveloped data and fires the counter only
    // after decryption succeeds.
    if(smimeEncrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    smimeEncrypted.decryptSymmetricKey(user);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
  }

  public void decryptSymmetricKey(KeyAndCertificateSource kacs) throws NotARecipientException,SMimeException {
    if(smimeEncrypted == null)
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    smimeEncrypted.decryptSymmetricKey(kacs);
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_DECRYPTION);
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
      msg.setFileName("smime.p7m");
      msg.addHeader("Content-Transfer-Encoding","base64");
    }
    catch (MessagingException e) {
      throw new InternalErrorException(e);
    }
  }


  /**
   * Return the content as a Java object, or null if none is available.
   *
   * @return the content object.
   * @exception IOException if the data can't be accessed
   */
  public Object getContent()
       throws IOException,MessagingException
  {
    // Lazily parses the decrypted content; null when the enveloped data yields no stream.
    if(dataHandler == null)
      getDataHandler();
    if(dataHandler == null)
      return null;
    return dataHandler.getContent();
  }
  
  public DataHandler getDataHandler()
    throws MessagingException
  {
    // Parsed once; later calls return the cached handler.
    if(dataHandler == null) {
      InputStream objStream = smimeEncrypted.getInputStream();
      if(objStream != null) {
        mimeMessage = new MimeMessage(null,objStream);
        dataHandler = mimeMessage.getDataHandler();
      }
    }
    return dataHandler;
  }
  
  public InputStream getInputStream()
    throws IOException,MessagingException
  {
    if(dataHandler == null)
      getDataHandler();
    if(dataHandler == null)
      return null;
    return dataHandler.getInputStream();
  }
  
  public InputStream getContentInputStream()
       throws IOException
  {
    try {
      if(dataHandler == null)
        dataHandler = getDataHandler();
      // mimeMessage is set only by getDataHandler's parsing or by writeTo, so content given only
      // through setContent ends here with an IOException.
      if(mimeMessage == null)
        throw new IOException("No message to read!");
      // A separate thread writes into the pipe while the caller reads; doing both on one thread
      // would block once the pipe buffer fills.
      PipedOutputStream pos = new PipedOutputStream();
      PipedInputStream retval = new PipedInputStream(pos);
      (new MessageWriter(mimeMessage,pos)).start();
      return retval;
    }
    catch (Exception e1) {
      // Every failure, including the one above, is rethrown keeping only its message.
      throw new IOException(e1.getMessage());
    }
  }
  
  /**
   * An unavailable key transport algorithm is recorded rather than thrown, and that recipient is
   * not added; only the last such error is kept and writeTo reports it.
   */
  public void addRecipient(X509Certificate cert, AlgorithmID ea)
  {
    try {
      recipientInfos.addElement(new RecipientInfo(cert,ea));
    }
    catch (NoSuchAlgorithmException e) {
      keyTransportError = e;
    }
  }


  /**
   * Used only by writeTo; getEncryptionAlgorithm reads from the parsed or written enveloped data
   * instead.
   */
  public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm,int keySize)
  {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keySize = keySize;
  }
  
  public AlgorithmID getEncryptionAlgorithm() {
    return smimeEncrypted.getEncryptionAlgorithm();
  }

  /**
   * Applied in writeTo only to content that is neither message nor multipart.
   */
  public void setContentContentTransferEncoding(String encoding)
  {
    this.transferEncoding = encoding;
  }

  public void setContentContentHeaders(Header[] ha)
  {
    this.extraHeaders = ha;
  }
  
  public void writeTo(OutputStream os)
       throws IOException,MessagingException {
    if(dataHandler == null) {
      throw new MessagingException("Cannot send message! No data handler available!");
    }
    // One recipient with an unavailable key transport aborts the whole write before any output.
    if(keyTransportError != null) {
      throw new MessagingException(keyTransportError.toString());
    }
    boolean mimeMessageAvailable = false;
    String dataContentType = dataHandler.getContentType();
    if(dataContentType.startsWith("message")) {
      Object testMessage = dataHandler.getContent();
      if(testMessage instanceof MimeMessage) {
        mimeMessage = (MimeMessage)testMessage;
        mimeMessage.saveChanges();
        mimeMessageAvailable = true;
      }
    }
    if(!mimeMessageAvailable) {
      mimeMessage = new MimeMessage((Session)null);
      mimeMessage.setDataHandler(dataHandler);
      // message and multipart content get no extra transfer encoding or headers
      if(!dataContentType.startsWith("message") && !dataContentType.startsWith("multipart")) {
        if(transferEncoding != null) {
          mimeMessage.setHeader("Content-Transfer-Encoding",transferEncoding);
        }
        if(extraHeaders != null) {
          for(int i=0; i<extraHeaders.length; i++)
            mimeMessage.setHeader(extraHeaders[i].getName(),extraHeaders[i].getValue());
        }
      }
      // an encoded SignedContent sets its own headers on the message
      if(signedContent != null && signedContent.newMessage)
        signedContent.setHeaders(mimeMessage);
      // saveChanges adds Message-ID and MIME-Version headers; they are removed so only content
      // headers end up inside the encrypted part.
      mimeMessage.saveChanges();
      mimeMessage.removeHeader("Message-ID");
      mimeMessage.removeHeader("Mime-Version");
    }
    // The MessageWriter thread produces the MIME bytes while SMimeEncrypted consumes them on this
    // thread.
    PipedOutputStream pos = new PipedOutputStream();
    InputStream sis = new PipedInputStream(pos);
    (new MessageWriter(mimeMessage,pos)).start();
    try {
      smimeEncrypted = new SMimeEncrypted(sis,encryptionAlgorithm,keySize);
      RecipientInfo[] ris = new RecipientInfo[recipientInfos.size()];
      recipientInfos.copyInto(ris);
      smimeEncrypted.setRecipientInfos(ris);
      smimeEncrypted.writeTo(os);
      // Counted only after the enveloped data was written without error.
      SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_ENCRYPTION);
    }
    catch (Exception e) {
      // The cause is reduced to its string.
      throw new MessagingException(e.toString());
    }
    finally {
      if(sis != null )
        sis.close();
    }
  }
}
