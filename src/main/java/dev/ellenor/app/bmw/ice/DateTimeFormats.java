/*
 * Two-valued enum for a 24- or 12-hour clock style, carried over Ice as an integer in which H24 is
 * 0 and H12 is 1. The writers send value() with 1 as the largest enumerator. ice_read decodes with
 * the same bound and passes the number through validate, so any wire value other than 0 or 1
 * raises MarshalException instead of yielding null. The tagged overloads wrap the plain reader and
 * writer for optional members.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.MarshalException;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.util.Optional;

@SuppressWarnings("unused")
public enum DateTimeFormats
{
    H24(0),
    H12(1);
    public int value()
    {
        return _value;
    }

    /**
     * Returns null for an unknown number, e.g. 2; decoding goes through validate instead, so wire
     * data never yields null.
     */
    public static DateTimeFormats valueOf(int v)
    {
        switch(v)
        {
            case 0:
            {
                return DateTimeFormats.H24;
            }
            case 1:
            {
                return DateTimeFormats.H12;
            }
        }
        return null;
    }

    private DateTimeFormats(int v)
    {
        _value = v;
    }

    public void ice_write(OutputStream ostr)
    {
        // The bound 1 must match the one ice_read passes, because the encoding may choose the
        // enum's width from it.
        ostr.writeEnum(_value, 1);
    }

    public static void ice_write(OutputStream ostr, DateTimeFormats v)
    {
        // Throws NullPointerException when v is null, since it calls v.value().
        ostr.writeEnum(v.value(), 1);
    }

    public static DateTimeFormats ice_read(InputStream istr)
    {
        return validate(istr.readEnum(1));
    }

    public static void ice_write(OutputStream ostr, int tag, Optional<DateTimeFormats> v)
    {
        // A null or empty Optional writes nothing, which leaves the tagged member absent.
        if(v != null && v.isPresent())
        {
            ice_write(ostr, tag, v.get());
        }
    }

    public static void ice_write(OutputStream ostr, int tag, DateTimeFormats v)
    {
        if(ostr.writeOptional(tag, OptionalFormat.Size))
        {
            ice_write(ostr, v);
        }
    }

    public static Optional<DateTimeFormats> ice_read(InputStream istr, int tag)
    {
        if(istr.readOptional(tag, OptionalFormat.Size))
        {
            return Optional.of(DateTimeFormats.ice_read(istr));
        }
        else
        {
            return Optional.empty();
        }
    }

    private static DateTimeFormats validate(int v)
    {
        DateTimeFormats e = valueOf(v);
        if(e == null)
        {
            throw new MarshalException("enumerator value " + v + " is out of range");
        }
        return e;
    }

    private final int _value;
}
