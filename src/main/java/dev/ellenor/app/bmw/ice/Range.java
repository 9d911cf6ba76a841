package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.HashUtil;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.io.Serializable;
import java.util.Optional;

/**
 * A Slice struct of two ints, passed by value. Equality and the hash both cover offset and length.
 */
public final class Range implements Cloneable, Serializable {
    public int offset;

    public int length;

    public Range() {
    }

    public Range(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    public boolean equals(java.lang.Object rhs) {
        if (this == rhs) {
            return true;
        }
        Range r = null;
        if (rhs instanceof Range) {
            r = (Range) rhs;
        }

        if (r != null) {
            if (this.offset != r.offset) {
                return false;
            }
            if (this.length != r.length) {
                return false;
            }

            return true;
        }

        return false;
    }

    public int hashCode() {
        int h_ = 5381;
        // Mixing in the type id makes the hash depend on the type as well as on the two fields.
        h_ = HashUtil.hashAdd(h_, "::ConnectedRide::Range");
        h_ = HashUtil.hashAdd(h_, offset);
        h_ = HashUtil.hashAdd(h_, length);
        return h_;
    }

    public Range clone() {
        try {
            return (Range) super.clone();
        } catch (CloneNotSupportedException ex) {
            // This is never reached, because the class implements Cloneable.
            return null;
        }
    }

    public void ice_writeMembers(OutputStream ostr) {
        // Fields are written as offset then length, and ice_readMembers must keep that order.
        ostr.writeInt(this.offset);
        ostr.writeInt(this.length);
    }

    public void ice_readMembers(InputStream istr) {
        this.offset = istr.readInt();
        this.length = istr.readInt();
    }

    public static void ice_write(OutputStream ostr, Range v) {
        // v must be non-null, because a null Range fails here with a NullPointerException.
        v.ice_writeMembers(ostr);
    }

    public static Range ice_read(InputStream istr) {
        Range v = new Range();
        v.ice_readMembers(istr);
        return v;
    }

    /**
     * Write an optional of Range.
     *
     * @param ostr The stream to write to.
     * @param tag The optional tag.
     * @param v The optional value.
     */
    public static void ice_write(OutputStream ostr, int tag, Optional<Range> v) {
        // A null or empty Optional writes nothing, so the tag is simply absent from the stream.
        if (v != null && v.isPresent()) {
            ice_write(ostr, tag, v.get());
        }
    }

    /**
     * Write an optional of Range.
     *
     * @param ostr The stream to write to.
     * @param tag The optional tag.
     * @param v The optional value.
     */
    public static void ice_write(OutputStream ostr, int tag, Range v) {
        // writeOptional returns false when the tag cannot be written, for example under encoding
        // 1.0. In that case nothing is written.
        if (ostr.writeOptional(tag, OptionalFormat.VSize)) {
            // The VSize prefix is the fixed struct size: 4 + 4 = 8 bytes.
            ostr.writeSize(Integer.BYTES + Integer.BYTES);
            ice_write(ostr, v);
        }
    }

    /**
     * Read an optional of Range.
     *
     * @param istr The stream to read from.
     * @param tag The optional tag.
     * @return The optional value.
     */
    public static Optional<Range> ice_read(InputStream istr, int tag) {
        if (istr.readOptional(tag, OptionalFormat.VSize)) {
            // The size prefix is skipped because a Range is always 8 bytes, and the struct is then
            // read inline.
            istr.skipSize();
            return Optional.of(Range.ice_read(istr));
        } else {
            return Optional.empty();
        }
    }

    private static final long serialVersionUID = -2430643453848418507L;
}
