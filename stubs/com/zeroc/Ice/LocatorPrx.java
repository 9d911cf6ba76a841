// Stand-in for Ice's LocatorPrx (own runtime): a type only, the runtime has no locator.
package com.zeroc.Ice;

public interface LocatorPrx extends ObjectPrx
{
}
