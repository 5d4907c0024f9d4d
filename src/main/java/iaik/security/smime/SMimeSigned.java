package iaik.security.smime;

import com.entrust.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class is used to create signed MIME messages.
 *
 */
public class SMimeSigned extends SignedDataStream {

    AlgorithmID digestAlgorithm = AlgorithmID.sha;
    int defaultSignerIndex = 0;

    /**
     * Constructs an empty SMimeSigned object with the given data as content.
     *
     * @param data The data to be signed.
     * @param signatureMode One of IMPLICIT known from {@link SignedDataStream} or EXPLICIT
     * known from {@link SignedDataStream}.
     * @throws IOException if an error occurs while constructing this class.
     */
    public SMimeSigned(byte[] data, int signatureMode) throws IOException {
        this((InputStream)null, signatureMode);

        // With null data the content stream stays unset, as with the InputStream constructor given
        // null.
        if (data != null) {
            setInputStream(new ByteArrayInputStream(data));
        }
    }

    /**
     * Constructs an empty SMimeSigned object with the given InputStream as content.
     *
     * @param inputStream Sets the input stream with the data to be signed.
     * @param signatureMode One of IMPLICIT known from {@link SignedDataStream} or EXPLICIT
     * known from {@link SignedDataStream}.
     * @throws IOException if an error occurs while constructing this class.
     */
    public SMimeSigned(InputStream inputStream, int signatureMode) throws IOException {
        super(inputStream, signatureMode);
    }

    /**
     * Constructs an empty SMimeSigned object with the given InputStream as content.
     *
     * @param inputStream Sets the input stream with the data to be signed.
     * @param algorithms The specified digest algorithms will be supported by this
     *                   SMimeSigned object.
     * @throws IOException if an error occurs while constructing this class.
     */
    public SMimeSigned(InputStream inputStream, AlgorithmID[] algorithms) throws IOException {
        super(inputStream, algorithms);
    }


    /**
     * Constructs an SMimeSigned object by decoding the given InputStream.
     *
     * @param inputStream An InputStream containing a DER encoded SMimeSigned Object.
     * @throws IOException if an error occurs while constructing this class.
     */
    public SMimeSigned(InputStream inputStream) throws IOException {
        // Decoding needs no signature mode; it comes from the encoded SignedData.
        decode(inputStream);
    }

    /**
     * Decodes the SMimeSigned Object contained in the given InputStream.
     *
     * @param inputStream An InputStream containing a DER encoded SMimeSigned Object.
     * @throws IOException if an error occurs while decoding or the content type is not SignedData.
     */
    public void decode(InputStream inputStream) throws IOException {
        if (!(inputStream instanceof DerInputStream)) {
            inputStream = new DerInputStream(inputStream);
        }

        DerInputStream derStream = (DerInputStream)inputStream;
        // The input must be a full ContentInfo: a SEQUENCE holding the content-type OID followed
        // by the [0] explicit content, which readContextSpecific enters. This is the same wrapper
        // that toByteArray and writeTo produce.
        derStream = derStream.readSequence();

        ObjectID contentType = derStream.readObjectID();
        if (!contentType.equals(ObjectID.pkcs7_signedData)) {
            throw new IOException("Content type not SignedData!");
        }

        derStream = derStream.readContextSpecific();

        try {
            super.decode(derStream);
        } catch (PKCSParsingException ex) {
            // The parse error becomes an IOException with a fixed message.
            throw new IOException("Unable to parse SignedData!");
        }
    }

    /**
     * Adds a normal signature (<code>content type</code> attribute, <code>signing time</code>
     * attribute and <code>SMIME Capablitlites</code> attribute) with the given key
     * to this signed-data object.
     *
     * @param privateKey The private key to sign this signed object with.
     * @param signerIdentifier The signer information.
     *
     * @see iaik.asn1.structures.Attribute
     */
    public void addSigner(PrivateKey privateKey, IssuerAndSerialNumber signerIdentifier)
    throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {

        Attribute contentTypeAttribute = new Attribute(ObjectID.contentType,
                                                       new ASN1Object[] { ObjectID.pkcs7_data });

        Attribute signingTimeAttribute = new Attribute(ObjectID.signingTime,
                                                       new ASN1Object[] {
                                                           (new ChoiceOfTime()).toASN1Object() });

        SEQUENCE smimeCapabilities = new SEQUENCE();

        SEQUENCE cap = new SEQUENCE();
        // SMIMECapabilities are listed in order of preference: 3DES first, then RC2 with 128, 64
        // and 40 effective key bits, then DES.
        cap.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
        smimeCapabilities.addComponent(cap);

        cap = new SEQUENCE();
        cap.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        cap.addComponent(new INTEGER(128));
        smimeCapabilities.addComponent(cap);

        cap = new SEQUENCE();
        cap.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        cap.addComponent(new INTEGER(64));
        smimeCapabilities.addComponent(cap);

        cap = new SEQUENCE();
        cap.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        cap.addComponent(new INTEGER(40));
        smimeCapabilities.addComponent(cap);

        cap = new SEQUENCE();
        cap.addComponent(AlgorithmID.des_CBC.getAlgorithm());
        smimeCapabilities.addComponent(cap);

        Attribute smimeCapsAttribute = new Attribute(ObjectID.symmetricCapabilities,
                                                     new ASN1Object[] { smimeCapabilities});

        SignerInfo signerInfo;

        String keyAlgorithm = privateKey.getAlgorithm();

        // RSA and DSA are matched case-sensitively, while EC/ECDSA are matched ignoring case. Any
        // other key algorithm is rejected before anything is added.
        if (keyAlgorithm.equals("RSA")) {
            // key is an RSA key
            signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, privateKey);
        	} else if (keyAlgorithm.equals("DSA")) {
        		// key is a DSA key
	            signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm,
	                AlgorithmID.dsaX957, privateKey);
    		} else if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) { 
			    // key is an EC key   
  				signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm,                               
  					AlgorithmID.ecdsaWithSHA1, privateKey);  
      } else {
            throw new InvalidKeyException("Invalid key algorithm: " +
                privateKey.getAlgorithm());
        }

        // These become signed attributes; the content type is fixed to pkcs7_data and the signing
        // time is the moment addSigner ran.
        signerInfo.setAuthenticatedAttributes(new Attribute[] {
                contentTypeAttribute, signingTimeAttribute, smimeCapsAttribute});
        // Appended at the end, so verify() still checks index 0 while requestTimeStamp(client)
        // targets this newest signer.
        addSignerInfo(signerInfo);
    }

    /**
     * Verifies the signature of the first signer.
     *
     * @return The signer's certificate, if the signature could be verified.
     *
     * @throws SignatureException if the signature could not be verified.
     */
    public X509Certificate verify() throws SignatureException {
        return verify(defaultSignerIndex);
    }

    /**
     * Verifies the signature of the first signer.
     *
     * @param key The signer's public key.
     *
     * @throws SignatureException if the signature could not be verified.
     */
    public void verify(PublicKey key) throws SignatureException {
        verify(key, defaultSignerIndex);
    }

    /**
     * Returns an indicator for implicit or explicit signatures.
     *
     * @return An indicator for implicit or explicit signatures.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Converts this object into a byte array by adding an outer "ContentInfo"
     * SEQUENCE.
     *
     * @return A byte array representing this SMimeSigned.
     *
     * @see ContentInfoStream
     * @exception PKCSException If an error occurs during encoding.
     */
    public byte[] toByteArray() throws PKCSException {
        return DerCoder.encode((new ContentInfoStream(this)).toASN1Object());
    }

    /**
     * Returns an ASN1Object representing this SMimeSigned.
     *
     * @return An ASN1Object representing this SMimeSigned.
     *
     * @exception PKCSException If an error occurs during encoding.
     */
    public ASN1Object toASN1Object() throws PKCSException {
        // A negative block_size means none was set; it falls back to 2048. A size set earlier by
        // writeTo stays in effect here.
        if (block_size < 0) {
            block_size = 2048;
        }

        return toASN1Object(block_size);
    }

    /**
     * Encodes this object to the given output stream.
     *
     * @param out The OutputStream to receive this SMimeSigned.
     *
     * @exception IOException If an error occurs during encoding.
     */
    public void writeTo(OutputStream out) throws java.io.IOException {
        writeTo(out, 2048);
    }

    /**
     * Encodes this object to the given output stream.
     *
     * @param out The OutputStream to receive this SMimeSigned.
     * @param block_size The block size to use for encoding.
     *
     * @exception IOException If an error occurs during encoding.
     */
    public void writeTo(OutputStream out, int block_size) throws java.io.IOException {
        // This overwrites the field, so it also changes the block size used by later toASN1Object
        // calls.
        this.block_size = block_size;
        try {
            DerCoder.encodeTo((new ContentInfoStream(this)).toASN1Object(), out);
        } catch (Exception ex) {
            // Any encoding failure, including PKCSException, is reported as an IOException
            // carrying the exception's toString.
            throw new IOException(ex.toString());
        }
    }

    /** Returns a String representation for this SMimeSigned object. */
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append("mode: ");
        // Any mode other than IMPLICIT is reported as explicit.
        if (mode == IMPLICIT) {
            result.append("implicit\n");
        } else {
            result.append("explicit\n");
        }

        result.append(super.toString() + "\n\n");

        return result.toString();
    }

    /**
     * Requests a timestamp token from a TSA for the last signer info of
     * this SignedDataStream. This method can only be called if the
     * signer information have been set already, i.e. after method verify has been called
     * successfully or method sign has been called.
     *
     * @param client the time stamp client for the TSA
     */
    public void requestTimeStamp(TimeStampClient client) {
    		if (signer_infos.isEmpty()) {
			return;
		} 
		
		// Timestamps only the most recently added signer; with no signers it does nothing.
		SignerInfo signerInfo = (SignerInfo) signer_infos.lastElement(); 
		if (signerInfo == null) {
			return;
		}		
    		signerInfo.requestTimeStamp(client);
    }

    /**
     * Requests a timestamp token from a TSA for the signer info at the given
     * index of this SignedDataStream. This method can only be called if the
     * signer information have been set already, i.e. after method verify has been called
     * successfully or method sign has been called.
     *
     * @param client the time stamp client for the TSA
     * @param index the index of the signer info to be root for the time stamp token.
     */
    public void requestTimeStamp(TimeStampClient client, int index) {
		if (signer_infos.isEmpty()) {
	    	return;
	 	} 

		// An index past the end is ignored silently instead of throwing.
		if (index >= signer_infos.size()) {
		    return;
		} 

		SignerInfo signerInfo = (SignerInfo) signer_infos.get(index); 
		if (signerInfo == null) {
		    return;
		}

		signerInfo.requestTimeStamp(client);
  	}
  }
