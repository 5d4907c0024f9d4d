// Stand-in for the toolkit's TimeStampException: a time stamp could not be made.
package com.entrust.toolkit.exceptions;

public class TimeStampException extends Exception {

  public TimeStampException(String message) {
    super(message);
  }
}
