// Stand-in for the toolkit's security provider: hands out the JDK's SecureRandom.
package com.entrust.toolkit.security.provider;

import java.security.SecureRandom;

public class Entrust {

  public static SecureRandom getDefaultSecureRandomInstance() {
    return new SecureRandom();
  }
}
