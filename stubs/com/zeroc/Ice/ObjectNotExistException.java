// Stand-in for Ice's ObjectNotExistException (own runtime): the peer has no object of that identity (reply status 2 or 3).
package com.zeroc.Ice;

public class ObjectNotExistException extends LocalException
{
    public ObjectNotExistException(String message)
    {
        super(message);
    }
}
