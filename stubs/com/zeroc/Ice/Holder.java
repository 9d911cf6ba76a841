// Stand-in for Ice's Holder (own runtime): a value filled in later, e.g. by readValue.
package com.zeroc.Ice;

public final class Holder<T>
{
    public T value;
}
