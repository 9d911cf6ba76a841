// Stand-in for Ice's ConnectionLostException (own runtime): the connection closed or broke.
package com.zeroc.Ice;

public class ConnectionLostException extends LocalException
{
    public ConnectionLostException(String message)
    {
        super(message);
    }
}
