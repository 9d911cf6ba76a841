// Stand-in for Ice's OperationMode (own runtime): the mode byte of a request.
package com.zeroc.Ice;

public enum OperationMode
{
    Normal, Nonmutating, Idempotent;

    public int value()
    {
        return ordinal();
    }

    public static OperationMode valueOf(int v)
    {
        return values()[v];
    }
}
