// Stand-in for Ice's EndpointSelectionType (own runtime): endpoints are always tried in order.
package com.obritro.Ice;

public enum EndpointSelectionType
{
    Random, Ordered
}
