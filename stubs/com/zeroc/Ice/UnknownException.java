// Stand-in for Ice's UnknownException (own runtime): the peer's servant failed (reply status 1, 5, 6 or 7).
package com.zeroc.Ice;

public class UnknownException extends LocalException
{
    public UnknownException(String message)
    {
        super(message);
    }
}
