package com.zeroc.Ice;

/**
 *
 * Raised by {@link RemoteLoggerAdmin} operations when the given remote logger is already attached
 * to this remote logger.
 *
 **/
@SliceTypeId("::Ice::RemoteLoggerAlreadyAttachedException")
public class RemoteLoggerAlreadyAttachedException extends UserException
{
    private static final long serialVersionUID = -9033723434115866112L;

    public RemoteLoggerAlreadyAttachedException()
    {
    }

    @Override
    public String ice_id()
    {
        return "::Ice::RemoteLoggerAlreadyAttachedException";
    }

    @Override
    protected void _writeImpl(OutputStream ostr_)
    {
        // No compact type ID (-1); true marks this as the last slice, since no base exception
        // slice follows.
        ostr_.startSlice("::Ice::RemoteLoggerAlreadyAttachedException", -1, true);
        ostr_.endSlice();
    }

    @Override
    protected void _readImpl(InputStream istr_)
    {
        // Must mirror _writeImpl: one empty slice.
        istr_.startSlice();
        istr_.endSlice();
    }
}
