// Stand-in for Ice's ConnectFailedException (own runtime): the transport could not reach the endpoint.
package com.zeroc.Ice;

public class ConnectFailedException extends LocalException
{
    public ConnectFailedException(String message)
    {
        super(message);
    }
}
