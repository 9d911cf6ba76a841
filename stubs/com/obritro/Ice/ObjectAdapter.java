// Stand-in for Ice's ObjectAdapter (own runtime): servants by identity, and the tcp endpoints that accept connections.
package com.obritro.Ice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectAdapter
{
    private final Communicator communicator;
    private final Map<Identity, Object> servants = new ConcurrentHashMap<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Endpoint> endpoints = new ArrayList<>();

    /** Binds each "tcp -h HOST -p PORT" endpoint at once, so that port 0 has its real port here. */
    ObjectAdapter(Communicator communicator, String endpoints)
    {
        this.communicator = communicator;
        for(String s : endpoints.isEmpty() ? new String[0] : endpoints.split(":"))
        {
            Endpoint e = Endpoint.parse(s);
            if(!e.type.equals("tcp"))
            {
                throw new LocalException("an adapter listens on tcp only, not on " + s);
            }
            try
            {
                ServerSocket ss = new ServerSocket(Integer.parseInt(e.option("-p")), 50, InetAddress.getByName(e.option("-h")));
                sockets.add(ss);
                this.endpoints.add(new Endpoint("tcp").option("-h", e.option("-h")).option("-p", String.valueOf(ss.getLocalPort())));
            }
            catch(IOException ex)
            {
                throw new LocalException("cannot listen on " + s, ex);
            }
        }
    }

    public ObjectPrx add(Object servant, Identity id)
    {
        servants.put(id, servant);
        return createProxy(id);
    }

    Object find(Identity id)
    {
        return servants.get(id);
    }

    public ObjectPrx createProxy(Identity id)
    {
        Reference r = new Reference(communicator, id);
        r.endpoints = endpoints.toArray(new Endpoint[0]);
        return new _ObjectPrxI(r);
    }

    public Endpoint[] getEndpoints()
    {
        return endpoints.toArray(new Endpoint[0]);
    }

    /** Starts accepting connections on the endpoints. */
    public void activate()
    {
        for(ServerSocket ss : sockets)
        {
            Thread t = new Thread(() ->
            {
                try
                {
                    while(true)
                    {
                        Socket s = ss.accept();
                        s.setTcpNoDelay(true);
                        serve(s.getInputStream(), s.getOutputStream(), s);
                    }
                }
                catch(IOException ex)
                {
                    // The adapter was destroyed.
                }
            }, "ice-accept");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Serves a link opened by other means, e.g. the two streams of a Bluetooth socket. */
    public Connection serve(java.io.InputStream in, java.io.OutputStream out, java.io.Closeable closer) throws IOException
    {
        return communicator.add(new Connection(communicator, new Transport.Link(in, out, closer), this, "accepted"));
    }

    public void destroy()
    {
        for(ServerSocket ss : sockets)
        {
            try
            {
                ss.close();
            }
            catch(IOException ex)
            {
                // Closing only.
            }
        }
    }
}
