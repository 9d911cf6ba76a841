// Stand-in for Ice's RouterPrx (own runtime): a type only, the runtime has no router.
package com.zeroc.Ice;

public interface RouterPrx extends ObjectPrx
{
}
