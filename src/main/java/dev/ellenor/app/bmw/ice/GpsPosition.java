/*
 * GPS reading made of longitude, latitude and elevation as floats plus a fix type; instances
 * compare by field values and marshal as an Ice struct. ice_writeMembers and ice_readMembers fix
 * the wire order: the three floats, then the enum. The static ice_write and ice_read wrap those
 * two methods. Tagged members use the FSize format: the writer reserves a size ahead of the data,
 * and the reader skips those four bytes before decoding. A clone shares nothing mutable, since
 * every instance field is a primitive or an enum constant.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.HashUtil;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.io.Serializable;
import java.util.Optional;

/**
 * GPS position structure
 **/
@SuppressWarnings("unused")
public final class GpsPosition implements Cloneable, Serializable
{
    public float longitude;

    public float latitude;

    public float elevation;

    public GpsFixType gpsFixType;

    public GpsPosition()
    {
        // The floats default to 0, and the fix type starts at NoFix rather than null, so
        // marshaling a default position does not fail in GpsFixType.ice_write.
        this.gpsFixType = GpsFixType.NoFix;
    }

    public GpsPosition(float longitude, float latitude, float elevation, GpsFixType gpsFixType)
    {
        this.longitude = longitude;
        this.latitude = latitude;
        this.elevation = elevation;
        this.gpsFixType = gpsFixType;
    }

    @Override
    public boolean equals(java.lang.Object rhs)
    {
        if(this == rhs)
        {
            return true;
        }
        GpsPosition r = null;
        if(rhs instanceof GpsPosition)
        {
            r = (GpsPosition)rhs;
        }

        if(r != null)
        {
            // Floats are compared with !=, so a NaN field makes a position unequal even to an
            // identical copy; only the identity check above returns true for it. By the same rule,
            // 0.0f and -0.0f count as equal.
            if(this.longitude != r.longitude)
            {
                return false;
            }
            if(this.latitude != r.latitude)
            {
                return false;
            }
            if(this.elevation != r.elevation)
            {
                return false;
            }
            if(this.gpsFixType != r.gpsFixType)
            {
                // Enum equality is identity, so differing references always reach return false
                // here, including when exactly one side is null.
                if(this.gpsFixType == null || r.gpsFixType == null || !this.gpsFixType.equals(r.gpsFixType))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Seeds with 5381 and the struct's type ID, then folds in each field in declaration order
        // through HashUtil.hashAdd.
        int h_ = 5381;
        h_ = HashUtil.hashAdd(h_, "::ConnectedRide::GpsPosition");
        h_ = HashUtil.hashAdd(h_, longitude);
        h_ = HashUtil.hashAdd(h_, latitude);
        h_ = HashUtil.hashAdd(h_, elevation);
        h_ = HashUtil.hashAdd(h_, gpsFixType);
        return h_;
    }

    @Override
    public GpsPosition clone()
    {
        GpsPosition c = null;
        try
        {
            // Object.clone makes a shallow field copy, which is a full copy for these fields.
            c = (GpsPosition)super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            // Cloneable is implemented, so this is not reached
        }
        return c;
    }

    public void ice_writeMembers(OutputStream ostr)
    {
        // Wire order is longitude, latitude, elevation, then fix type; ice_readMembers must read
        // them back in exactly this order.
        ostr.writeFloat(this.longitude);
        ostr.writeFloat(this.latitude);
        ostr.writeFloat(this.elevation);
        GpsFixType.ice_write(ostr, this.gpsFixType);
    }

    public void ice_readMembers(InputStream istr)
    {
        this.longitude = istr.readFloat();
        this.latitude = istr.readFloat();
        this.elevation = istr.readFloat();
        this.gpsFixType = GpsFixType.ice_read(istr);
    }

    public static void ice_write(OutputStream ostr, GpsPosition v)
    {
        v.ice_writeMembers(ostr);
    }

    public static GpsPosition ice_read(InputStream istr)
    {
        // Builds a default instance, then overwrites every field from the stream.
        GpsPosition v = new GpsPosition();
        v.ice_readMembers(istr);
        return v;
    }

    public static void ice_write(OutputStream ostr, int tag, Optional<GpsPosition> v)
    {
        if(v != null && v.isPresent())
        {
            ice_write(ostr, tag, v.get());
        }
    }

    public static void ice_write(OutputStream ostr, int tag, GpsPosition v)
    {
        if(ostr.writeOptional(tag, OptionalFormat.FSize))
        {
            // startSize reserves a 4-byte size slot, and endSize fills in the number of bytes
            // written since, so a reader that does not know this tag can skip it.
            int pos = ostr.startSize();
            ice_write(ostr, v);
            ostr.endSize(pos);
        }
    }

    public static Optional<GpsPosition> ice_read(InputStream istr, int tag)
    {
        if(istr.readOptional(tag, OptionalFormat.FSize))
        {
            // Skips the 4-byte size the writer placed before the members; the struct's fields
            // follow directly.
            istr.skip(4);
            return Optional.of(GpsPosition.ice_read(istr));
        }
        else
        {
            return Optional.empty();
        }
    }

    private static final long serialVersionUID = 792435725265004627L;
}
