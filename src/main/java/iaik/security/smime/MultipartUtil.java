package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;

/**
 * Multipart parsing helper.
 */
class MultipartUtil {

  /**
   * Skips the preamble of a multipart up to and including the first boundary line.
   */
  static void skipToNextBoundary(LineInputStream lis, String boundary) throws IOException {
    // The line starting with "--" + boundary is consumed. The stream is left at the first line of
    // the first part.
    String line;
    while ((line = lis.readLine()) != null) {
      if (line.startsWith("--" + boundary))
        return;
    }
    // If the input ends before any boundary line, this is an error rather than an empty multipart.
    throw new IOException("Boundary not found: " + boundary);
  }
}
