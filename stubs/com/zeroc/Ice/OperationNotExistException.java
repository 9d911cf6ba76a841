// Stand-in for Ice's OperationNotExistException (own runtime): the servant has no such operation (reply status 4).
package com.zeroc.Ice;

public class OperationNotExistException extends LocalException
{
    public OperationNotExistException()
    {
        super("operation does not exist");
    }

    public OperationNotExistException(String message)
    {
        super(message);
    }
}
