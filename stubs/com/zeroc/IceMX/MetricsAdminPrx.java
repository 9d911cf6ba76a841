// Stand-in for IceMX's MetricsAdminPrx (own Ice runtime): the proxy type _MetricsAdminPrxI implements; no metrics here.
package com.zeroc.IceMX;

public interface MetricsAdminPrx extends com.zeroc.Ice.ObjectPrx
{
}
