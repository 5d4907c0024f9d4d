// Stand-in for the utility library's SmtpException: a mail could not be sent.
package iaik.utils;

public class SmtpException extends Exception {

  public SmtpException(String message) {
    super(message);
  }
}
