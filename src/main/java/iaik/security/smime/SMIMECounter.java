/*
 * Keeps one lazily created shared Observable through which S/MIME code reports each completed
 * operation. trigger marks the instance changed and passes the operation code, boxed as an
 * Integer, to every registered observer.
 */
package iaik.security.smime;

import java.util.Observable;

public class SMIMECounter
  extends Observable {

  private static SMIMECounter instance  = null;

  /**
   * Operation codes sent to observers. The classes shown here pass SMIME_SIGNING, SMIME_ENCRYPTION
   * and SMIME_DECRYPTION.
   */
  protected static final int  LOGIN                        = 0;
  protected static final int  PKCS7_SIGNING                = 1;
  protected static final int  PKCS7_VERIFICATION           = 2;
  protected static final int  PKCS7_ENCRYPTION             = 3;
  protected static final int  PKCS7_DECRYPTION             = 4;
  protected static final int  SSL_MUTUAL_AUTHENTICATION    = 5;
  protected static final int  SSL_SERVER_AUTHENTICATION    = 6;
  protected static final int  UNKNOWN_TRANSACTION          = 7;
  protected static final int  XML_SIGNING                  = 8;
  protected static final int  XML_VERIFICATION             = 9;
  protected static final int  XML_ENCRYPTION               = 10;
  protected static final int  XML_DECRYPTION               = 11;
  protected static final int  SMIME_SIGNING                = 12;
  protected static final int  SMIME_VERIFICATION           = 13;
  protected static final int  SMIME_ENCRYPTION             = 14;
  protected static final int  SMIME_DECRYPTION             = 15;

  protected SMIMECounter() {
  }

  /**
   * Creates the instance on the first call and returns that same instance afterwards.
   */
  public static SMIMECounter getInstance() {
    if (instance == null) {
      instance = new SMIMECounter();
    }
    return instance;
  }

  protected void trigger(int transaction) {
    // Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
    // flag again, so every trigger needs this call.
    super.setChanged();
    super.notifyObservers(Integer.valueOf(transaction));
  }
}
