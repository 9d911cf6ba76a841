// Stand-in for Ice's Util (own runtime): starts communicators.
package com.zeroc.Ice;

public final class Util
{
    /** The encoding this runtime writes. */
    public static final EncodingVersion Encoding_1_1 = new EncodingVersion((byte)1, (byte)1);

    public static Communicator initialize(InitializationData init)
    {
        return new Communicator(init.properties != null ? init.properties : createProperties());
    }

    public static Communicator initialize()
    {
        return initialize(new InitializationData());
    }

    public static Properties createProperties()
    {
        return new Properties();
    }

    private Util()
    {
    }
}
