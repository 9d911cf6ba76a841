package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.HashUtil;

/**
 * TrafficStatus gives traffic information on the route on certain route points
 * */
public final class TrafficStatus implements Cloneable,java.io.Serializable
{
    /**
     * Traffic delay at this point
     * */
    public Time trafficDelay;

    /**
     * Warning level
     * */
    public TrafficWarningLevel trafficWarning;

    public TrafficStatus()
    {
        // Non-null defaults let a freshly built instance be written without hitting a null field.
        this.trafficDelay = new Time();
        this.trafficWarning = TrafficWarningLevel.NoWarning;
    }

    /**
     * Stores the given references as they are. Both must be non-null before ice_writeMembers runs.
     */
    public TrafficStatus(Time trafficDelay, TrafficWarningLevel trafficWarning)
    {
        this.trafficDelay = trafficDelay;
        this.trafficWarning = trafficWarning;
    }

    @Override
    public boolean equals(java.lang.Object rhs)
    {
        if (this == rhs)
        {
            return true;
        }
        TrafficStatus r = null;
        if (rhs instanceof TrafficStatus)
        {
            r = (TrafficStatus)rhs;
        }

        if (r != null)
        {
            // The same reference, or both null, counts as equal. Otherwise both must be non-null
            // and equal by value.
            if(this.trafficDelay != r.trafficDelay)
            {
                if(this.trafficDelay == null || r.trafficDelay == null || !this.trafficDelay.equals(r.trafficDelay))
                {
                    return false;
                }
            }
            if(this.trafficWarning != r.trafficWarning)
            {
                if(this.trafficWarning == null || r.trafficWarning == null || !this.trafficWarning.equals(r.trafficWarning))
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
        int h_ = 5381;
        h_ = HashUtil.hashAdd(h_, "::ConnectedRide::TrafficStatus");
        // Hashes the same two fields that equals compares, so equal instances hash equal.
        h_ = HashUtil.hashAdd(h_, trafficDelay);
        h_ = HashUtil.hashAdd(h_, trafficWarning);
        return h_;
    }

    @Override
    public TrafficStatus clone()
    {
        TrafficStatus c = null;
        try
        {
            // Shallow copy: the clone shares the same Time object, so a change to trafficDelay's
            // fields shows in both.
            c = (TrafficStatus)super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            // impossible
        }
        return c;
    }

    public void ice_writeMembers(com.zeroc.Ice.OutputStream ostr)
    {
        // Delay then warning is the wire layout that ice_readMembers reads back.
        Time.ice_write(ostr, this.trafficDelay);
        TrafficWarningLevel.ice_write(ostr, this.trafficWarning);
    }

    public void ice_readMembers(com.zeroc.Ice.InputStream istr)
    {
        // Throws MarshalException if the warning value on the wire is outside 0..3.
        this.trafficDelay = Time.ice_read(istr);
        this.trafficWarning = TrafficWarningLevel.ice_read(istr);
    }

    /**
     * @hidden
     * @param os the output stream to write to
     * @param v the struct to write
     */
    public static void ice_write(com.zeroc.Ice.OutputStream os, TrafficStatus v)
    {
        v.ice_writeMembers(os);
    }

    /**
     * @hidden
     * @param is the input stream to read from
     * @return the struct read from the stream
     */
    public static TrafficStatus ice_read(com.zeroc.Ice.InputStream is)
    {
        TrafficStatus v = new TrafficStatus();
        v.ice_readMembers(is);
        return v;
    }

    /**
     * @hidden
     * @param os the output stream to write to
     * @param tag the tag identifying the optional value
     * @param v the optional struct to write
     */
    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, java.util.Optional<TrafficStatus> v)
    {
        if(v != null && v.isPresent())
        {
            TrafficStatus.ice_write(os, tag, v.get());
        }
    }

    /**
     * @hidden
     * @param os the output stream to write to
     * @param tag the tag identifying the optional value
     * @param v the optional struct to write
     */
    public static void ice_write(com.zeroc.Ice.OutputStream os, int tag, TrafficStatus v)
    {
        // The encoded length goes into a 4-byte slot after writing, so a reader can skip this
        // value by its length.
        if(os.writeOptional(tag, com.zeroc.Ice.OptionalFormat.FSize))
        {
            int pos = os.startSize();
            TrafficStatus.ice_write(os, v);
            os.endSize(pos);
        }
    }

    /**
     * @hidden
     * @param is the input stream to read from
     * @param tag the tag identifying the optional value
     * @return the optional struct read from the stream
     */
    public static java.util.Optional<TrafficStatus> ice_read(com.zeroc.Ice.InputStream is, int tag)
    {
        if(is.readOptional(tag, com.zeroc.Ice.OptionalFormat.FSize))
        {
            // Skips the 4-byte length slot written by startSize and endSize.
            is.skip(4);
            return java.util.Optional.of(TrafficStatus.ice_read(is));
        }
        else
        {
            return java.util.Optional.empty();
        }
    }

    /**
     * @hidden
     */
    private static final long serialVersionUID = -2436176117671985351L;
}
