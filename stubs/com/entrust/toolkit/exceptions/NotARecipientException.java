// Stand-in for the toolkit's NotARecipientException: the user is no recipient of the message.
package com.entrust.toolkit.exceptions;

public class NotARecipientException extends Exception {

  public NotARecipientException(String message) {
    super(message);
  }
}
