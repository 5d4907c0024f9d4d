// Stand-in for the utility library's Util: the base64, ASCII and hex helpers the S/MIME classes call.
package iaik.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Util {

  /** Encodes the data as base64 in lines of 76 characters. */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder().encode(data);
  }

  public static String toASCIIString(byte[] data) {
    return new String(data, StandardCharsets.US_ASCII);
  }

  /** Returns the data as hex digits. */
  public static String toString(byte[] data) {
    StringBuilder hex = new StringBuilder();
    for (byte b : data)
      hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
