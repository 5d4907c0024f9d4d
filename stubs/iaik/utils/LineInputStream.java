// Stand-in for the utility library's LineInputStream: reads lines ended by CR, LF or CRLF, never past a line's end.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineInputStream extends FilterInputStream {

  public LineInputStream(InputStream is) {
    super(new PushbackInputStream(is));
  }

  /** Reads the next line without its line ending; null at the end of the stream. */
  public String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      if (c == '\r') {
        int next = in.read();
        if (next >= 0 && next != '\n')
          ((PushbackInputStream) in).unread(next);
        break;
      }
      line.append((char) c);
    }
    return (c < 0 && line.length() == 0) ? null : line.toString();
  }
}
