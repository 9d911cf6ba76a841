/*
 * GPS fix quality as a three-valued enum sent over Ice, with NoFix as 0, Fix2D as 1 and Fix3D as
 * 2. Writers emit value() with 2 as the largest enumerator, and ice_read uses the same bound.
 * validate then turns an unknown number into MarshalException. The tagged overloads send nothing
 * for an absent value and return Optional.empty when the tag is missing from the stream.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.MarshalException;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.util.Optional;

/**
 * GPS status
 **/
@SuppressWarnings("unused")
public enum GpsFixType
{
    NoFix(0),
    Fix2D(1),
    Fix3D(2);
    public int value()
    {
        return _value;
    }

    /**
     * Maps wire numbers back to constants; e.g. 1 gives Fix2D, while 3 gives null.
     */
    public static GpsFixType valueOf(int v)
    {
        switch(v)
        {
            case 0:
            {
                return GpsFixType.NoFix;
            }
            case 1:
            {
                return GpsFixType.Fix2D;
            }
            case 2:
            {
                return GpsFixType.Fix3D;
            }
        }
        return null;
    }

    private GpsFixType(int v)
    {
        _value = v;
    }

    public void ice_write(OutputStream ostr)
    {
        ostr.writeEnum(_value, 2);
    }

    public static void ice_write(OutputStream ostr, GpsFixType v)
    {
        // v must not be null; GpsPosition's default of NoFix keeps its member write from reaching
        // this call with null.
        ostr.writeEnum(v.value(), 2);
    }

    public static GpsFixType ice_read(InputStream istr)
    {
        return validate(istr.readEnum(2));
    }

    public static void ice_write(OutputStream ostr, int tag, Optional<GpsFixType> v)
    {
        if(v != null && v.isPresent())
        {
            ice_write(ostr, tag, v.get());
        }
    }

    public static void ice_write(OutputStream ostr, int tag, GpsFixType v)
    {
        if(ostr.writeOptional(tag, OptionalFormat.Size))
        {
            ice_write(ostr, v);
        }
    }

    public static Optional<GpsFixType> ice_read(InputStream istr, int tag)
    {
        if(istr.readOptional(tag, OptionalFormat.Size))
        {
            return Optional.of(GpsFixType.ice_read(istr));
        }
        else
        {
            return Optional.empty();
        }
    }

    private static GpsFixType validate(int v)
    {
        GpsFixType e = valueOf(v);
        // A null from valueOf means the peer sent a number outside 0 to 2, so decoding stops with
        // MarshalException.
        if(e == null)
        {
            throw new MarshalException("enumerator value " + v + " is out of range");
        }
        return e;
    }

    private final int _value;
}
