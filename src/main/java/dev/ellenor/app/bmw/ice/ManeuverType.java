/*
 * Lists maneuver kinds, each tied to a fixed numeric code, and converts them to and from Ice
 * streams. Codes fall in three groups: 1001–1022, 2001–2012 and the single code 3019. Reading a
 * code outside these groups raises a MarshalException through validate. Writing always sends the
 * constant's own code.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.MarshalException;

public enum ManeuverType {
  Undefined(1001),
  GoStraight(1002),
  UTurnRight(1003),
  UTurnLeft(1004),
  KeepRight(1005),
  LightRight(1006),
  QuiteRight(1007),
  HeavyRight(1008),
  KeepMiddle(1009),
  KeepLeft(1010),
  LightLeft(1011),
  QuiteLeft(1012),
  HeavyLeft(1013),
  EnterHighwayRightLane(1014),
  EnterHighwayLeftLane(1015),
  LeaveHighwayRightLane(1016),
  LeaveHighwayLeftLane(1017),
  HighwayKeepRight(1018),
  HighwayKeepLeft(1019),
  Start(1020),
  End(1021),
  Ferry(1022),
  Roundabout1(2001),
  Roundabout2(2002),
  Roundabout3(2003),
  Roundabout4(2004),
  Roundabout5(2005),
  Roundabout6(2006),
  Roundabout7(2007),
  Roundabout8(2008),
  Roundabout9(2009),
  Roundabout10(2010),
  Roundabout11(2011),
  Roundabout12(2012),
  /**
   * This constant jumps to 3019, which leaves codes 2013–3018 unused.
   */
  RoundaboutGeneric(3019);

  public int value() {
    return _value;
  }

  /**
   * Maps a wire code back to its constant by exact match only; codes in the gaps, such as 1023 or
   * 2013–3018, return null rather than the nearest constant.
   */
  public static ManeuverType valueOf(int v) {
    switch (v) {
    case 1001:
      return Undefined;
    case 1002:
      return GoStraight;
    case 1003:
      return UTurnRight;
    case 1004:
      return UTurnLeft;
    case 1005:
      return KeepRight;
    case 1006:
      return LightRight;
    case 1007:
      return QuiteRight;
    case 1008:
      return HeavyRight;
    case 1009:
      return KeepMiddle;
    case 1010:
      return KeepLeft;
    case 1011:
      return LightLeft;
    case 1012:
      return QuiteLeft;
    case 1013:
      return HeavyLeft;
    case 1014:
      return EnterHighwayRightLane;
    case 1015:
      return EnterHighwayLeftLane;
    case 1016:
      return LeaveHighwayRightLane;
    case 1017:
      return LeaveHighwayLeftLane;
    case 1018:
      return HighwayKeepRight;
    case 1019:
      return HighwayKeepLeft;
    case 1020:
      return Start;
    case 1021:
      return End;
    case 1022:
      return Ferry;
    case 2001:
      return Roundabout1;
    case 2002:
      return Roundabout2;
    case 2003:
      return Roundabout3;
    case 2004:
      return Roundabout4;
    case 2005:
      return Roundabout5;
    case 2006:
      return Roundabout6;
    case 2007:
      return Roundabout7;
    case 2008:
      return Roundabout8;
    case 2009:
      return Roundabout9;
    case 2010:
      return Roundabout10;
    case 2011:
      return Roundabout11;
    case 2012:
      return Roundabout12;
    case 3019:
      return RoundaboutGeneric;
    default:
      return null;
    }
  }

  private ManeuverType(int v) {
    _value = v;
  }

  public void ice_write(com.zeroc.Ice.OutputStream ostr) {
    // 3019, the largest code, is passed as the enum's upper bound. A new constant with a higher
    // code would need this bound raised in all three places that pass it.
    ostr.writeEnum(_value, 3019);
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, ManeuverType v) {
    ostr.writeEnum(v.value(), 3019);
  }

  public static ManeuverType ice_read(com.zeroc.Ice.InputStream istr) {
    return validate(istr.readEnum(3019));
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, int tag, java.util.Optional<ManeuverType> v) {
    if (v != null && v.isPresent()) {
      ice_write(ostr, tag, v.get());
    }
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, int tag, ManeuverType v) {
    // In the Size format the enum value follows the tag directly, with no length prefix to skip on
    // read.
    if (ostr.writeOptional(tag, com.zeroc.Ice.OptionalFormat.Size)) {
      ice_write(ostr, v);
    }
  }

  public static java.util.Optional<ManeuverType> ice_read(com.zeroc.Ice.InputStream istr, int tag) {
    // An absent tag yields Optional.empty, but a present tag with an unknown code still throws
    // from validate.
    if (istr.readOptional(tag, com.zeroc.Ice.OptionalFormat.Size)) {
      return java.util.Optional.of(ice_read(istr));
    }    else {
      return java.util.Optional.empty();
    }
  }

  private static ManeuverType validate(int v) {
    final ManeuverType e = valueOf(v);
    if (e == null) {
      // For instance, a stream value of 2013 lies above Roundabout12 and is not 3019, so the read
      // fails here.
      throw new MarshalException("enumerator value " + v + " is out of range");
    }
    return e;
  }

  private final int _value;
}
