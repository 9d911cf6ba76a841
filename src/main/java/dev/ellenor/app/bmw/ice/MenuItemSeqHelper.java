/*
 * Marshals MenuItem arrays as an Ice sequence, which is a count followed by one class reference
 * per element; the tagged-optional variants are framed by a length.
 */
package dev.ellenor.app.bmw.ice;

public final class MenuItemSeqHelper {
  private MenuItemSeqHelper() {
  }

  public static void write(com.zeroc.Ice.OutputStream ostr, dev.ellenor.app.bmw.ice.MenuItem[] v) {
    if (v == null) {
      // A null array is written as an empty sequence, so it reads back as a zero-length array, not
      // as null.
      ostr.writeSize(0);
    } else {
      ostr.writeSize(v.length);
      for (int i0 = 0; i0 < v.length; i0++) {
        ostr.writeValue(v[i0]);
      }
    }
  }

  public static dev.ellenor.app.bmw.ice.MenuItem[] read(com.zeroc.Ice.InputStream istr) {
    // Before the array is allocated, the count is checked against the remaining input, assuming at
    // least one byte per element.
    final int szx = istr.readAndCheckSeqSize(1);
    final dev.ellenor.app.bmw.ice.MenuItem[] v = new dev.ellenor.app.bmw.ice.MenuItem[szx];
    for (int ix = 0; ix < v.length; ix++) {
      // Each element is set through a callback, which may run after this loop ends. i0 is a fixed
      // copy of the index for the lambda.
      final int i0 = ix;
      istr.readValue(o -> v[i0] = o, dev.ellenor.app.bmw.ice.MenuItem.class);
    }
    return v;
  }

  public static void write(com.zeroc.Ice.OutputStream ostr, int tag, java.util.Optional<dev.ellenor.app.bmw.ice.MenuItem[]> v) {
    if (v != null && v.isPresent()) {
      write(ostr, tag, v.get());
    }
  }

  public static void write(com.zeroc.Ice.OutputStream ostr, int tag, dev.ellenor.app.bmw.ice.MenuItem[] v) {
    if (ostr.writeOptional(tag, com.zeroc.Ice.OptionalFormat.FSize)) {
      int pos = ostr.startSize();
      write(ostr, v);
      ostr.endSize(pos);
    }
  }

  public static java.util.Optional<dev.ellenor.app.bmw.ice.MenuItem[]> read(com.zeroc.Ice.InputStream istr, int tag) {
    if (istr.readOptional(tag, com.zeroc.Ice.OptionalFormat.FSize)) {
      // skip the fixed-size length prefix
      istr.skip(4);
      return java.util.Optional.of(dev.ellenor.app.bmw.ice.MenuItemSeqHelper.read(istr));
    }    else {
      return java.util.Optional.empty();
    }
  }
}
