// Stand-in for the Tencent map SDK: the map's on-screen controls.
package com.tencent.tencentmap.mapsdk.maps;

public final class UiSettings {
    private final TencentMap map;
    boolean zoomControlsEnabled = true;

    UiSettings(TencentMap map) {
        this.map = map;
    }

    /** Shows or hides the "+" / "-" zoom buttons. */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.changed();
    }
}
