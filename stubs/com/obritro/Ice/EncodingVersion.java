// Stand-in for Ice's EncodingVersion (own runtime): the version of an encapsulation.
package com.obritro.Ice;

public final class EncodingVersion
{
    public final byte major;
    public final byte minor;

    public EncodingVersion(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(java.lang.Object o)
    {
        return o instanceof EncodingVersion && ((EncodingVersion)o).major == major && ((EncodingVersion)o).minor == minor;
    }

    @Override
    public int hashCode()
    {
        return major * 256 + minor;
    }

    @Override
    public String toString()
    {
        return major + "." + minor;
    }
}
