// Stand-in for the toolkit's TimeStampClient, and the time-stamp authority it asks: makes RFC 3161 tokens with a key and certificate it is given.
package com.entrust.toolkit.timestamp;

import com.entrust.toolkit.exceptions.TimeStampException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampClient {

  // the policy under which the tokens are issued: any policy
  private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");

  private final PrivateKey key;
  private final X509Certificate certificate;

  /** @param certificate a certificate for time stamping only (critical extended key usage timeStamping) */
  public TimeStampClient(PrivateKey key, X509Certificate certificate) {
    this.key = key;
    this.certificate = certificate;
  }

  /** Returns the DER encoded time-stamp token over the SHA-256 digest of the data. */
  public byte[] requestTimeStampToken(byte[] data) throws TimeStampException {
    try {
      byte[] imprint = MessageDigest.getInstance("SHA-256").digest(data);
      TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
          .build("SHA256with" + key.getAlgorithm(), key, certificate),
          new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), POLICY);
      return generator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, imprint),
          BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
    } catch (Exception e) {
      throw new TimeStampException("Cannot make time stamp: " + e);
    }
  }
}
