// Stand-in for the ASN.1 library's DerInputStream: reads DER (or BER) elements one by one.
package iaik.asn1;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DerInputStream extends FilterInputStream {

  public DerInputStream(InputStream is) {
    super(is);
  }

  /** Reads the tag and length of a SEQUENCE; the stream is then at its first component. */
  public DerInputStream readSequence() throws IOException {
    return readHeader(0x30, 0xff);
  }

  /** Reads the tag and length of a constructed context specific element; the stream is then at its content. */
  public DerInputStream readContextSpecific() throws IOException {
    return readHeader(0xa0, 0xe0);
  }

  public ObjectID readObjectID() throws IOException {
    return new ObjectID(ASN1ObjectIdentifier.getInstance(new ASN1InputStream(this).readObject()));
  }

  private DerInputStream readHeader(int tag, int mask) throws IOException {
    int t = read();
    if (t < 0 || (t & mask) != tag)
      throw new IOException("Unexpected ASN.1 tag: " + t);
    int length = read();
    for (int i = (length > 0x80) ? length & 0x7f : 0; i > 0; i--) {
      if (read() < 0)
        throw new EOFException();
    }
    return this;
  }
}
