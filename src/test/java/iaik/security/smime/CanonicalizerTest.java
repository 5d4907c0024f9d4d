/*
 * Checks the canonicalizer that SMimeParameters hands out. Text output gets CRLF line ends while
 * binary output passes through unchanged. A body-part input stream stops at its boundary and
 * leaves the reader just past it. A registered canonicalizer applies only to the thread that
 * registered it.
 */
package iaik.security.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CanonicalizerTest {

  @Test
  public void outputStreamWritesCrlfUnlessBinary() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try (OutputStream cos = SMimeParameters.getCanonicalizer().canonicalizeOutputStream(os, "text/plain", "7bit")) {
      // Trace: the bare LF after "a" gets a CR before it, "\r\n" stays as it is, and the lone CR
      // after "c" gets an LF after it. The final "d" has no line end added.
      cos.write("a\nb\r\nc\rd".getBytes(StandardCharsets.US_ASCII));
    }
    assertEquals("a\r\nb\r\nc\r\nd", os.toString("US-ASCII"));

    os.reset();
    // With binary transfer encoding the bare LF is kept exactly as written.
    SMimeParameters.getCanonicalizer().canonicalizeOutputStream(os, "application/octet-stream", "binary")
        .write("a\nb".getBytes(StandardCharsets.US_ASCII));
    assertEquals("a\nb", os.toString("US-ASCII"));
  }

  @Test
  public void inputStreamHandsOnBodyPartUpToBoundary() throws Exception {
    LineInputStream lis = new LineInputStream(new ByteArrayInputStream(
        "Content-Type: text/plain\nline 1\r\nline 2\n\r\n--XYZ\r\nContent-Type: next\r\n".getBytes(StandardCharsets.US_ASCII)));
    InputStream is = SMimeParameters.getCanonicalizer().canonicalizeInputStream(lis, "XYZ");
    assertEquals("Content-Type: text/plain\r\nline 1\r\nline 2\r\n", new String(is.readAllBytes(), StandardCharsets.US_ASCII));
    // The part stream stops right after the boundary line, so the next part's header is the next
    // line to read.
    assertEquals("Content-Type: next", lis.readLine());
  }

  @Test
  public void registeredCanonicalizerHoldsForItsThreadOnly() throws Exception {
    Canonicalizer standard = SMimeParameters.getCanonicalizer();
    Canonicalizer own = new DefaultCanonicalizer();
    SMimeParameters.registerCanonicalizer(own);
    try {
      assertSame(own, SMimeParameters.getCanonicalizer());
      Canonicalizer[] other = new Canonicalizer[1];
      // A separate thread does not see this thread's registration and gets the standard
      // canonicalizer.
      Thread thread = new Thread(() -> other[0] = SMimeParameters.getCanonicalizer());
      thread.start();
      thread.join();
      assertSame(standard, other[0]);
    } finally {
      // Deregistering in finally keeps the registration from leaking into later tests that run on
      // this thread.
      SMimeParameters.deregisterCanonicalizer();
    }
    assertNotSame(own, SMimeParameters.getCanonicalizer());
  }
}
