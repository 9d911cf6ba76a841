// Stand-in for Ice's EncodingVersion (own runtime): the version of an encapsulation.
package com.zeroc.Ice;

public final class EncodingVersion
{
    public final byte major;
    public final byte minor;

    public EncodingVersion(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }
}
