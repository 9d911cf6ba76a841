/*
 * Three unit systems carried on the wire by their integer value, 0 for Metric, 1 for ImperialUK
 * and 2 for ImperialUS. Writers pass value() to writeEnum with 2 as the largest enumerator.
 * Readers decode through valueOf and validate, so any other number fails with a MarshalException.
 * Tagged optional values use the Size format.
 */
package dev.ellenor.app.bmw.ice;

/**
 * Unit system used for displayed values
 * */
public enum Units
{
    /**
     * Metric units (km,l,celsius,km/h)
     * */
    Metric(0),
    /**
     * Imperial units (Miles,Gal,Fahrenheit,mph)
     * */
    ImperialUK(1),
    /**
     * US customary units
     * */
    ImperialUS(2);

    public int value()
    {
        return _value;
    }

    public static Units valueOf(int v)
    {
        // Unknown numbers give null here, e.g. valueOf(3); callers that need an error go through
        // validate.
        switch(v)
        {
            case 0:
                return Metric;
            case 1:
                return ImperialUK;
            case 2:
                return ImperialUS;
            default:
                return null;
        }
    }

    private Units(int v)
    {
        _value = v;
    }

    public void ice_write(com.zeroc.Ice.OutputStream ostr)
    {
        // The 2 is the largest enumerator and must match the one given to readEnum.
        ostr.writeEnum(_value, 2);
    }

    public static void ice_write(com.zeroc.Ice.OutputStream ostr, Units v)
    {
        ostr.writeEnum(v.value(), 2);
    }

    public static Units ice_read(com.zeroc.Ice.InputStream istr)
    {
        // Example: a stream value of 1 yields ImperialUK, while 5 throws a MarshalException.
        return Units.validate(istr.readEnum(2));
    }

    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, java.util.Optional<Units> v)
    {
        if(v != null && v.isPresent())
        {
            Units.ice_write(os, tag, v.get());
        }
    }

    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, Units v)
    {
        // Nothing is written when the stream declines the tag, and the reader then returns
        // Optional.empty().
        if(os.writeOptional(tag, com.zeroc.Ice.OptionalFormat.Size))
        {
            Units.ice_write(os, v);
        }
    }

    public static java.util.Optional<Units> ice_read(com.zeroc.Ice.InputStream is, int tag)
    {
        if(is.readOptional(tag, com.zeroc.Ice.OptionalFormat.Size))
        {
            return java.util.Optional.of(Units.ice_read(is));
        }
        else
        {
            return java.util.Optional.empty();
        }
    }

    private static Units validate(int v)
    {
        Units e = Units.valueOf(v);
        if(e == null)
        {
            throw new com.zeroc.Ice.MarshalException("enumerator value " + v + " is out of range");
        }
        return e;
    }

    private final int _value;
}
