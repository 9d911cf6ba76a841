// Stand-in for Ice's SliceTypeId (own runtime): the Slice type id of a generated interface or class.
package com.zeroc.Ice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SliceTypeId
{
    String value();
}
