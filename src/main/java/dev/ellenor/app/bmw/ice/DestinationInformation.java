/*
 * Ice class value holding a destination's display name and its location text as two strings.
 * _iceWriteImpl and _iceReadImpl must write and read the same two strings in the same order,
 * inside a single slice labelled with the static type ID.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.Value;

/**
 * Destination descriptor
 **/
@SuppressWarnings("unused")
@SliceTypeId("::ConnectedRide::DestinationInformation")
public class DestinationInformation extends Value
{
    public DestinationInformation()
    {
        // Both fields default to empty strings, so a freshly built instance has no null fields to
        // marshal.
        this.destinationName = "";
        this.destination = "";
    }

    public DestinationInformation(String destinationName, String destination)
    {
        this.destinationName = destinationName;
        this.destination = destination;
    }

    @Override
    public DestinationInformation clone()
    {
        return (DestinationInformation)super.clone();
    }

    public static String ice_staticId()
    {
        return "::ConnectedRide::DestinationInformation";
    }

    @Override
    public String ice_id()
    {
        return ice_staticId();
    }

    @Override
    protected void _iceWriteImpl(OutputStream ostr_)
    {
        // Opens the only slice for this type: -1 means no compact type ID, and true marks it as
        // the last slice in the chain.
        ostr_.startSlice(ice_staticId(), -1, true);
        ostr_.writeString(destinationName);
        ostr_.writeString(destination);
        ostr_.endSlice();
    }

    @Override
    protected void _iceReadImpl(InputStream istr_)
    {
        istr_.startSlice();
        // Fields are read in write order, name first and then destination.
        destinationName = istr_.readString();
        destination = istr_.readString();
        istr_.endSlice();
    }

    /**
     * The destination name.
     **/
    public String destinationName;

    /**
     * The destination, e.g address (street, number, zip, city).
     **/
    public String destination;

    private static final long serialVersionUID = -1218498246917273236L;
}
