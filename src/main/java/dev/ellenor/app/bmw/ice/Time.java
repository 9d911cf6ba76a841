package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.HashUtil;

/**
 * Hour, minute and second value, encoded as a short and two bytes, 4 bytes in all.
 */
public final class Time implements Cloneable,java.io.Serializable
{
    public short hour;

    /**
     * Java bytes are signed, so minute and second hold -128..127 as stored.
     */
    public byte minute;

    public byte second;

    public Time()
    {
    }

    public Time(short hour, byte minute, byte second)
    {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public boolean equals(java.lang.Object rhs)
    {
        // Field-by-field value equality. Null or any other type gives false.
        if (this == rhs)
        {
            return true;
        }
        Time r = null;
        if (rhs instanceof Time)
        {
            r = (Time)rhs;
        }

        if (r != null)
        {
            if(this.hour != r.hour)
            {
                return false;
            }
            if(this.minute != r.minute)
            {
                return false;
            }
            if(this.second != r.second)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Seeds with 5381 and mixes in the type id before the fields. Equal Times always hash
        // equal.
        int h_ = 5381;
        h_ = HashUtil.hashAdd(h_, "::ConnectedRide::Time");
        h_ = HashUtil.hashAdd(h_, hour);
        h_ = HashUtil.hashAdd(h_, minute);
        h_ = HashUtil.hashAdd(h_, second);
        return h_;
    }

    @Override
    public Time clone()
    {
        Time c = null;
        try
        {
            // A shallow copy is a full copy here because every field is a primitive.
            c = (Time)super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            // impossible
        }
        return c;
    }

    public void ice_writeMembers(com.zeroc.Ice.OutputStream ostr)
    {
        // This field order is the wire format and must match ice_readMembers.
        ostr.writeShort(this.hour);
        ostr.writeByte(this.minute);
        ostr.writeByte(this.second);
    }

    public void ice_readMembers(com.zeroc.Ice.InputStream istr)
    {
        this.hour = istr.readShort();
        this.minute = istr.readByte();
        this.second = istr.readByte();
    }

    /**
     * @hidden
     * @param os the output stream to write to
     * @param v the struct to write
     */
    public static void ice_write(com.zeroc.Ice.OutputStream os, Time v)
    {
        // v must be non-null.
        v.ice_writeMembers(os);
    }

    /**
     * @hidden
     * @param is the input stream to read from
     * @return the struct read from the stream
     */
    public static Time ice_read(com.zeroc.Ice.InputStream is)
    {
        Time v = new Time();
        v.ice_readMembers(is);
        return v;
    }

    /**
     * @hidden
     * @param os the output stream to write to
     * @param tag the tag identifying the optional value
     * @param v the optional struct to write
     */
    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, java.util.Optional<Time> v)
    {
        if(v != null && v.isPresent())
        {
            Time.ice_write(os, tag, v.get());
        }
    }

    /**
     * @hidden
     * @param os the output stream to write to
     * @param tag the tag identifying the optional value
     * @param v the optional struct to write
     */
    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, Time v)
    {
        // VSize suits a fixed-size struct: the size is written up front instead of being patched
        // in afterwards.
        if(os.writeOptional(tag, com.zeroc.Ice.OptionalFormat.VSize))
        {
            // fixed encoded size: short + byte + byte
            os.writeSize(4);
            Time.ice_write(os, v);
        }
    }

    /**
     * @hidden
     * @param is the input stream to read from
     * @param tag the tag identifying the optional value
     * @return the optional struct read from the stream
     */
    public static java.util.Optional<Time> ice_read(com.zeroc.Ice.InputStream is, int tag)
    {
        if(is.readOptional(tag, com.zeroc.Ice.OptionalFormat.VSize))
        {
            // Skips the size written before the struct, then reads the 4-byte struct itself.
            is.skipSize();
            return java.util.Optional.of(Time.ice_read(is));
        }
        else
        {
            return java.util.Optional.empty();
        }
    }

    /**
     * @hidden
     */
    private static final long serialVersionUID = -2982542268725402764L;
}
