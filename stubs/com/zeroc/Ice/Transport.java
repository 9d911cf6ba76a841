// Stand-in for Ice's transport plug-ins (own runtime): opens the byte streams of an endpoint.
package com.zeroc.Ice;

import java.io.Closeable;
import java.io.IOException;

public interface Transport
{
    /** The endpoint type this transport serves, e.g. "bt". */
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
}
