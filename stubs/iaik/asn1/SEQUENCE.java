// Stand-in for the ASN.1 library's SEQUENCE.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ASN1Object {

  private final ASN1EncodableVector components = new ASN1EncodableVector();

  public SEQUENCE() {
    super(null);
  }

  public void addComponent(ASN1Object component) {
    components.add(component.toEncodable());
  }

  public ASN1Encodable toEncodable() {
    return new DERSequence(components);
  }
}
