// Stand-in for MapLibre's gesture settings (its native renderer can't load on the JVM): the flags are held only.
package org.maplibre.android.maps;

public class UiSettings {
    private boolean rotate = true, tilt = true, scroll = true, zoom = true, compass = true;

    UiSettings() {}

    public boolean isRotateGesturesEnabled() { return rotate; }

    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }

    public boolean isTiltGesturesEnabled() { return tilt; }

    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setAllGesturesEnabled(boolean enabled) { rotate = tilt = scroll = zoom = enabled; }
}
