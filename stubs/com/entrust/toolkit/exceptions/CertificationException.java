// Stand-in for the toolkit's CertificationException: a certificate could not be validated.
package com.entrust.toolkit.exceptions;

public class CertificationException extends Exception {

  public CertificationException(String message) {
    super(message);
  }
}
