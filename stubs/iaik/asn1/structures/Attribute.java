// Stand-in for the ASN.1 library's Attribute: an attribute type and its values.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute extends ASN1Object {

  public Attribute(ObjectID type, ASN1Object[] values) {
    super(new org.bouncycastle.asn1.cms.Attribute((ASN1ObjectIdentifier) type.toEncodable(), set(values)));
  }

  private static DERSet set(ASN1Object[] values) {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object value : values)
      v.add(value.toEncodable());
    return new DERSet(v);
  }
}
