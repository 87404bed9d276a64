// Stand-in for the Tencent location SDK: how often and from which providers fixes are wanted.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    long interval = 10000;
    boolean allowGPS = true;
    boolean allowDirection = false;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    /** Milliseconds between two fixes. */
    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Accepted for the caller's sake: fixes here carry no address part at any level. */
    public TencentLocationRequest setRequestLevel(int requestLevel) {
        return this;
    }

    /** False leaves the GPS provider out. */
    public TencentLocationRequest setAllowGPS(boolean allowGPS) {
        this.allowGPS = allowGPS;
        return this;
    }

    /** False reports the bearing as 0. */
    public TencentLocationRequest setAllowDirection(boolean allowDirection) {
        this.allowDirection = allowDirection;
        return this;
    }

    /** Accepted for the caller's sake: there is no indoor positioning here. */
    public TencentLocationRequest setIndoorLocationMode(boolean indoorLocationMode) {
        return this;
    }
}
