// Stand-in for Ice's HashUtil (own runtime): the hash steps of generated structs.
package com.zeroc.Ice;

/**
 * Lacks the boolean, long, double and array overloads that Ice's HashUtil offers.
 */
public final class HashUtil
{
    public static int hashAdd(int h, java.lang.Object v)
    {
        return ((h << 5) + h) ^ (v == null ? 0 : v.hashCode());
    }

    public static int hashAdd(int h, float v)
    {
        return hashAdd(h, Float.floatToIntBits(v));
    }

    public static int hashAdd(int h, int v)
    {
        return ((h << 5) + h) ^ v;
    }

    public static int hashAdd(int h, short v)
    {
        return hashAdd(h, (int)v);
    }

    public static int hashAdd(int h, byte v)
    {
        return hashAdd(h, (int)v);
    }

    private HashUtil()
    {
    }
}
