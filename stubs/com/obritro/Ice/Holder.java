// Stand-in for Ice's Holder (own runtime): a value filled in later, e.g. by readValue.
package com.obritro.Ice;

public final class Holder<T>
{
    public T value;
}
