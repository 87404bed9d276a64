// Stand-in for the Tencent location SDK: fixes come from Android's LocationManager (latest last-known location of any provider).
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private static final int ERROR_NO_PERMISSION = 1;
    private static final int ERROR_NO_FIX = 2;

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> updates = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    /** One manager per application (a host that starts a new application gets a new one). */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /**
     * Delivers a fix on the main thread now and then every request interval until removeUpdates.
     * A listener already registered is re-registered with the new request. Returns 0.
     */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                deliver(request, listener);
                if (updates.get(listener) == this) {
                    handler.postDelayed(this, Math.max(request.interval, 1000));
                }
            }
        };
        updates.put(listener, tick);
        handler.post(tick);
        // This stub always returns 0, unlike the SDK, which returns a nonzero code when
        // registration fails.
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable tick = updates.remove(listener);
        if (tick != null) {
            handler.removeCallbacks(tick);
        }
    }

    private void deliver(TencentLocationRequest request, TencentLocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        int error;
        String reason;
        try {
            if (lm != null) {
                // Unlike the Tencent SDK, which works out a position itself, this only reads each
                // Android provider's cached last-known location and never asks for a fresh one, so
                // a fix can be old or absent.
                for (String provider : lm.getAllProviders()) {
                    if (!request.allowGPS && LocationManager.GPS_PROVIDER.equals(provider)) {
                        continue;
                    }
                    Location loc = lm.getLastKnownLocation(provider);
                    if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                        best = loc;
                    }
                }
            }
            error = best != null ? TencentLocation.ERROR_OK : ERROR_NO_FIX;
            reason = best != null ? "OK" : "no location available";
        } catch (SecurityException e) {
            error = ERROR_NO_PERMISSION;
            reason = "no location permission";
        }
        listener.onLocationChanged(new Fix(best, request.allowDirection), error, reason);
    }

    /** A fix read off an Android Location; all zero when there is none. */
    private static class Fix implements TencentLocation {
        private final Location location;
        private final boolean withBearing;

        Fix(Location location, boolean withBearing) {
            this.location = location;
            this.withBearing = withBearing;
        }

        @Override
        public double getLatitude() {
            return location != null ? location.getLatitude() : 0;
        }

        @Override
        public double getLongitude() {
            return location != null ? location.getLongitude() : 0;
        }

        @Override
        public float getAccuracy() {
            return location != null ? location.getAccuracy() : 0;
        }

        @Override
        public float getBearing() {
            return location != null && withBearing ? location.getBearing() : 0;
        }

        @Override
        public String getProvider() {
            return location != null ? location.getProvider() : "";
        }
    }
}
