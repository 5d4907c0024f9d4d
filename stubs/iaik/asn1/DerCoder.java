// Stand-in for the ASN.1 library's DerCoder: DER encoding through Bouncy Castle.
package iaik.asn1;

import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;

public class DerCoder {

  public static byte[] encode(ASN1Object object) {
    try {
      return object.toEncodable().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new InternalErrorException(e);
    }
  }

  public static void encodeTo(ASN1Object object, OutputStream os) throws IOException {
    os.write(encode(object));
    os.flush();
  }
}
