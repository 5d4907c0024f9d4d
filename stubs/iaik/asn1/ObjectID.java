// Stand-in for the ASN.1 library's ObjectID: an object identifier and the ones the S/MIME classes name.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");
  public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
  public static final ObjectID symmetricCapabilities = new ObjectID("1.2.840.113549.1.9.15");

  public ObjectID(String id) {
    this(new ASN1ObjectIdentifier(id));
  }

  public ObjectID(ASN1ObjectIdentifier id) {
    super(id);
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && toEncodable().equals(((ObjectID) o).toEncodable());
  }

  public int hashCode() {
    return toEncodable().hashCode();
  }
}
