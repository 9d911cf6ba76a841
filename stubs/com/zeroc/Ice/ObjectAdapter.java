// Stand-in for Ice's ObjectAdapter (own runtime): servants by identity, served on links opened by other means.
package com.zeroc.Ice;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectAdapter
{
    private final Communicator communicator;
    private final Map<Identity, Object> servants = new ConcurrentHashMap<>();

    ObjectAdapter(Communicator communicator)
    {
        this.communicator = communicator;
    }

    public void add(Object servant, Identity id)
    {
        servants.put(id, servant);
    }

    Object find(Identity id)
    {
        return servants.get(id);
    }

    /** Links are served as they come ([serve]): nothing to start. */
    public void activate()
    {
    }

    /** Serves a link opened by other means, e.g. the two streams of a Bluetooth socket. */
    public Connection serve(java.io.InputStream in, java.io.OutputStream out, java.io.Closeable closer) throws IOException
    {
        return communicator.add(new Connection(communicator, new Transport.Link(in, out, closer), this, "accepted"));
    }
}
