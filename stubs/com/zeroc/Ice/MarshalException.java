// Stand-in for Ice's MarshalException (own runtime): bytes that don't decode as expected.
package com.zeroc.Ice;

public class MarshalException extends LocalException
{
    public MarshalException(String message)
    {
        super(message);
    }
}
