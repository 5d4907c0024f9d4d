// Stand-in for the toolkit's UserNotLoggedInException: the user is not logged in.
package com.entrust.toolkit.exceptions;

public class UserNotLoggedInException extends Exception {

  public UserNotLoggedInException(String message) {
    super(message);
  }
}
