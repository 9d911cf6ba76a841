// Stand-in for Ice's InvocationTimeoutException (own runtime): no reply within the invocation timeout.
package com.zeroc.Ice;

public class InvocationTimeoutException extends LocalException
{
    public InvocationTimeoutException(String message)
    {
        super(message);
    }
}
