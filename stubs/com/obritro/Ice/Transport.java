// Stand-in for Ice's transport plug-ins (own runtime): opens the byte streams of an endpoint; tcp is built in.
package com.obritro.Ice;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public interface Transport
{
    /** The endpoint type this transport serves, e.g. "tcp" or "bt". */
    String type();

    Link connect(Endpoint e) throws IOException;

    /** The two directions of an open link, and what closes it. */
    final class Link
    {
        public final java.io.InputStream in;
        public final java.io.OutputStream out;
        public final Closeable closer;

        public Link(java.io.InputStream in, java.io.OutputStream out, Closeable closer)
        {
            this.in = in;
            this.out = out;
            this.closer = closer;
        }
    }

    Transport TCP = new Transport()
    {
        @Override
        public String type()
        {
            return "tcp";
        }

        @Override
        public Link connect(Endpoint e) throws IOException
        {
            Socket s = new Socket(e.option("-h"), Integer.parseInt(e.option("-p")));
            s.setTcpNoDelay(true);
            return new Link(s.getInputStream(), s.getOutputStream(), s);
        }
    };
}
