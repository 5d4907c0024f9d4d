// Stand-in for the toolkit's User (the sign-in service is not rebuilt): a user whose key and certificate are there once logged in.
package com.entrust.toolkit;

import com.entrust.toolkit.exceptions.UserNotLoggedInException;

public class User {

  private KeyAndCertificateSource credentials;

  public void login(KeyAndCertificateSource credentials) {
    this.credentials = credentials;
  }

  /** Returns the user's decryption key and certificate. */
  public KeyAndCertificateSource getKeyAndCertificateSource() throws UserNotLoggedInException {
    if (credentials == null)
      throw new UserNotLoggedInException("User is not logged in");
    return credentials;
  }
}
