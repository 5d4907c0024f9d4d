// Stand-in for the PKCS#7 library's RecipientInfo: a recipient of enveloped data, by RSA key transport.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.cms.RecipientInformation;

public class RecipientInfo {

  // the recipient to encrypt for
  X509Certificate certificate;
  // the recipient info of received enveloped data
  RecipientInformation information;

  public RecipientInfo(X509Certificate certificate, AlgorithmID keyEncryptionAlgorithm)
      throws NoSuchAlgorithmException {
    if (!AlgorithmID.rsaEncryption.equals(keyEncryptionAlgorithm))
      throw new NoSuchAlgorithmException("Key transport algorithm not supported: " + keyEncryptionAlgorithm.getName());
    this.certificate = certificate;
  }

  RecipientInfo(RecipientInformation information) {
    this.information = information;
  }
}
