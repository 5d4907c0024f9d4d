// Stand-in for the toolkit's RevocationWarningException: a certificate's revocation status is in doubt.
package com.entrust.toolkit.exceptions;

public class RevocationWarningException extends Exception {

  public RevocationWarningException(String message) {
    super(message);
  }
}
