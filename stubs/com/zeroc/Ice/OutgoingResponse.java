// Stand-in for Ice's OutgoingResponse (own runtime): a reply message, written from Current.startReplyStream.
package com.zeroc.Ice;

public final class OutgoingResponse
{
    public final OutputStream outputStream;

    public OutgoingResponse(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }
}
