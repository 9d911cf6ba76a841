/*
 * Lists the possible replies to a maneuver announcement as codes 0 to 6 and converts them to and
 * from Ice streams, rejecting unknown codes on read.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.MarshalException;

public enum ManeuverAnnouncementReply {
  Invalid(0),
  SourceReady(1),
  SourceReset(2),
  AudioMute(3),
  PhoneCallActive(4),
  Timeout(5),
  Error(6);

  public int value() {
    return _value;
  }

  /**
   * Returns null for any code outside 0–6; ice_read turns that null into an exception through
   * validate.
   */
  public static ManeuverAnnouncementReply valueOf(int v) {
    switch (v) {
    case 0:
      return Invalid;
    case 1:
      return SourceReady;
    case 2:
      return SourceReset;
    case 3:
      return AudioMute;
    case 4:
      return PhoneCallActive;
    case 5:
      return Timeout;
    case 6:
      return Error;
    default:
      return null;
    }
  }

  private ManeuverAnnouncementReply(int v) {
    _value = v;
  }

  public void ice_write(com.zeroc.Ice.OutputStream ostr) {
    // 6 is the largest enumerator, passed so the stream knows the enum's range.
    ostr.writeEnum(_value, 6);
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, ManeuverAnnouncementReply v) {
    ostr.writeEnum(v.value(), 6);
  }

  public static ManeuverAnnouncementReply ice_read(com.zeroc.Ice.InputStream istr) {
    return validate(istr.readEnum(6));
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, int tag, java.util.Optional<ManeuverAnnouncementReply> v) {
    if (v != null && v.isPresent()) {
      ice_write(ostr, tag, v.get());
    }
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, int tag, ManeuverAnnouncementReply v) {
    // Uses the Size optional format, which puts no separate length prefix before the value.
    if (ostr.writeOptional(tag, com.zeroc.Ice.OptionalFormat.Size)) {
      ice_write(ostr, v);
    }
  }

  public static java.util.Optional<ManeuverAnnouncementReply> ice_read(com.zeroc.Ice.InputStream istr, int tag) {
    if (istr.readOptional(tag, com.zeroc.Ice.OptionalFormat.Size)) {
      return java.util.Optional.of(ice_read(istr));
    }    else {
      return java.util.Optional.empty();
    }
  }

  private static ManeuverAnnouncementReply validate(int v) {
    final ManeuverAnnouncementReply e = valueOf(v);
    if (e == null) {
      // For example, reading 7 gives valueOf(7) == null, so this throws with the message
      // "enumerator value 7 is out of range".
      throw new MarshalException("enumerator value " + v + " is out of range");
    }
    return e;
  }

  private final int _value;
}
