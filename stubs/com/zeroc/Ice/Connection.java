// Stand-in for Ice's Connection (own runtime): protocol 1.0 on one two-way link; incoming calls run on their own thread.
package com.zeroc.Ice;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Connection
{
    public interface CloseCallback
    {
        void closed(Connection con);
    }

    static final byte REQUEST = 0, REPLY = 2, VALIDATE = 3, CLOSE = 4;
    private static final int HEADER = 14;
    /** Magic "IceP", protocol 1.0, encoding 1.0. */
    private static final byte[] MAGIC = { 0x49, 0x63, 0x65, 0x50, 1, 0, 1, 0 };

    private final Communicator communicator;
    private final DataInputStream in;
    private final java.io.OutputStream out;
    private final Transport.Link link;
    private final String endpoint;
    private volatile ObjectAdapter adapter;
    private CloseCallback closeCallback;
    private final Map<Integer, OutgoingAsync<?>> pending = new ConcurrentHashMap<>();
    private int nextRequestId = 1;
    private boolean closed;
    /** The bike may call before it answers a request of ours, so the reader never runs servants itself. */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> daemon(r, "ice-dispatch"));

    /** A client connection waits for the server's validation; a server connection (adapter set) sends it. */
    Connection(Communicator communicator, Transport.Link link, ObjectAdapter adapter, String endpoint) throws IOException
    {
        this.communicator = communicator;
        this.link = link;
        this.in = new DataInputStream(link.in);
        this.out = link.out;
        this.adapter = adapter;
        this.endpoint = endpoint;
        if(adapter == null && readMessage().readByte() != VALIDATE)
        {
            throw new IOException("no connection validation from " + endpoint);
        }
        if(adapter != null)
        {
            // Written from the long-lived dispatch thread: a pipe fails once the thread that wrote last has ended.
            dispatcher.execute(() -> sendQuietly(message(VALIDATE)));
        }
        daemon(this::read, "ice-reader").start();
    }

    private static Thread daemon(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A message with its header; send fills in the size. */
    static OutputStream message(byte type)
    {
        OutputStream ostr = new OutputStream();
        ostr.writeBlob(MAGIC);
        ostr.writeByte(type);
        ostr.writeByte((byte)0);
        ostr.writeInt(0);
        return ostr;
    }

    static OutputStream reply(int requestId, int status)
    {
        OutputStream ostr = message(REPLY);
        ostr.writeInt(requestId);
        ostr.writeByte((byte)status);
        return ostr;
    }

    public void setAdapter(ObjectAdapter adapter)
    {
        this.adapter = adapter;
    }

    /** Called once the connection is closed, at once if it already is. */
    public void setCloseCallback(CloseCallback cb)
    {
        boolean now;
        synchronized(this)
        {
            closeCallback = cb;
            now = closed;
        }
        if(now && cb != null)
        {
            cb.closed(this);
        }
    }

    /** A proxy for the peer's object of that identity, called over this connection. */
    public ObjectPrx createProxy(Identity id)
    {
        Reference r = new Reference(communicator, id);
        r.fixed = this;
        return new _ObjectPrxI(r);
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    String endpoint()
    {
        return endpoint;
    }

    private synchronized void send(OutputStream ostr) throws IOException
    {
        if(closed)
        {
            throw new IOException("connection closed");
        }
        ostr.rewriteInt(ostr.pos(), 10);
        out.write(ostr.finished());
        out.flush();
    }

    private void sendQuietly(OutputStream ostr)
    {
        try
        {
            send(ostr);
        }
        catch(IOException ex)
        {
            closed(ex);
        }
    }

    /** Numbers a two-way request, registers it for its reply and sends it. */
    void sendRequest(OutgoingAsync<?> f, OutputStream ostr, boolean oneway)
    {
        synchronized(this)
        {
            if(!oneway)
            {
                f.requestId = nextRequestId++;
                ostr.rewriteInt(f.requestId, HEADER);
                pending.put(f.requestId, f);
            }
            try
            {
                send(ostr);
            }
            catch(IOException ex)
            {
                pending.remove(f.requestId);
                throw new ConnectionLostException(ex.getMessage());
            }
        }
    }

    void forget(int requestId)
    {
        pending.remove(requestId);
    }

    private InputStream readMessage() throws IOException
    {
        byte[] header = new byte[HEADER];
        in.readFully(header);
        for(int i = 0; i < 4; i++)
        {
            if(header[i] != MAGIC[i])
            {
                throw new IOException("bad magic");
            }
        }
        // Compressed messages are rejected here, unlike Ice, which decompresses them when bzip2 is
        // available.
        if(header[9] != 0)
        {
            throw new IOException("compressed messages are not supported");
        }
        InputStream size = new InputStream(null, header);
        size.pos(10);
        byte[] all = java.util.Arrays.copyOf(header, size.readInt());
        in.readFully(all, HEADER, all.length - HEADER);
        InputStream msg = new InputStream(communicator, all);
        msg.pos(8);
        return msg;
    }

    private void read()
    {
        Exception why = null;
        try
        {
            while(true)
            {
                InputStream msg = readMessage();
                byte type = msg.readByte();
                msg.pos(HEADER);
                if(type == REQUEST)
                {
                    dispatcher.execute(() -> dispatch(msg));
                }
                else if(type == REPLY)
                {
                    OutgoingAsync<?> f = pending.remove(msg.readInt());
                    if(f != null)
                    {
                        f.reply(msg);
                    }
                }
                else if(type == CLOSE)
                {
                    break;
                }
                else if(type != VALIDATE)
                {
                    throw new IOException("unsupported message type " + type);
                }
            }
        }
        catch(Exception ex)
        {
            why = ex;
        }
        closed(why);
    }

    private void dispatch(InputStream istr)
    {
        Current current = new Current();
        current.con = this;
        current.requestId = istr.readInt();
        current.id = Identity.ice_read(istr);
        current.facet = istr.readSize() == 0 ? "" : istr.readString();
        current.operation = istr.readString();
        current.mode = OperationMode.valueOf(istr.readByte());
        // Request contexts are read and dropped, so Current gets none, unlike Ice, which puts them
        // in Current.ctx.
        for(int n = istr.readSize(); n > 0; n--)
        {
            istr.readString();
            istr.readString();
        }
        int at = istr.pos();
        istr.skip(4);
        current.encoding = new EncodingVersion(istr.readByte(), istr.readByte());
        istr.pos(at);
        // A request for a non-empty facet finds no servant here and is answered as an object that
        // does not exist, unlike Ice, which looks up the facet and otherwise answers with
        // FacetNotExistException.
        Object servant = adapter == null || !current.facet.isEmpty() ? null : adapter.find(current.id);
        try
        {
            if(servant == null)
            {
                throw new ObjectNotExistException(current.id.toString());
            }
            servant.dispatch(new IncomingRequest(current, istr)).whenComplete((r, ex) -> respond(current, r, ex));
        }
        catch(Throwable ex)
        {
            respond(current, null, ex);
        }
    }

    /** Sends the servant's reply, or the reply status that tells its failure; one-way requests get none. */
    private void respond(Current current, OutgoingResponse r, Throwable ex)
    {
        if(current.requestId == 0)
        {
            return;
        }
        if(ex instanceof java.util.concurrent.CompletionException && ex.getCause() != null)
        {
            ex = ex.getCause();
        }
        OutputStream ostr = r != null ? r.outputStream : null;
        if(ex instanceof ObjectNotExistException || ex instanceof OperationNotExistException)
        {
            ostr = reply(current.requestId, ex instanceof ObjectNotExistException ? 2 : 4);
            Identity.ice_write(ostr, current.id);
            ostr.writeSize(current.facet.isEmpty() ? 0 : 1);
            if(!current.facet.isEmpty())
            {
                ostr.writeString(current.facet);
            }
            ostr.writeString(current.operation);
        }
        else if(ex != null)
        {
            ostr = reply(current.requestId, ex instanceof UserException ? 6 : ex instanceof LocalException ? 5 : 7);
            ostr.writeString(ex instanceof UserException ? ((UserException)ex).ice_id() : ex.toString());
        }
        sendQuietly(ostr);
    }

    /** Closes gracefully: tells the peer, then closes the link. */
    public void close()
    {
        sendQuietly(message(CLOSE));
        closed(null);
    }

    /** Ends the link once: pending calls fail, the close callback runs. */
    private void closed(Exception why)
    {
        CloseCallback cb;
        synchronized(this)
        {
            if(closed)
            {
                return;
            }
            closed = true;
            cb = closeCallback;
        }
        dispatcher.shutdown();
        for(java.io.Closeable c : new java.io.Closeable[] { link.in, link.out, link.closer })
        {
            try
            {
                if(c != null)
                {
                    c.close();
                }
            }
            catch(IOException ex)
            {
                // Already broken: nothing more to close.
            }
        }
        String message = "connection to " + endpoint + " closed" + (why != null ? ": " + why : "");
        pending.values().forEach(f -> f.completeExceptionally(new ConnectionLostException(message)));
        pending.clear();
        communicator.forget(this);
        if(cb != null)
        {
            cb.closed(this);
        }
    }

    @Override
    public String toString()
    {
        return endpoint;
    }
}
