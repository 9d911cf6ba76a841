// Stand-in for Ice's OptionalFormat (own runtime): the low three bits of a tagged value's tag byte.
package com.zeroc.Ice;

public enum OptionalFormat
{
    F1, F2, F4, F8, Size, VSize, FSize, Class;

    public int value()
    {
        return ordinal();
    }
}
