package com.zeroc.IceMX;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

/**
 *
 * This exception is raised if a view isn't available.
 *
 **/
@SliceTypeId("::IceMX::UnknownMetricsView")
public class UnknownMetricsView extends UserException
{
    /** Serialization version. */
    private static final long serialVersionUID = 4944465008015499308L;

    @Override
    public String ice_id()
    {
        return "::IceMX::UnknownMetricsView";
    }

    /**
     * @hidden
     * @param ostr the OutputStream to write to
     */
    @Override
    protected void _writeImpl(OutputStream ostr)
    {
        // Written as one final slice (true) with no compact id (-1) and no data members, so
        // endSlice follows at once; the id must match ice_id().
        ostr.startSlice("::IceMX::UnknownMetricsView", -1, true);

        ostr.endSlice();
    }

    /**
     * @hidden
     * @param istr the InputStream to read from
     */
    @Override
    protected void _readImpl(InputStream istr)
    {
        // Mirrors _writeImpl: one empty slice.
        istr.startSlice();

        istr.endSlice();
    }
}
