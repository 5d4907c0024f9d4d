// Stand-in for the PKCS#7 library's ContentInfoStream: wraps signed or enveloped data in a ContentInfo.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.pkcs.PKCSException;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

public class ContentInfoStream {

  private SignedDataStream signedData;
  private EnvelopedDataStream envelopedData;

  public ContentInfoStream(SignedDataStream signedData) {
    this.signedData = signedData;
  }

  public ContentInfoStream(EnvelopedDataStream envelopedData) {
    this.envelopedData = envelopedData;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    if (signedData != null)
      return new ASN1Object(new ContentInfo(CMSObjectIdentifiers.signedData,
          signedData.toASN1Object(signedData.block_size).toEncodable()));
    return new ASN1Object(new ContentInfo(CMSObjectIdentifiers.envelopedData,
        envelopedData.toASN1Object().toEncodable()));
  }
}
