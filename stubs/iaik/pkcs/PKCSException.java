// Stand-in for the PKCS library's PKCSException.
package iaik.pkcs;

public class PKCSException extends Exception {

  public PKCSException(String message) {
    super(message);
  }
}
