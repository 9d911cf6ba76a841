/*
 * Four-level traffic warning scale whose wire form is its integer value, from 0 for NoWarning to 3
 * for High. Writers send value() through writeEnum; readers map the number back through valueOf
 * and then validate. Validation rejects anything outside 0..3 with a MarshalException. The
 * tagged-optional pair uses the Size format and writes only when the stream accepts the tag.
 */
package dev.ellenor.app.bmw.ice;

/**
 * The TrafficWarningLevel allows for a range of warning-levels for traffic
 * flow
 * */
public enum TrafficWarningLevel
{
    /**
     * No traffic problems
     * */
    NoWarning(0),
    /**
     * Low warning level
     * */
    Low(1),
    /**
     * Medium warning level
     * */
    Medium(2),
    /**
     * Highest warning level
     * */
    High(3);

    public int value()
    {
        return _value;
    }

    public static TrafficWarningLevel valueOf(int v)
    {
        // Returns null rather than throwing for unknown numbers, e.g. valueOf(4) is null; only
        // validate turns that into an error.
        switch(v)
        {
            case 0:
                return NoWarning;
            case 1:
                return Low;
            case 2:
                return Medium;
            case 3:
                return High;
            default:
                return null;
        }
    }

    private TrafficWarningLevel(int v)
    {
        _value = v;
    }

    public void ice_write(com.zeroc.Ice.OutputStream ostr)
    {
        // Both writeEnum and readEnum take the largest enumerator, 3; if the enumerators change,
        // every such 3 must change with them.
        ostr.writeEnum(_value, 3);
    }

    public static void ice_write(com.zeroc.Ice.OutputStream ostr, TrafficWarningLevel v)
    {
        // A null v throws NullPointerException at v.value().
        ostr.writeEnum(v.value(), 3);
    }

    public static TrafficWarningLevel ice_read(com.zeroc.Ice.InputStream istr)
    {
        // Example: a stream value of 2 yields Medium, while 7 makes validate throw a
        // MarshalException.
        return TrafficWarningLevel.validate(istr.readEnum(3));
    }

    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, java.util.Optional<TrafficWarningLevel> v)
    {
        if(v != null && v.isPresent())
        {
            TrafficWarningLevel.ice_write(os, tag, v.get());
        }
    }

    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, TrafficWarningLevel v)
    {
        // The Size format writes the enum as a plain size with no length prefix, so the reader has
        // nothing to skip.
        if(os.writeOptional(tag, com.zeroc.Ice.OptionalFormat.Size))
        {
            TrafficWarningLevel.ice_write(os, v);
        }
    }

    public static java.util.Optional<TrafficWarningLevel> ice_read(com.zeroc.Ice.InputStream is, int tag)
    {
        if(is.readOptional(tag, com.zeroc.Ice.OptionalFormat.Size))
        {
            return java.util.Optional.of(TrafficWarningLevel.ice_read(is));
        }
        else
        {
            return java.util.Optional.empty();
        }
    }

    private static TrafficWarningLevel validate(int v)
    {
        TrafficWarningLevel e = TrafficWarningLevel.valueOf(v);
        if(e == null)
        {
            throw new com.zeroc.Ice.MarshalException("enumerator value " + v + " is out of range");
        }
        return e;
    }

    private final int _value;
}
