// Stand-in for Ice's IncomingRequest (own runtime): a request to dispatch, its stream at the parameters' encapsulation.
package com.zeroc.Ice;

public final class IncomingRequest
{
    public final Current current;
    public final InputStream inputStream;

    public IncomingRequest(Current current, InputStream inputStream)
    {
        this.current = current;
        this.inputStream = inputStream;
    }
}
