package iaik.security.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes content in canonical form: every line ending (CR, LF or CRLF) as CRLF.
 */
class CanonicalOutputStream extends FilterOutputStream {

  private int last = -1;

  /**
   * Each CR that is not followed by LF gets an LF, and each LF without a CR before it gets a CR.
   * So "a\nb\r\nc\rd" is written as "a\r\nb\r\nc\r\nd". Array writes inherited from
   * FilterOutputStream also come through here one byte at a time.
   */
  CanonicalOutputStream(OutputStream os) {
    super(os);
  }

  /**
   * The LF for a lone CR is only added when the next byte arrives, so the byte after a CR decides
   * the line ending.
   */
  public void write(int c) throws IOException {
    if (last == '\r' && c != '\n')
      out.write('\n');
    else if (c == '\n' && last != '\r')
      out.write('\r');
    out.write(c);
    // Holds the last byte written. It starts at -1, so an LF as the very first byte still gets its
    // CR.
    last = c;
  }
}
