/*
 * Holds a locale of three values (language, measurement units and date/time format) and moves it
 * to and from Ice streams as a structure. The instance methods write or read the three members in
 * a fixed order, and the static ice_write/ice_read wrap them for plain and tagged-optional use.
 * The tagged form frames the data behind a length. equals and hashCode both use exactly these
 * three fields, so a Locale works as a map key only while its public fields stay unchanged.
 */
package dev.ellenor.app.bmw.ice;

import java.io.Serializable;

public final class Locale implements Cloneable, Serializable {
  @Override
  public boolean equals(java.lang.Object rhs) {
    // Equal when it is the same reference, or when each of the three fields is the same reference
    // or equal by equals; a non-Locale or null argument falls through to false.
    if (this == rhs) {
      return true;
    }
    Locale r = null;
    if (rhs instanceof Locale) {
      r = (Locale) rhs;
    }

    if (r != null) {
      if (this.language != r.language) {
        if (this.language == null
            || r.language == null
            || !this.language.equals(r.language)) {
          return false;
        }
      }
      if (this.units != r.units) {
        if (this.units == null || r.units == null || !this.units.equals(r.units)) {
          return false;
        }
      }
      if (this.dateTimeFormats != r.dateTimeFormats) {
        if (this.dateTimeFormats == null
            || r.dateTimeFormats == null
            || !this.dateTimeFormats.equals(r.dateTimeFormats)) {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  public int hashCode() {
    // Starts from 5381 and folds in the Slice type id ahead of the fields, so Locales with equal
    // fields always hash equally, matching equals.
    int h_ = 5381;
    h_ = com.zeroc.Ice.HashUtil.hashAdd(h_, "::ConnectedRide::Locale");
    h_ = com.zeroc.Ice.HashUtil.hashAdd(h_, language);
    h_ = com.zeroc.Ice.HashUtil.hashAdd(h_, units);
    h_ = com.zeroc.Ice.HashUtil.hashAdd(h_, dateTimeFormats);
    return h_;
  }

  public Locale clone() {
    Locale c = null;
    try {
      c = (Locale) super.clone();
    } catch (CloneNotSupportedException ex) {
      // Locale implements Cloneable, so this cannot happen; null is returned
    }
    return c;
  }

  public void ice_writeMembers(com.zeroc.Ice.OutputStream ostr) {
    // The write order must match ice_readMembers exactly, since the stream carries no field names.
    Language.ice_write(ostr, this.language);
    Units.ice_write(ostr, this.units);
    DateTimeFormats.ice_write(ostr, this.dateTimeFormats);
  }

  public void ice_readMembers(com.zeroc.Ice.InputStream istr) {
    this.language = Language.ice_read(istr);
    this.units = Units.ice_read(istr);
    this.dateTimeFormats = DateTimeFormats.ice_read(istr);
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, Locale v) {
    v.ice_writeMembers(ostr);
  }

  public static Locale ice_read(com.zeroc.Ice.InputStream istr) {
    Locale v = new Locale();
    v.ice_readMembers(istr);
    return v;
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, int tag, java.util.Optional<Locale> v) {
    if (v != null && v.isPresent()) {
      ice_write(ostr, tag, v.get());
    }
  }

  public static void ice_write(com.zeroc.Ice.OutputStream ostr, int tag, Locale v) {
    // writeOptional returns false when nothing should be written for this tag; otherwise startSize
    // reserves a length slot and endSize fills it in once the members are written.
    if (ostr.writeOptional(tag, com.zeroc.Ice.OptionalFormat.FSize)) {
      int pos = ostr.startSize();
      ice_write(ostr, v);
      ostr.endSize(pos);
    }
  }

  public static java.util.Optional<Locale> ice_read(com.zeroc.Ice.InputStream istr, int tag) {
    if (istr.readOptional(tag, com.zeroc.Ice.OptionalFormat.FSize)) {
      // skip the fixed-size length prefix
      istr.skip(4);
      return java.util.Optional.of(Locale.ice_read(istr));
    }    else {
      return java.util.Optional.empty();
    }
  }

  public Locale(Language language, Units units, DateTimeFormats dateTimeFormats) {
    this.language = language;
    this.units = units;
    this.dateTimeFormats = dateTimeFormats;
  }

  public Locale() {
    // These defaults are overwritten on read, because ice_read builds a Locale this way and then
    // replaces all three fields.
    this.language = dev.ellenor.app.bmw.ice.Language.de_DE;
    this.units = dev.ellenor.app.bmw.ice.Units.Metric;
    this.dateTimeFormats = dev.ellenor.app.bmw.ice.DateTimeFormats.H24;
  }

  public dev.ellenor.app.bmw.ice.Language language;

  public dev.ellenor.app.bmw.ice.Units units;

  public dev.ellenor.app.bmw.ice.DateTimeFormats dateTimeFormats;

  private static final long serialVersionUID = 481677504433769076L;
}
