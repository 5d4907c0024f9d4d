package iaik.security.smime;

import com.entrust.toolkit.exceptions.CertificationException;
import com.entrust.toolkit.exceptions.RevocationWarningException;
import com.entrust.toolkit.exceptions.TimeStampException;
import com.entrust.toolkit.timestamp.TimeStampClient;
import com.entrust.toolkit.x509.CertVerifier;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.utils.Base64InputStream;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Signed S/MIME content in one of two forms: application/pkcs7-mime with the content inside the
 * signature, or multipart/signed with a detached signature part.
 */
public class SignedContent extends MimeMultipart {
  
  SMimeSigned smimeSigned;
  
  DataHandler dataHandler;
  
  X509Certificate[] certificates;
  
  X509CRL[] crls;
  
  boolean newMessage = true;
  
  boolean pkcs7Mime = false;
  
  // set by EncryptedContent when this content is to be encrypted
  boolean encrypted = false;
  
  String sMimeType;
  
  public static final String SIGNED_DATA = "signed-data";
  public static final String CERTS_ONLY = "certs-only";
  
  MimeMessage mimeMessage = null;
  
  String contentTransferEncoding = null;
  
  Header[] headers;
  
  /**
   * With newMessage true, the type becomes application/pkcs7-mime named smime.p7m, or smime.p7c
   * for certs-only. Otherwise it stays multipart/signed, and protocol and micalg=sha1 are added.
   */
  public SignedContent(boolean newMessage, String sMimeType) {
    super("signed");
    this.newMessage = newMessage;
    if (newMessage == true) {
      ContentType contentType = new ContentType("application", 
        SMimeParameters.pkcs7MimeType, null);
      contentType.setParameter("name", "smime.p7m");
      if (sMimeType != null) {
        this.sMimeType = sMimeType.trim();
        // A null or blank smime-type adds no parameter to the header.
        if (this.sMimeType.length() > 0) {
          contentType.setParameter("smime-type", this.sMimeType);
          if (CERTS_ONLY.equals(this.sMimeType) == true) {
            contentType.setParameter("name", "smime.p7c");
          }
        }
      }
      this.contentType = contentType.toString();
    }
    else {
      try {
        // This parses the multipart/signed type, with boundary, that the superclass constructor
        // set.
        ContentType contentType = new ContentType(this.contentType);
        contentType.setParameter("protocol", SMimeParameters.pkcs7SignatureType);
        contentType.setParameter("micalg", "sha1");
        this.contentType = contentType.toString();
      }
      catch (ParseException pe) {
        throw new InternalErrorException(pe);
      }
    }
  }
  
  /**
   * Construct an empty SignedData object. You can set the content, which
   * this object should sign and also the certificates used for signing.
   * 
   * @param newMessage If true, the content is encoded as application/pkcs7-mime,
   *                   otherwise it is sent as multipart/signed with a detached
   *                   signature.
   */
  public SignedContent(boolean newMessage) {
    this(newMessage, null);
  }
  
  
  /**
   * Construct an SignedData object from an existing data source.
   * The data source must contain the signed data.
   * 
   * @param ds DataSource, which contains the existing signed-data object.
   */
  public SignedContent(DataSource ds) throws IOException {
    try {
      this.ds = ds;
      ContentType contentType = new ContentType(ds.getContentType());
      this.contentType = contentType.toString();
      sMimeType = contentType.getParameter("smime-type");
      // Without an smime-type parameter, the content is treated as signed-data.
      if (sMimeType == null) {
        sMimeType = SIGNED_DATA;
      }
      if (contentType.match("multipart/signed") == true) {
        // detached signature
        newMessage = false;
        String boundary = contentType.getParameter("boundary");
        String mic = contentType.getParameter("micalg");
        AlgorithmID micAlg;
        // The multipart/signed form must name its digest. Only the listed SHA-1 and MD5 aliases
        // are accepted, ignoring case.
        if (mic == null) {
          throw new IOException("No MIC algorithm given.");
        }
        if (mic.equalsIgnoreCase("SHA") ||
          mic.equalsIgnoreCase("SHA-1") ||
          mic.equalsIgnoreCase("SHA1") ||
          mic.equalsIgnoreCase("RSA-SHA1") ||
          mic.equalsIgnoreCase("sha1")) {
          micAlg = AlgorithmID.sha1;
        }
        else if (mic.equalsIgnoreCase("MD5") || 
                 mic.equalsIgnoreCase("RSA-MD5")) {
          micAlg = AlgorithmID.md5;
        }
        else {
          throw new IOException("Unknown MIC algorithm: " + mic);
        }
        // The header loop below reads from this same stream, so the canonicalizer must consume the
        // first body part up to its boundary and leave the stream at the signature part's headers.
        LineInputStream is = new LineInputStream(ds.getInputStream());
        MultipartUtil.skipToNextBoundary(is, boundary);
        smimeSigned = new SMimeSigned(SMimeParameters.getCanonicalizer().canonicalizeInputStream(is, boundary),
          new AlgorithmID[] { micAlg });
        // The content is parsed without a mail session.
        mimeMessage = new MimeMessage(null, smimeSigned.getInputStream());
        dataHandler = mimeMessage.getDataHandler();
        pkcs7Mime = false;
        
        String cte = "7bit";  // default 
        String line;
        // Header lines are matched by substring on the lowercased text, so any line mentioning
        // content-transfer-encoding counts. A later match overwrites an earlier one, and an
        // unrecognised encoding keeps the previous value. A blank line or the end of the stream
        // ends the loop.
        while ((line = is.readLine()) != null) {
          // read the headers of the signature content specified in the MultiPart Body
          String lowerLine = line.toLowerCase();
          if (lowerLine.indexOf("content-transfer-encoding") != -1) {
            if (lowerLine.indexOf("binary") != -1) {
              cte = "binary";
            }
            else if (lowerLine.indexOf("base64") != -1) {
              cte = "base64";
            }
            else if (lowerLine.indexOf("8bit") != -1 ) {
              cte = "8bit";
            }
            else if (lowerLine.indexOf("quoted-printable") != -1) {
              cte = "quoted-printable";
            }
          }
          if (line.length() <= 0) { // end of headers reached
            break;
          }
        } // while
        // Base64 gets its own decoder; any other value goes through MimeUtility, which passes
        // 7bit, 8bit and binary through unchanged.
        if (cte.equals("base64")) {
          smimeSigned.decode(new Base64InputStream(is));
        }
        else {
          smimeSigned.decode(MimeUtility.decode(is, cte));
        }
      }
      else if (contentType.match("application/x-pkcs7-mime") == true ||
               contentType.match("application/pkcs7-mime") == true) {
        smimeSigned = new SMimeSigned(ds.getInputStream());
        // Certs-only content carries no inner message, so no data handler is created.
        if (sMimeType.equals(CERTS_ONLY) == false) {
          mimeMessage = new MimeMessage(null, smimeSigned.getInputStream());
          dataHandler = mimeMessage.getDataHandler();
        }
        else {
          dataHandler = null;
        }
        pkcs7Mime = true;
      }
      else {
        throw new IOException("Unknown mime type: " + this.contentType);
      }
    }
    catch (MessagingException me) {
      throw new IOException("Error reading message content.");
    }
  }

  // sets the content
  public void setDataHandler(DataHandler dataHandler) {
    this.dataHandler = dataHandler;
  }
  
  public void setContent(Object o, String type) {
    setDataHandler(new DataHandler(o, type));
  }
  
  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }
  
  
  public void setContent(Multipart mp) {
    setDataHandler(new DataHandler(mp, mp.getContentType()));
  }

  public void addBodyPart(BodyPart part) throws MessagingException {
    // Body parts are added only by setSigner; callers cannot add their own.
    throw new MessagingException("No supported for SignedContent!");
  }
  
  public void addBodyPart(BodyPart part, int index) throws MessagingException {
    throw new MessagingException("No supported for SignedContent!");
  }

  
  /**
   * Applies only to single-part content. It must be set before setSigner for the detached form, or
   * before writeTo for pkcs7-mime.
   */
  public void setContentContentTransferEncoding(String cte) {
    contentTransferEncoding = cte;
  }
  
  public void setContentContentHeaders(Header[] headers) {
    this.headers = headers;
  }

  /**
   * Verifies this signed data object.
   * @return The signer's certificate.
   * @throws java.security.SignatureException
   */
  public X509Certificate verify() throws SignatureException {
    // Certs-only content has no signer, so it is refused before the verification counter is
    // triggered.
    if (sMimeType.equals(CERTS_ONLY) == true) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return smimeSigned.verify();
  }
  
  /**
   * Verifies the signature.
   * 
   * @param key Public key used for verifying the signature.
   * @throws java.security.SignatureException
   */
  public void verify(PublicKey key) throws SignatureException {
    if (sMimeType.equals(CERTS_ONLY) == true) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    smimeSigned.verify(key);
    // Here the counter is triggered only after the signature verified, whereas the other verify
    // methods count before verifying.
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
  }

  /**
   * Verifies the digital signature of this signed data and validates the
   * signer's certificate with the given verifier.
   * 
   * @param verifier A CertVerifier object used to validate the signer's certificate.
   * @return The signer's certificate.
   * @throws java.security.SignatureException
   */
	public X509Certificate verifyAndValidate(CertVerifier verifier) throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    // The constant-first comparison tolerates a null type.
    if (CERTS_ONLY.equals(sMimeType)) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    // Index 0 selects the first signer.
    return smimeSigned.verifyAndValidate(0, verifier);
	}
  
  /**
   * Verifies the digital signature belonging to the given certificate and
   * validates that certificate with the given verifier.
   * 
   * @param trusted The certificate of the signer to be verified.
   * @param verifier A CertVerifier object used to validate the certificate.
   * @return The SignerInfo of the verified signer.
   * @throws java.security.SignatureException
   */
	public SignerInfo verifyAndValidate(X509Certificate trusted, CertVerifier verifier) throws SignatureException, CertificationException, TimeStampException, RevocationWarningException {
    if (CERTS_ONLY.equals(sMimeType) == true) {
      throw new SignatureException("S/MIME message contains only certificates!");
    }
    SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_VERIFICATION);
    return smimeSigned.verifyAndValidate(trusted, verifier);
	}
	
  /**
  * Returns the value of this Part as an Object.
  * 
  * @return An object of the type according to the Content-Type MIME-extension. 
  * <BR><BR>
  * Possbile return classes are:
  * <UL>
  * <LI>For MIME Content-Types "text/xxx" a java.lang.String is returned.</LI>
  * <LI>For MIME Content-Types "multipart/xxx" a javax.mail.MimeMultipart is returned.</LI>
  * <LI>For MIME Content-Types "message/rfc822" a javax.mail.internet.MimeMessage is returned.</LI>
  * </UL>
  */
  public Object getContent() throws IOException, MessagingException {
    return getDataHandler().getContent();
  }

  public DataHandler getDataHandler() throws MessagingException {
    // Parses the signed content on first use and caches both the message and its handler.
    if (dataHandler == null) {
      mimeMessage = new MimeMessage(null, smimeSigned.getInputStream());
      dataHandler = mimeMessage.getDataHandler();
    }
    return dataHandler;
  }

  /**
  * Returns the content as an InputStream of bytes.
  * 
  * @return An InputStream. 
  */
   public InputStream getInputStream() throws IOException, MessagingException {
    return getDataHandler().getInputStream();
  }
  
  /**
   * Streams the inner message through a pipe filled by a separate thread. It fails when no inner
   * message has been parsed or built, and any error arrives as an IOException with only the
   * original text.
   */
  public InputStream getContentInputStream() throws IOException {
    try {
      if (dataHandler == null) {
        dataHandler = getDataHandler();
      }
      if (mimeMessage == null) {
        throw new IOException("No message to read!");
      }
      PipedOutputStream po = new PipedOutputStream();
      PipedInputStream pi = new PipedInputStream(po);
      // writing data to piped stream within a separate thread
      new MessageWriter(mimeMessage, po).start();
      
      return pi;
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * Set the certificate chain for signature verification.
   * 
   * @param certificates The array of certificates to be included in the SignedData object. 
   */
   public void setCertificates (X509Certificate[] certificates) {
    this.certificates = certificates;
  }
  
  /**
   * Set the certificate revocation list (crl).
   * 
   * @param crls The array of certificate revocation lists to be included in the SignedData object. 
   */
   public void setCRLs (X509CRL[] crls) {
    this.crls = crls;
  }

  /** 
   * Set the Mime headers of the given message.
   */
  public void setHeaders(Message message) {
    // Only the pkcs7-mime form gets an attachment disposition and file name. For multipart/signed
    // the message is left unchanged.
    try {
      if (newMessage == true) {
        message.setDisposition("attachment");
        if (CERTS_ONLY.equals(sMimeType) == true) {
          message.setFileName("smime.p7c");
        }
        else {
          message.setFileName("smime.p7m");
        }
      }
    }
    catch (MessagingException me) {
      throw new InternalErrorException(me);
    }
  }

  /**
   * Gets the certificate chain for signature verification.
   * 
   * @return The certificate chain for signature verification. <code>null</code> if the signed data object doesn't contain any certificates.
   */
  public X509Certificate[] getCertificates()  {
    // Returns what the signed object holds, not the array given to setCertificates.
    return smimeSigned.getCertificates();
  }

  /**
   * Gets the certificate revocation list.
   * 
   * @return The certificate revocation list. <code>null</code> if the signed data object doesn't contain any crl.
   */
  public X509CRL[] getCRLs() {
    return smimeSigned.getCRLs();
  }
  
  /**
   * Gets the s/mime type that has been specified.
   *
   * NOTE: Useful in case of verifying only signed-data.
   * Please remember that this has not been checked. 
   * 
   * @return String representing the specified s/mime type.
   */
  public String getSMimeType() {
    return sMimeType;
  }
  
  /**
   * Get the SignerInfo for this SignedData object.
   * 
   * @return An array containing the SignerInfo parameters for this SignedData object. 
   */
  public SignerInfo[] getSignerInfos() {
    return smimeSigned.getSignerInfos();
  }
 
  /**
   * Sets the signer of this SignedData object.
   * 
   * @param signerKey Key for signing the data.
   * @param signerCert Signer's certificate.
   */
  public void setSigner(PrivateKey signerKey, X509Certificate signerCert)
                           throws InvalidKeyException, SignatureException {
    // check usage of key
    KeyUsage ku = signerCert.getKeyUsageExtension();
    // A certificate without a key usage extension is accepted. If the extension is present, it
    // must allow digitalSignature or nonRepudiation.
    if (ku != null) {
      if (!(ku.isSet(KeyUsage.digitalSignature) || ku.isSet(KeyUsage.nonRepudiation))) {
        throw new InvalidKeyException("Invalid key usage: Certificate cannot be used for signing (key usage must permit 'digitalSignature' or 'nonRepudiation')");
      }
    }
    try {
      // The pkcs7-mime form embeds the content in the signed data, and writeTo attaches its input
      // stream later. The multipart form keeps the signature detached.
      if (newMessage) { 
        smimeSigned = new SMimeSigned((InputStream) null, SMimeSigned.IMPLICIT);  // content included in the signed data
      }
      else {
        smimeSigned = new JMailSMimeSigned((InputStream) null, SMimeSigned.EXPLICIT);  // detached signature
        MimeBodyPart p7sPart = new MimeBodyPart();
        ContentType contentTypeSignature = new ContentType(SMimeParameters.pkcs7SignatureType);
        contentTypeSignature.setParameter("name", "smime.p7s");
        p7sPart.setDisposition("attachment");
        p7sPart.setFileName("smime.p7s");
        p7sPart.setContent(smimeSigned, contentTypeSignature.toString());
        SMimeBodyPart p7mPart = new SMimeBodyPart(dataHandler, (JMailSMimeSigned)smimeSigned);
	      // The detached form reads the content type here, so a data handler must be set before
	      // setSigner is called.
	      String mimeType = dataHandler.getContentType();
        // In every detached branch, part 0 holds the signed content and part 1 holds the smime.p7s
        // signature. The signed object's bodyPart points at the content part.
        if (mimeType.startsWith("multipart")) {
          // A nested multipart/signed is taken as is. Any other multipart must be an
          // SMimeMultipart so that its parts are checked before signing.
          if (mimeType.startsWith("multipart/signed") == false) {
            // any other multipart content has to be an SMimeMultipart
				    Object object = dataHandler.getContent();
				    if (object instanceof SMimeMultipart) {
              ((SMimeMultipart)object).checkParts();
			      }
            else {
              throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
            }
          }
          ((JMailSMimeSigned)smimeSigned).bodyPart = p7mPart;
          super.addBodyPart(p7mPart, 0);
          super.addBodyPart(p7sPart, 1);
        }
        else if (mimeType.startsWith("message")) {
          ((JMailSMimeSigned)smimeSigned).bodyPart = p7mPart;
          super.addBodyPart(p7mPart, 0);
          super.addBodyPart(p7sPart, 1);
        }
        else {
          // The transfer encoding and extra headers reach only single-part content, never
          // multipart or message content.
          if (contentTransferEncoding != null) {
            p7mPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
          }
          if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
              p7mPart.setHeader(headers[i].getName(), headers[i].getValue());
            }
          }
          ((JMailSMimeSigned)smimeSigned).bodyPart = p7mPart;
          super.addBodyPart(p7mPart, 0);
          super.addBodyPart(p7sPart, 1);
        }
      }
      // Certificates and CRLs are copied only here, so setCertificates and setCRLs must be called
      // before setSigner for signed content.
      smimeSigned.setCertificates(certificates);
      smimeSigned.setCRLs(crls);
      smimeSigned.addSigner(signerKey, new IssuerAndSerialNumber(signerCert));
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new SignatureException(nsae.toString());
    }
    catch (java.io.IOException ioe) {
      throw new SignatureException(ioe.toString());
    }
    catch (javax.mail.MessagingException me) {
      throw new SignatureException(me.toString());
    }
  }
  
  /**
   * Writes this object to the given output stream.
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    if (newMessage == true) {
      // encode signature if specified
      InputStream messageStream = null;
      try {
        // This loop body runs once. The breaks only leave the block early, and every path either
        // breaks or throws.
        do {
          if (CERTS_ONLY.equals(sMimeType) == true) {
            // A certs-only message carries no content. The fresh object discards any signer set
            // earlier, and at least one of certificates or CRLs must be present.
            if (certificates != null || crls != null) {
              smimeSigned = new SMimeSigned((InputStream) null, SMimeSigned.IMPLICIT);
              if (certificates != null) {
                smimeSigned.setCertificates(certificates);
              }
              if (crls != null) {
                smimeSigned.setCRLs(crls);
              }
              break;
            }
            else {
              throw new IOException("Whether certificates nor crls are specified for certs-only message!");
            }
          }
          else { 
            String mimeType;
            if (dataHandler == null) {
              throw new MessagingException("Cannot send message! No data handler available!");
            }
            mimeType = dataHandler.getContentType();
            boolean messageSet = false;
            // An embedded MimeMessage is signed as it stands after saveChanges. Any other message
            // content is wrapped below like ordinary content.
            if (mimeType.startsWith("message") == true) {
              Object object = dataHandler.getContent();
              if (object instanceof MimeMessage) {
                mimeMessage = (MimeMessage) object;
                mimeMessage.saveChanges();
                messageSet = true;
              }
            }
            if (messageSet == false) {
              mimeMessage = new MimeMessage((Session)null);
              mimeMessage.setDataHandler(dataHandler);
              if (mimeType.startsWith("message") == false && mimeType.startsWith("multipart") == false) {
                if (contentTransferEncoding != null) {
                  mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                }
                if (headers != null) {
                  for (int i = 0; i < headers.length; i++) {
                    mimeMessage.setHeader(headers[i].getName(), headers[i].getValue());
                  }
                }
              }
              // saveChanges fills in the headers of the wrapped entity. Message-ID and
              // Mime-Version are then dropped because this entity is signed as inner content.
              mimeMessage.saveChanges();
              mimeMessage.removeHeader("Message-ID");
              mimeMessage.removeHeader("Mime-Version");
            }
            // The writer thread fills the pipe while smimeSigned.writeTo below drains it. Both
            // ends must run on different threads, or the pipe blocks once its buffer is full.
            PipedOutputStream po = new PipedOutputStream();
            messageStream = new PipedInputStream(po);
            // writing data to piped stream within a separate thread
            new MessageWriter(mimeMessage, po).start();
            smimeSigned.setInputStream(messageStream);
            break;
          }
        } while (true);
        smimeSigned.writeTo(os);
        // The signing counter is triggered only after the whole output was written without error.
        SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);
      } 
      catch (Exception e) {
        // Every failure, IOException included, surfaces as a MessagingException carrying only the
        // original's text.
        throw new MessagingException(e.toString());
      }
      finally {
        // Closing the read end makes a writer thread still waiting on a full pipe fail rather than
        // block.
        if (messageStream != null) {
          messageStream.close();
        }
      }
    }
    else {
      // The detached form is written as a plain multipart of its two body parts, with their
      // headers refreshed first.
      updateHeaders();
      super.writeTo(os);
    }
  }
  
  /**
   * Requests a time stamp for the signature using the given TimeStampClient.
   */
  public void requestTimeStamp(TimeStampClient tsc) {
    // Does nothing until a signed object exists, so call it after setSigner or on parsed content.
    if (smimeSigned != null) {
      smimeSigned.requestTimeStamp(tsc);
    }
  }
  
}
