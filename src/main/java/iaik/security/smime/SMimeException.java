package iaik.security.smime;

/**
 * Signals an error while processing S/MIME content.
 */
public class SMimeException extends Exception {

  /**
   * The message is the only information carried. Causes are passed on as their message text.
   */
  public SMimeException(String message) {
    super(message);
  }
}
