package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default canonicalizer for S/MIME content. Output streams are wrapped
 * for canonicalization unless the content transfer encoding is binary.
 * Other implementations of the Canonicalizer interface could be used to add
 * functionality.
 */
public class DefaultCanonicalizer
  implements Canonicalizer {

  DefaultCanonicalizer() {
  }

  public OutputStream canonicalizeOutputStream(OutputStream os, String contentType, String contentTransferEncoding) {
    // Any transfer encoding not containing "binary", including none at all, gets canonicalization;
    // binary content passes through unchanged.
    if (contentTransferEncoding == null || contentTransferEncoding.indexOf("binary") == -1)
      return new CanonicalOutputStream(os);
    return os;
  }

  public InputStream canonicalizeInputStream(LineInputStream lis, String contentType) {
    // Reading always wraps the stream, whatever the content type.
    return new CanonicalPartInputStream(lis,contentType);
  }
    
}
