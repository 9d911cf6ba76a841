// Stand-in for Ice's EndpointSelectionType (own runtime): endpoints are always tried in order.
package com.zeroc.Ice;

public enum EndpointSelectionType
{
    Random, Ordered
}
