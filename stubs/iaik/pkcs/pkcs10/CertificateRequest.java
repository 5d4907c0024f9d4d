// Stand-in for the PKCS#10 library's CertificateRequest: a DER encoded certificate request, parsed by Bouncy Castle.
package iaik.pkcs.pkcs10;

import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificateRequest {

  private final PKCS10CertificationRequest request;

  public CertificateRequest(InputStream is) throws IOException {
    try {
      request = new PKCS10CertificationRequest(is.readAllBytes());
    } catch (IOException | RuntimeException e) {
      throw new PKCSParsingException("Not a PKCS #10 certificate request: " + e.getMessage());
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(request.getEncoded());
  }
}
