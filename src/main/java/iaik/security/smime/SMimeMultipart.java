package iaik.security.smime;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A <CODE>SMimeMultipart</CODE> object will contain multiple <CODE>BodyPart</CODE>
 * objects.
 *
 */
public class SMimeMultipart extends MimeMultipart {
    /**
     * Construct a SMimeMultipart object from a DataSource by invoking
     * the <CODE>MimeMultipart</CODE> constructor.
     *
     * @param ds     the DataSource
     * @exception    MessagingException if a parsing error occurs
     */
    public SMimeMultipart(DataSource ds) throws MessagingException {
        super(ds);
    }

    /**
     * Create an empty SMimeMultipart object.
     */
    public SMimeMultipart() {
        super();
    }

    /**
     * Create an empty SMimeMultipart object of the given
     * subtype.
     */
    public SMimeMultipart(String subtype) {
        super(subtype);
    }

    /**
     * Updates the headers by delegating to <CODE>MimeMultipart</CODE>.
     */
    protected void updateHeaders() throws MessagingException {
        // Kept protected so that this package can call it; it adds nothing to MimeMultipart.
        super.updateHeaders();
    }

    void checkParts() throws MessagingException {
        // every part must be an SMimeBodyPart
        for (Enumeration e = parts.elements(); e.hasMoreElements();) {
            // A part that is not a MimeBodyPart fails this cast with ClassCastException before the
            // check below.
            MimeBodyPart mbp = (MimeBodyPart)e.nextElement();

            // Stops at the first offending part. An empty multipart passes.
            if (!(mbp instanceof SMimeBodyPart)) {
                throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
            }
        }
    }
 }
