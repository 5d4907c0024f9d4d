// Stand-in for the PKCS library's PKCSParsingException: a PKCS structure could not be parsed.
package iaik.pkcs;

import java.io.IOException;

public class PKCSParsingException extends IOException {

  public PKCSParsingException(String message) {
    super(message);
  }
}
