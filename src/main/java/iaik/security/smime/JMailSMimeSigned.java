/*
 * Extends SMimeSigned so that a write first sends an attached body part that has not yet been
 * written, then the signed data, and fires the SMIME_SIGNING counter event after a successful
 * write. The constructors only pass their arguments on to the superclass.
 */
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JMailSMimeSigned extends SMimeSigned {
  
  SMimeBodyPart bodyPart = null;
  
  public JMailSMimeSigned(InputStream is, int digestAlgorithm)
       throws IOException {
    super(is,digestAlgorithm);
  }
  
  public JMailSMimeSigned(byte[] messageDigest, int digestAlgorithm)
       throws IOException {
    super(messageDigest,digestAlgorithm);
  }
  
  public JMailSMimeSigned(InputStream is, AlgorithmID[] digestAlgorithms)
       throws IOException {
    super(is,digestAlgorithms);
  }
  
  public JMailSMimeSigned(InputStream is)
       throws IOException {
    super(is);
  }
  
  /**
   * Writes into memory through writeTo. Any failure is rethrown as a PKCSException that keeps only
   * the message.
   */
  public byte[] toByteArray()
       throws PKCSException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      writeTo(baos);
      return baos.toByteArray();
    }
    catch (Exception e) {
      throw new PKCSException(e.getMessage());
    }
  }
  
  public void writeTo(OutputStream os)
       throws IOException
  {
    // Uses a 2048-byte block size when none is given.
    writeTo(os,2048);
  }
  
  public void writeTo(OutputStream os, int buffer_size)
       throws IOException
  {
    this.block_size = buffer_size;
    try {
      if(bodyPart != null) {
        // The written flag is set by SMimeBodyPart.writeTo, so a part that already wrote itself is
        // not written onto the stream a second time.
        if(!bodyPart.written)
          bodyPart.writeTo(os);
      }
      super.writeTo(os,buffer_size);
      SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);
    }
    catch(Exception e) {
      // Every failure becomes an IOException carrying only the original's toString.
      throw new IOException(e.toString());
    }
  }
}
