// Stand-in for Ice's Value (own runtime): a Slice class instance, marshaled by OutputStream.writeValue.
package com.zeroc.Ice;

public abstract class Value implements Cloneable, java.io.Serializable
{
    @Override
    public Value clone()
    {
        try
        {
            return (Value)super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            throw new AssertionError(ex);
        }
    }

    public String ice_id()
    {
        return "::Ice::Object";
    }

    protected void _iceWriteImpl(OutputStream ostr)
    {
    }

    protected void _iceReadImpl(InputStream istr)
    {
    }

    private static final long serialVersionUID = 1L;
}
