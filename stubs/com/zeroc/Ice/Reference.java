// Stand-in for Ice's Reference (own runtime): what a proxy points at and how it calls.
package com.zeroc.Ice;

import java.util.List;
import java.util.Map;

public final class Reference implements Cloneable
{
    final Communicator communicator;
    final Identity identity;
    String facet = "";
    /** 0 twoway, 1 oneway, 2 batch oneway, 3 datagram, 4 batch datagram: all but 0 are sent as oneway. */
    int mode;
    Endpoint[] endpoints = new Endpoint[0];
    String adapterId = "";
    Map<String, String> context = java.util.Collections.emptyMap();
    int invocationTimeout;
    EncodingVersion encoding = Util.Encoding_1_1;
    /** Set for proxies bound to one connection, such as those of Connection.createProxy. */
    Connection fixed;

    Reference(Communicator communicator, Identity identity)
    {
        this.communicator = communicator;
        this.identity = identity;
        invocationTimeout = communicator == null ? -1 :
            communicator.properties.getPropertyAsIntWithDefault("Ice.Default.InvocationTimeout", -1);
    }

    /** Parses "category/name:endpoint:endpoint…"; colons inside quotes belong to the endpoint. */
    static Reference parse(Communicator communicator, String s)
    {
        List<String> parts = new java.util.ArrayList<>();
        int start = 0;
        boolean quoted = false;
        for(int i = 0; i <= s.length(); i++)
        {
            if(i == s.length() || (s.charAt(i) == ':' && !quoted))
            {
                parts.add(s.substring(start, i).trim());
                start = i + 1;
            }
            else if(s.charAt(i) == '"')
            {
                quoted = !quoted;
            }
        }
        String id = Endpoint.words(parts.get(0)).get(0);
        int slash = id.indexOf('/');
        Reference r = new Reference(communicator, slash < 0 ? new Identity(id, "") :
                                    new Identity(id.substring(slash + 1), id.substring(0, slash)));
        r.endpoints = parts.stream().skip(1).map(Endpoint::parse).toArray(Endpoint[]::new);
        return r;
    }

    /** The fixed connection, else the communicator's connection to the first endpoint that answers. */
    Connection getConnection()
    {
        if(fixed != null)
        {
            return fixed;
        }
        LocalException last = new LocalException("no endpoint for " + identity);
        for(Endpoint e : endpoints)
        {
            try
            {
                return communicator.connect(e);
            }
            catch(ConnectFailedException ex)
            {
                last = ex;
            }
        }
        throw last;
    }

    Reference copy()
    {
        try
        {
            return (Reference)clone();
        }
        catch(CloneNotSupportedException ex)
        {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(identity.toString());
        for(Endpoint e : endpoints)
        {
            b.append(':').append(e);
        }
        return b.toString();
    }
}
