// Stand-in for Ice's InitializationData (own runtime): what Util.initialize starts a communicator with.
package com.zeroc.Ice;

public final class InitializationData
{
    public Properties properties;
}
