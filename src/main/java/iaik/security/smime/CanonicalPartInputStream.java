package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hands on a body part of a multipart, read from a LineInputStream, in canonical
 * form: every line ends with CRLF, up to the boundary line. The CRLF just before
 * the boundary belongs to the boundary. The LineInputStream is left after the
 * boundary line.
 */
class CanonicalPartInputStream extends InputStream {

  private final LineInputStream lis;
  private final String boundary;
  /**
   * Holds the current line with the CRLF that separates it from the previous line, so the line
   * ending of the last line is never handed on.
   */
  private byte[] line = new byte[0];
  private int pos = 0;
  /**
   * The first line gets no leading CRLF.
   */
  private boolean first = true;
  /**
   * Once the boundary has been seen, no further lines are read. The LineInputStream stays just
   * after the boundary line.
   */
  private boolean end = false;

  CanonicalPartInputStream(LineInputStream lis, String boundary) {
    this.lis = lis;
    this.boundary = "--" + boundary;
  }

  public int read() throws IOException {
    while (pos >= line.length) {
      if (end)
        return -1;
      // For input "a\nb\n\r\n--XYZ" the lines are "a", "b" and "". This gives "a" + "\r\nb" +
      // "\r\n", so the blank line before the boundary becomes the final CRLF.
      String l = lis.readLine();
      // A prefix match also accepts the closing "--XYZ--" line. The end of input ends the part
      // like a boundary does.
      if (l == null || l.startsWith(boundary)) {
        end = true;
        return -1;
      }
      // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so every char of
      // the line becomes a single byte.
      line = ((first ? "" : "\r\n") + l).getBytes(StandardCharsets.ISO_8859_1);
      first = false;
      pos = 0;
    }
    return line[pos++] & 0xff;
  }
}
