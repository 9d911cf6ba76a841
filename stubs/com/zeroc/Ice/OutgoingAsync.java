// Stand-in for Ice's OutgoingAsync (own runtime): one invocation, completed by the reply that carries its request id.
package com.zeroc.Ice;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OutgoingAsync<T> extends CompletableFuture<T>
{
    public interface Marshaler
    {
        void marshal(OutputStream ostr);
    }

    public interface Unmarshaler<T>
    {
        T unmarshal(InputStream istr);
    }

    private final Reference ref;
    private final String operation;
    private final OperationMode mode;
    private Unmarshaler<T> unmarshaler;
    private Connection connection;
    int requestId;

    /**
     * This stub ignores sync and userExceptions, unlike Ice, which uses them to choose how the
     * call completes and which user exceptions the reply may carry.
     */
    public OutgoingAsync(ObjectPrx proxy, String operation, OperationMode mode, boolean sync, Class<?>[] userExceptions)
    {
        this.ref = ((_ObjectPrxI)proxy)._getReference();
        this.operation = operation;
        this.mode = mode;
    }

    /** Sends the request; a failure, even to connect, completes the future rather than throwing. */
    public void invoke(boolean twowayOnly, Map<String, String> ctx, FormatType format, Marshaler marshal, Unmarshaler<T> unmarshal)
    {
        unmarshaler = unmarshal;
        try
        {
            boolean oneway = ref.mode != 0;
            if(twowayOnly && oneway)
            {
                throw new LocalException(operation + " requires a twoway proxy");
            }
            connection = ref.getConnection();
            OutputStream ostr = Connection.message(Connection.REQUEST);
            ostr.writeInt(0);
            Identity.ice_write(ostr, ref.identity);
            ostr.writeSize(ref.facet.isEmpty() ? 0 : 1);
            if(!ref.facet.isEmpty())
            {
                ostr.writeString(ref.facet);
            }
            ostr.writeString(operation);
            ostr.writeByte((byte)mode.value());
            Map<String, String> c = ctx == ObjectPrx.noExplicitContext || ctx == null ? ref.context : ctx;
            ostr.writeSize(c.size());
            c.forEach((k, v) -> { ostr.writeString(k); ostr.writeString(v); });
            ostr.startEncapsulation(ref.encoding, format);
            if(marshal != null)
            {
                marshal.marshal(ostr);
            }
            ostr.endEncapsulation();
            connection.sendRequest(this, ostr, oneway);
            if(oneway)
            {
                complete(null);
            }
        }
        catch(RuntimeException ex)
        {
            completeExceptionally(ex);
        }
    }

    /** Called by the connection's reader with the reply, positioned at its status byte. */
    void reply(InputStream istr)
    {
        try
        {
            int status = istr.readByte();
            switch(status)
            {
                case 0:
                    if(unmarshaler == null)
                    {
                        istr.skipEmptyEncapsulation();
                        complete(null);
                        return;
                    }
                    istr.startEncapsulation();
                    T r = unmarshaler.unmarshal(istr);
                    istr.endEncapsulation();
                    complete(r);
                    return;
                case 2:
                case 3:
                case 4:
                    Identity id = Identity.ice_read(istr);
                    String what = id + (istr.readSize() > 0 ? " -f " + istr.readString() : "") + " " + istr.readString();
                    completeExceptionally(status == 4 ? new OperationNotExistException(what) : new ObjectNotExistException(what));
                    return;
                // Status 1 carries a user exception; this stub does not read it and fails with
                // UnknownException, unlike Ice, which unmarshals and raises the user exception
                // itself.
                case 1:
                    completeExceptionally(new UnknownException("user exception from " + operation));
                    return;
                // Every other status ends as a plain UnknownException here, unlike Ice, which
                // raises UnknownLocalException for 5 and UnknownUserException for 6.
                default:
                    completeExceptionally(new UnknownException(istr.readString()));
            }
        }
        catch(RuntimeException ex)
        {
            completeExceptionally(ex);
        }
    }

    /** Waits for the reply within the invocation timeout and returns its result or throws its failure. */
    public T waitForResponse()
    {
        try
        {
            return ref.invocationTimeout > 0 ? get(ref.invocationTimeout, TimeUnit.MILLISECONDS) : get();
        }
        catch(TimeoutException ex)
        {
            connection.forget(requestId);
            throw new InvocationTimeoutException(operation + " got no reply within " + ref.invocationTimeout + " ms");
        }
        catch(ExecutionException ex)
        {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException)ex.getCause() :
                new UnknownException(String.valueOf(ex.getCause()));
        }
        catch(InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new LocalException("interrupted", ex);
        }
    }
}
