// Stand-in for Ice's LocalException (own runtime): a failure of the runtime itself, not of the remote code.
package com.zeroc.Ice;

public class LocalException extends RuntimeException
{
    public LocalException(String message)
    {
        super(message);
    }

    public LocalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
