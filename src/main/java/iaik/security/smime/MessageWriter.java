package iaik.security.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.internet.MimeMessage;

/**
 * Writes a message into a (piped) output stream within a separate thread, and
 * always closes the stream.
 */
class MessageWriter extends Thread {

  private final MimeMessage message;
  private final OutputStream os;

  MessageWriter(MimeMessage message, OutputStream os) {
    this.message = message;
    this.os = os;
    // As a daemon, this thread does not keep the JVM running if the reader stops reading.
    setDaemon(true);
  }

  public void run() {
    try {
      message.writeTo(os);
    } catch (Exception e) {
      // the reader sees the content end here
    } finally {
      // The stream is closed even after a failed write. Otherwise the reader of the pipe would
      // never see the end of the stream.
      try {
        os.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }
}
