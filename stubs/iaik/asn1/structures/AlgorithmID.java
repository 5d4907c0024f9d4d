// Stand-in for the ASN.1 library's AlgorithmID: an algorithm's object identifier and its JCA name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AlgorithmID {

  public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.26", "SHA1");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA1");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5");
  public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA");
  public static final AlgorithmID dsaX957 = new AlgorithmID("1.2.840.10040.4.1", "DSA");
  public static final AlgorithmID ecdsaWithSHA1 = new AlgorithmID("1.2.840.10045.4.1", "ECDSA");
  public static final AlgorithmID des_EDE3_CBC = new AlgorithmID("1.2.840.113549.3.7", "DESede");
  public static final AlgorithmID rc2_CBC = new AlgorithmID("1.2.840.113549.3.2", "RC2");
  public static final AlgorithmID des_CBC = new AlgorithmID("1.3.14.3.2.7", "DES");

  private final ObjectID algorithm;
  private final String name;

  public AlgorithmID(String id, String name) {
    this.algorithm = new ObjectID(id);
    this.name = name;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public String getName() {
    return name;
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(name);
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }
}
