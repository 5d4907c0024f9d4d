package iaik.security.smime;

import com.entrust.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * S/MIME E-mail client.
 * <P>
 * With this class you are able to send encrypted or signed S/MIME
 * e-mail messages.
 * In this release you are only allowed to send encrypted S/MIME messages.
 * To encrypt the message the addTo methods, setFrom method, addCc methods or
 * addBcc methods must be used to provide the certificates of the recipients.
 * They also provide the public keys needed for key transport or key agreement.
 * To set the encryption algorithm, use the setEncryption method.
 * <P>
 * For example:
 * <pre>
 *      SMimeMailer smimeMailer =
 *          new SMimeMailer(smtpHost, SMimeMailer.ENCRYPTED);
 *      smimeMailer.setEncryption(AlgorithmID.des_EDE3_CBC, 0);
 *      smimeMailer.setFrom("",
 *          senderAddress, certificate, AlgorithmID.rsaEncryption);
 *      smimeMailer.addTo(recipientName,
 *          recipientAddress, certificate, AlgorithmID.rsaEncryption);
 * </pre>
 */
public class SMimeMailer extends SmtpMailer {

    /** 
     * Send encrypted message. 
     */
    public static final int ENCRYPTED = 1;
    
    /** 
     * Send signed message. 
     * At this time not implemented. 
     */
    public static final int SIGNED = 2;
    
    /** 
     * Send encrypted and signed message. 
     * At this time not implemented. 
     */
    public static final int SIGNED_AND_ENCRYPTED = 3;
    
    /** 
     * Constructs a new SMimeMailer for the given SMTP host.
     * 
     * @param smtp_host the host of the SMTP server.
     * @param type the type of the S/MIME message.
     */
    public SMimeMailer (String smtp_host, int type) {
        super(smtp_host);
        this.type = type;
        this.recipientInfos = new Vector();
    }

    
    /**
     * Compose the sender.
     *
     * @param displayText the text, which the receiver are likely to see
     * @param emailAddress the e-mail address of the sender.
     * @param cert the certificate of the sender
     * @param keyAlgorithmID  the algorithm used to transport the content encryption key.
     */
    public void setFrom(String displayText, String emailAddress, X509Certificate cert, AlgorithmID keyAlgorithmID) {
        setFrom(displayText, emailAddress);
        try {
        		// The address is already added above even if this fails; only the RecipientInfo is
        		// skipped, and the error is kept for sendMail.
        		recipientInfos.addElement(new RecipientInfo(cert, keyAlgorithmID));    
        } catch (NoSuchAlgorithmException ex) {
            keyTransportError = ex;
        }
    }


    /**
     * Compose the recipient.
     *
     * @param displayText the text, which the receiver are likely to see
     * @param emailAddress the e-mail address of the recipient.
     * @param cert the certificate of the recipient
     * @param keyAlgorithmID  the algorithm to transport the content encryption key.
     */
    public void addTo(String displayText, String emailAddress, X509Certificate cert, AlgorithmID keyAlgorithmID) {
        addTo(displayText, emailAddress);
        try {
        		recipientInfos.addElement(new RecipientInfo(cert, keyAlgorithmID));    
        } catch (NoSuchAlgorithmException ex) {
            keyTransportError = ex;
        }
    }

    
    /**
     * Compose the "Carbon Copy"-recipient.
     *
     * @param displayText the text, which the receiver are likely to see
     * @param emailAddress the e-mail address of the receiver.
     * @param cert the certificate of the recipient
     * @param keyAlgorithmID  the algorithm to transport the content encryption key.
     */
    public void addCc(String displayText, String emailAddress, X509Certificate cert, AlgorithmID keyAlgorithmID) {
        addCc(displayText, emailAddress);
        try {
    			recipientInfos.addElement(new RecipientInfo(cert, keyAlgorithmID));    
        } catch (NoSuchAlgorithmException ex) {
            keyTransportError = ex;
        }
    }

    
    /**
     * Compose the "Blind Carbon Copy"-recipient.
     *
     * @param displayText the text, which the receiver are likely to see
     * @param emailAddress the e-mail address of the receiver.
     * @param cert the certificate of the recipient
     * @param keyAlgorithmID  the algorithm to transport the content encryption key.
     */
    public void addBcc(String displayText, String emailAddress, X509Certificate cert, AlgorithmID keyAlgorithmID) {
        addBcc(displayText, emailAddress);
				try {
	    			recipientInfos.addElement(new RecipientInfo(cert, keyAlgorithmID));    
				} catch (NoSuchAlgorithmException ex) {
				    keyTransportError = ex;
				}
    }

    
    /** 
     * Add additional fields to the mail header.
     *
     * @param attribute attribute to add to the mail header.
     */
    public void addAdditionalField(String attribute) {
        additionalFields.addElement(attribute);
    }
    
    /**
     * Adds the current <Code>Date</Code> to the mail header.
     */
    public void addDate() {
        addDate(new Date());
    }
    
    /**
     * Adds a given <Code>Date</Code> to the mail header.
     *
     * @param date the date you want to add to the mail header.
     */
    public void addDate(Date date) {
        StringBuffer dateHeader = new StringBuffer();
        
        dateHeader.append("Date: ");
        
        // Locale.US keeps day and month names in English whatever the default locale is. The
        // offset below uses this formatter's time zone and includes daylight saving for the given
        // instant.
        SimpleDateFormat formatter =
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        
        dateHeader.append(formatter.format(date));
        
        // the offset from Greenwich in minutes
        int offsetMinutes = formatter.getTimeZone().getOffset(date.getTime()) / 60000;
        // The sign is taken before abs so that integer division on the magnitude cannot lose it;
        // -30 minutes gives " -0030".
        dateHeader.append(offsetMinutes < 0 ? " -" : " +");
        offsetMinutes = Math.abs(offsetMinutes);

        // the offset written as hhmm
        String timeOffset =
            String.valueOf(offsetMinutes / 60 * 100 + offsetMinutes % 60);
        
        // pad the offset with leading zeros to four digits
        int len = timeOffset.length();
        // Pads to four digits, so 530 becomes "0530" and 0 becomes "0000".
        while (len++ < 4) {
            dateHeader.append("0");
        }
            
        dateHeader.append(timeOffset);
        
        addAdditionalField(dateHeader.toString());
    }

    
    /**
     * Sets the encryption algorithm to use for content encryption.
     *
     * @param contentEncryptionAlgorithm encryption algorithm to use for 
     *        content encryption.
     * @param keyLength sets the desired key length that must be used by the
     *        algorithm. Only usable for variable key length algorithms.
     */
    public void setEncryption(AlgorithmID contentEncryptionAlgorithm, int keyLength) {
        this.encryptionAlgorithm = contentEncryptionAlgorithm;
        // This is not validated here. The class example passes 0 with a fixed-length algorithm.
        this.keyLength = keyLength;
    }

    
    /**
     * Sets the secure random number generator used by this class.
     * The default <Code>SecureRandom</Code> supplied by the Entrust 
     * provider will be used in the default case. The random number 
     * generator is used to create the Message-ID of the mail.
     */
    public void setSecureRandom(SecureRandom secureRandom) {
    	    this.secureRandom = secureRandom;
    }

    
    /**
     * Sends the composed mail.
     *
     * @throws SmtpException if an error occurs while processing the mail.
     */
    public boolean sendMail() throws SmtpException {
        try {    
            // Checked first so that no content is built or encrypted for an unsupported type.
            if (type != ENCRYPTED) {
                throw new SmtpException("At this time only SMIME_ENCRYPTED is implemented.");        
            }
            // Rethrows the NoSuchAlgorithmException of the most recent failed
            // setFrom/addTo/addCc/addBcc; the catch below turns it into an SmtpException. Each
            // later failure overwrites the earlier one.
            if (keyTransportError != null) {
                throw keyTransportError;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Auto-flush is on, so each println reaches the byte buffer before toByteArray is
            // read.
            PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, true);

            // Everything written to printWriter becomes the plaintext that is encrypted. Fields
            // added through this class's addAdditionalField, including addDate, land here inside
            // the encrypted content, not in the outer mail headers.
            writeHeaders(printWriter); 
                                             
            for (int i = 0; i < additionalFields.size(); i++) {
                printWriter.println(additionalFields.elementAt(i));
            }
                           
            writeBody(printWriter);

            SMimeEncrypted smimeEncrypted = new SMimeEncrypted(byteArrayOutputStream.toByteArray(), 
                encryptionAlgorithm, keyLength);
            
            RecipientInfo[] recipientInfoArray = new RecipientInfo[recipientInfos.size()];
            
            // The array length equals the Vector size, so the recipient order matches the order of
            // the setFrom/add calls.
            recipientInfos.copyInto(recipientInfoArray);
                
            smimeEncrypted.setRecipientInfos(recipientInfoArray);

		    // Chosen lazily on the first send and kept for later sends. It is only used for the
		    // Message-ID bytes below.
		    if (secureRandom==null) {
		        secureRandom = Entrust.getDefaultSecureRandomInstance();
		    }
        
            byte[] messageText = Util.Base64Encode(smimeEncrypted.toByteArray());
            this.setText(Util.toASCIIString(messageText));

            // create some Message-ID
            byte rndBytes[] = new byte[10];
            // Ten random bytes give each sent mail a distinct Message-ID.
            secureRandom.nextBytes(rndBytes);
            String hexChars = Util.toString(rndBytes);
            super.addAdditionalField("Message-ID: <" + hexChars + ">");

            // These super.addAdditionalField calls go to the outer, unencrypted headers. The body
            // set by setText is the Base64 of the DER-encoded encrypted message, which is why
            // Content-Transfer-Encoding is base64.
            super.addAdditionalField("MIME-Version: 1.0");
            super.addAdditionalField("Content-Type: application/x-pkcs7-mime;");
            super.addAdditionalField("\tname=\"smime.p7m\"");
            super.addAdditionalField("Content-Transfer-Encoding: base64");
            super.addAdditionalField("Content-Disposition: attachment;");
            super.addAdditionalField("\tfilename=\"smime.p7m\"");
        
            return super.sendMail();
    
        } catch (NoSuchAlgorithmException ex) {
            throw new SmtpException("Encryption Error: " + ex.getMessage());
        } catch (SMimeException ex) {
            throw new SmtpException("Encryption Error: " + ex.getMessage());
        }
    }

    /** 
     * Returns a <Code>String</Code> representation of this object. 
     * It may contain the entire mail body, headers and any third party attachment.
     *
     * @return the <Code>String</Code> representation of this object.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append("S/MIME EMail type: ");
        
        switch (type) {
            case ENCRYPTED: 
                result.append("ENCRYPTED\n");
                break;
            case SIGNED:
                result.append("SIGNED\n");
                break;
            case SIGNED_AND_ENCRYPTED:
                result.append("SIGNED_AND_ENCRYPTED\n");
                break;
            default:
                result.append("undefined\n");
        }

        result.append("Content encryption algorithm: ");
        // Prints "none" when setEncryption was never called.
        result.append((encryptionAlgorithm == null ? "none" : encryptionAlgorithm.getName()) + "\n");

        result.append("Key length [bits]: " + keyLength + "\n\n");

        result.append(super.toString());
        
        return result.toString();
    }

    Vector additionalFields = new Vector();
    Vector recipientInfos;
    AlgorithmID encryptionAlgorithm;
    int keyLength;
    // set when the key transport algorithm of a sender or recipient is not available
    NoSuchAlgorithmException keyTransportError;
    
    /**
     * Zero matches none of the type constants, so toString prints "undefined" until the
     * constructor sets the type.
     */
    int type = 0;
    SecureRandom secureRandom;
}
