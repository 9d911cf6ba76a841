// Stand-in for MapLibre's gesture settings (its native renderer can't load on the JVM): the rotate and tilt flags are held, the other settings dropped.
package org.maplibre.android.maps;

public class UiSettings {
    private boolean rotate = true, tilt = true;

    UiSettings() {}

    public boolean isRotateGesturesEnabled() { return rotate; }

    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }

    public boolean isTiltGesturesEnabled() { return tilt; }

    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) {}

    public void setZoomGesturesEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}

    public void setAllGesturesEnabled(boolean enabled) { rotate = tilt = enabled; }
}
