// Stand-in for the X.509 library's KeyUsage extension: the key usage bits of a certificate.
package iaik.x509.extensions;

public class KeyUsage {

  public static final int digitalSignature = 0;
  public static final int nonRepudiation = 1;

  private final boolean[] bits;

  public KeyUsage(boolean[] bits) {
    this.bits = bits;
  }

  public boolean isSet(int usage) {
    return usage < bits.length && bits[usage];
  }
}
