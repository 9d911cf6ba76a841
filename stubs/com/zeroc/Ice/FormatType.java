// Stand-in for Ice's FormatType (own runtime): class values are always written in the compact format.
package com.zeroc.Ice;

public enum FormatType
{
    CompactFormat, SlicedFormat
}
