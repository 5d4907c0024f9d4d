// Stand-in for the ASN.1 library's ASN1Object: an ASN.1 value held as a Bouncy Castle object.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class ASN1Object {

  private final ASN1Encodable value;

  public ASN1Object(ASN1Encodable value) {
    this.value = value;
  }

  /** Returns the value as a Bouncy Castle object. */
  public ASN1Encodable toEncodable() {
    return value;
  }
}
