/*
 * Declares hooks that wrap an outgoing stream, given content type and transfer encoding, and an
 * incoming line stream, for canonicalizing S/MIME content.
 */
package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Canonicalizer {

  public OutputStream canonicalizeOutputStream(OutputStream os, String contentType, String contentTransferEncoding)
       throws IOException;

  public InputStream canonicalizeInputStream(LineInputStream lis, String contentType)
       throws IOException;

}
