// Stand-in for Ice's Current (own runtime): what a servant knows of the request it answers.
package com.zeroc.Ice;

import java.util.function.BiConsumer;

public final class Current
{
    public Connection con;
    public Identity id;
    public String facet;
    public String operation;
    public OperationMode mode;
    public int requestId;
    public EncodingVersion encoding;

    /** Operations not declared idempotent refuse a request sent as idempotent. */
    public void checkNonIdempotent()
    {
        if(mode != OperationMode.Normal)
        {
            throw new MarshalException(operation + " is not idempotent but was called as " + mode);
        }
    }

    /** A reply message with status "ok", ready for the results' encapsulation. */
    public OutputStream startReplyStream()
    {
        return Connection.reply(requestId, 0);
    }

    public OutgoingResponse createEmptyOutgoingResponse()
    {
        OutputStream ostr = startReplyStream();
        ostr.writeEmptyEncapsulation(encoding);
        return new OutgoingResponse(ostr);
    }

    public <T> OutgoingResponse createOutgoingResponse(T result, BiConsumer<OutputStream, T> marshal, FormatType format)
    {
        OutputStream ostr = startReplyStream();
        ostr.startEncapsulation(encoding, format);
        marshal.accept(ostr, result);
        ostr.endEncapsulation();
        return new OutgoingResponse(ostr);
    }
}
