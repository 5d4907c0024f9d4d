/*
 * Maps the S/MIME MIME types to this package's content objects for JavaMail. getContent picks a
 * reader class from the subtype of the data source's content type, and writeTo hands each
 * supported content object its own writeTo. For application/pkcs7-mime it chooses between signed
 * and enveloped data from the smime-type parameter or, when that is absent, from the type OID of
 * the DER ContentInfo. A MessagingException is rethrown as an IOException that carries only its
 * message.
 */
package iaik.security.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

/**
 * The JavaMail content handler for the S/MIME types, registered in META-INF/mailcap:
 * it reads a received part into the matching S/MIME object and writes an S/MIME
 * object that is set as content.
 */
public class SMimeContentHandler implements DataContentHandler {

  /**
   * Advertises no data flavors; getTransferData ignores the flavor it is asked for and returns the
   * same object as getContent.
   */
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[0];
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    return getContent(ds);
  }

  public Object getContent(DataSource ds) throws IOException {
    try {
      ContentType contentType = new ContentType(ds.getContentType());
      String subType = contentType.getSubType().toLowerCase();
      // endsWith matches both spellings, so the subtypes "x-pkcs10" and "pkcs10" both land here;
      // the same holds for "x-pkcs7-signature" and "pkcs7-signature" below.
      if (subType.endsWith("pkcs10")) {
        return new PKCS10Content(ds);
      }
      if (subType.endsWith("pkcs7-signature")) {
        return new JMailSMimeSigned(ds.getInputStream());
      }
      // Only the exact subtype "signed", as in multipart/signed, reaches this branch.
      if (subType.equals("signed")) {
        return new SignedContent(ds);
      }
      // pkcs7-mime: signed or enveloped data
      String sMimeType = contentType.getParameter("smime-type");
      boolean signed;
      // Without the parameter, a stream is opened on the data source and closed right after
      // reading. The code enters its outer SEQUENCE and compares the first OID with signedData.
      // The content objects below then receive the data source itself, not this stream.
      if (sMimeType == null) {
        try (InputStream is = ds.getInputStream()) {
          signed = new DerInputStream(is).readSequence().readObjectID().equals(ObjectID.pkcs7_signedData);
        }
      }
      else {
        // Any value other than enveloped-data, such as signed-data or certs-only, is treated as
        // signed.
        signed = !sMimeType.equalsIgnoreCase("enveloped-data");
      }
      return signed ? new SignedContent(ds) : new EncryptedContent(ds);
    }
    catch (MessagingException e) {
      throw new IOException(e.getMessage());
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    try {
      // Only these four types are written; anything else is refused with an IOException that names
      // its class and the requested MIME type.
      if (obj instanceof SignedContent) {
        ((SignedContent) obj).writeTo(os);
      }
      else if (obj instanceof EncryptedContent) {
        ((EncryptedContent) obj).writeTo(os);
      }
      else if (obj instanceof PKCS10Content) {
        ((PKCS10Content) obj).writeTo(os);
      }
      else if (obj instanceof SMimeSigned) {
        ((SMimeSigned) obj).writeTo(os);
      }
      else {
        throw new IOException("Cannot write " + obj.getClass().getName() + " as " + mimeType);
      }
    }
    catch (MessagingException e) {
      throw new IOException(e.getMessage());
    }
  }
}
