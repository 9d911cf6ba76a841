/*
 * Marshals a string-to-string map as an Ice size followed by key/value string pairs, and also as a
 * tagged optional member. The optional form wraps the plain encoding in a four-byte length prefix
 * (FSize), which the reader skips before decoding the same pairs.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class StringDictHelper {
    public static void write(OutputStream ostr, Map<String, String> v) {
        if (v == null) {
            // A null map goes out as size 0, so it reads back as an empty HashMap, not null.
            ostr.writeSize(0);
        } else {
            ostr.writeSize(v.size());
            for (Map.Entry<String, String> e : v.entrySet()) {
                ostr.writeString(e.getKey());
                ostr.writeString(e.getValue());
            }
        }
    }

    public static Map<String, String> read(InputStream istr) {
        java.util.Map<String, String> v = new HashMap<String, String>();
        int sz = istr.readSize();
        for (int i = 0; i < sz; i++) {
            String key = istr.readString();
            String value = istr.readString();
            // If a key repeats in the stream, put keeps the last value.
            v.put(key, value);
        }
        return v;
    }

    public static void write(OutputStream ostr, int tag, Optional<Map<String, String>> v) {
        if (v != null && v.isPresent()) {
            write(ostr, tag, v.get());
        }
    }

    public static void write(OutputStream ostr, int tag, Map<String, String> v) {
        // writeOptional returns false when the stream's encoding carries no optional members, and
        // then nothing is written.
        if (ostr.writeOptional(tag, OptionalFormat.FSize)) {
            // startSize reserves a four-byte slot, and endSize later fills it with the byte count
            // written in between.
            int pos = ostr.startSize();
            write(ostr, v);
            ostr.endSize(pos);
        }
    }

    public static Optional<Map<String, String>> read(InputStream istr, int tag) {
        if (istr.readOptional(tag, OptionalFormat.FSize)) {
            // Skips that four-byte length, since the map's own element count is enough to decode
            // it.
            istr.skip(4);
            return Optional.of(read(istr));
        } else {
            return Optional.empty();
        }
    }

    private StringDictHelper() {
        //util class
    }
}
