// Stand-in for the ASN.1 library's ChoiceOfTime: the time of its creation as UTCTime or GeneralizedTime.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

public class ChoiceOfTime {

  private final Date date = new Date();

  public ASN1Object toASN1Object() {
    return new ASN1Object(new Time(date));
  }
}
