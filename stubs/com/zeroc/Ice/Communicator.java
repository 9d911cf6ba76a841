// Stand-in for Ice's Communicator (own runtime): proxies, adapters and the connections they share.
package com.zeroc.Ice;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class Communicator
{
    final Properties properties;
    final Map<String, Supplier<Value>> valueFactories = new ConcurrentHashMap<>();
    private final Map<String, Transport> transports = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    /** Each Ice.Plugin.NAME property names a class; a transport among them serves its endpoint type. */
    Communicator(Properties properties)
    {
        this.properties = properties;
        properties.map.forEach((k, v) ->
        {
            if(k.startsWith("Ice.Plugin."))
            {
                try
                {
                    java.lang.Object p = Class.forName(v.substring(v.lastIndexOf(':') + 1).trim()).getDeclaredConstructor().newInstance();
                    if(p instanceof Transport)
                    {
                        transports.put(((Transport)p).type(), (Transport)p);
                    }
                }
                catch(ReflectiveOperationException ex)
                {
                    throw new LocalException("cannot load plug-in " + v, ex);
                }
            }
        });
    }

    public ObjectPrx stringToProxy(String s)
    {
        return s == null || s.isEmpty() ? null : new _ObjectPrxI(Reference.parse(this, s));
    }

    /** An adapter for bidirectional links only: it has no endpoints, whatever the name. */
    public ObjectAdapter createObjectAdapter(String name)
    {
        return new ObjectAdapter(this);
    }

    /** Instances of typeId are created by f, e.g. to read tagged members that the generated class skips. */
    public void addValueFactory(Supplier<Value> f, String typeId)
    {
        valueFactories.put(typeId, f);
    }

    /** The open connection to the endpoint, or a new one. */
    synchronized Connection connect(Endpoint e)
    {
        for(Connection c : connections)
        {
            if(c.endpoint().equals(e.toString()) && !c.isClosed())
            {
                return c;
            }
        }
        Transport t = transports.get(e.type);
        if(t == null)
        {
            throw new ConnectFailedException("no transport for " + e + " (plug-in missing)");
        }
        Transport.Link link = null;
        try
        {
            link = t.connect(e);
            return add(new Connection(this, link, null, e.toString()));
        }
        catch(IOException ex)
        {
            if(link != null)
            {
                try
                {
                    link.closer.close();
                }
                catch(IOException ignored)
                {
                    // Already failing.
                }
            }
            throw new ConnectFailedException(e + ": " + ex.getMessage());
        }
    }

    Connection add(Connection c)
    {
        connections.add(c);
        return c;
    }

    void forget(Connection c)
    {
        connections.remove(c);
    }

    /** Closes every connection. */
    public void destroy()
    {
        connections.forEach(Connection::close);
    }
}
