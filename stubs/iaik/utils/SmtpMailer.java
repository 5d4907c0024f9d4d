// Stand-in for the utility library's SmtpMailer: a small SMTP client that sends one text mail over a socket.
package iaik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmtpMailer {

  private final String smtpHost;
  private String[] from;
  private final List<String[]> to = new ArrayList<>();
  private final List<String[]> cc = new ArrayList<>();
  private final List<String[]> bcc = new ArrayList<>();
  private final List<String> additionalFields = new ArrayList<>();
  private String text = "";

  /** @param smtpHost the SMTP server, as host or host:port; the port is 25 unless named */
  public SmtpMailer(String smtpHost) {
    this.smtpHost = smtpHost;
  }

  public void setFrom(String displayText, String emailAddress) {
    from = new String[] { displayText, emailAddress };
  }

  public void addTo(String displayText, String emailAddress) {
    to.add(new String[] { displayText, emailAddress });
  }

  public void addCc(String displayText, String emailAddress) {
    cc.add(new String[] { displayText, emailAddress });
  }

  public void addBcc(String displayText, String emailAddress) {
    bcc.add(new String[] { displayText, emailAddress });
  }

  public void addAdditionalField(String field) {
    additionalFields.add(field);
  }

  public void setText(String text) {
    this.text = text;
  }

  /** Writes the From, To and Cc header lines. */
  public void writeHeaders(PrintWriter writer) {
    if (from != null)
      writer.println("From: " + addresses(List.<String[]>of(from)));
    if (!to.isEmpty())
      writer.println("To: " + addresses(to));
    if (!cc.isEmpty())
      writer.println("Cc: " + addresses(cc));
  }

  /** Writes the empty line that ends the headers, then the text. */
  public void writeBody(PrintWriter writer) {
    writer.println();
    writer.print(text);
    writer.flush();
  }

  private static String addresses(List<String[]> addresses) {
    StringBuilder s = new StringBuilder();
    for (String[] address : addresses) {
      String display = (address[0] == null) ? "" : address[0].trim();
      s.append(s.length() == 0 ? "" : ", ").append(display.isEmpty() ? "" : display + " ").append('<').append(address[1]).append('>');
    }
    return s.toString();
  }

  /** Sends the mail to every To, Cc and Bcc address. */
  public boolean sendMail() throws SmtpException {
    int colon = smtpHost.lastIndexOf(':');
    String host = (colon < 0) ? smtpHost : smtpHost.substring(0, colon);
    try (Socket socket = new Socket(host, (colon < 0) ? 25 : Integer.parseInt(smtpHost.substring(colon + 1)))) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
      command(in, out, null, 220);
      command(in, out, "HELO " + socket.getLocalAddress().getHostName(), 250);
      command(in, out, "MAIL FROM:<" + from[1] + ">", 250);
      List<String[]> recipients = new ArrayList<>(to);
      recipients.addAll(cc);
      recipients.addAll(bcc);
      for (String[] recipient : recipients)
        command(in, out, "RCPT TO:<" + recipient[1] + ">", 250);
      command(in, out, "DATA", 354);
      StringBuilder data = new StringBuilder();
      for (String line : mail().split("\r\n|\r|\n"))
        data.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
      command(in, out, data + ".", 250);
      command(in, out, "QUIT", 221);
      return true;
    } catch (IOException | RuntimeException e) {
      throw new SmtpException("Cannot send mail via " + smtpHost + ": " + e);
    }
  }

  /** Sends the command, if any, and reads the server's reply, which must have the expected code. */
  private static void command(BufferedReader in, Writer out, String command, int expected)
      throws IOException, SmtpException {
    if (command != null) {
      out.write(command + "\r\n");
      out.flush();
    }
    String reply;
    do {
      reply = in.readLine();
      if (reply == null)
        throw new SmtpException("Connection closed by the SMTP server");
    } while (reply.length() > 3 && reply.charAt(3) == '-');
    if (!reply.startsWith(String.valueOf(expected)))
      throw new SmtpException("Unexpected reply of the SMTP server: " + reply);
  }

  public String toString() {
    return mail();
  }

  /** Returns the mail as it is sent: the headers, the additional fields, an empty line and the text. */
  private String mail() {
    StringWriter mail = new StringWriter();
    PrintWriter writer = new PrintWriter(mail);
    writeHeaders(writer);
    for (String field : additionalFields)
      writer.println(field);
    writeBody(writer);
    return mail.toString();
  }
}
