// Stand-in for the utility library's Base64InputStream: decodes base64, skipping line breaks.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {

  public Base64InputStream(InputStream is) {
    super(Base64.getMimeDecoder().wrap(is));
  }
}
