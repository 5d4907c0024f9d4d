// Stand-in for the ASN.1 library's INTEGER.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {

  public INTEGER(int value) {
    super(new ASN1Integer(value));
  }
}
