// Stand-in for Ice's UserException (own runtime): a Slice exception; none travels on this runtime's wire.
package com.zeroc.Ice;

public abstract class UserException extends Exception
{
    public abstract String ice_id();

    protected abstract void _writeImpl(OutputStream ostr);

    protected abstract void _readImpl(InputStream istr);
}
