// Stand-in for Ice's Properties (own runtime): the communicator's settings.
package com.zeroc.Ice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Properties
{
    final Map<String, String> map = new ConcurrentHashMap<>();

    public void setProperty(String key, String value)
    {
        map.put(key, value);
    }

    public int getPropertyAsIntWithDefault(String key, int value)
    {
        String v = map.get(key);
        // A non-numeric value throws here; Ice warns and uses the default.
        return v == null || v.isEmpty() ? value : Integer.parseInt(v.trim());
    }
}
