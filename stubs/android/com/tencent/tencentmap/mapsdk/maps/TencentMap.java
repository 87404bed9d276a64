// Stand-in for the Tencent map SDK: keeps camera and markers as state and draws them as a plain schematic map.
package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {
    private static final int SNAPSHOT_MAX_SIDE = 320;

    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 3, 0, 0);
    private View view;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    TencentMap() {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        changed();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        changed();
    }

    /** Draws the current map into a small bitmap and hands it over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback, Bitmap.Config config) {
        // The snapshot is at most 320 px on its longer side: a 1080×1920 view gives scale 1/6 and
        // a 180×320 bitmap. With no view laid out, it draws a 320×240 picture at density 1.
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : SNAPSHOT_MAX_SIDE;
        int h = view != null && view.getHeight() > 0 ? view.getHeight() : SNAPSHOT_MAX_SIDE * 3 / 4;
        float scale = Math.min(1f, (float) SNAPSHOT_MAX_SIDE / Math.max(w, h));
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), config != null ? config : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        draw(canvas, w, h, view != null ? view.getResources().getDisplayMetrics().density : 1f);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    CameraPosition getCamera() {
        return camera;
    }

    void setZoom(float zoom) {
        camera = new CameraPosition(camera.target, Math.max(3, Math.min(19, zoom)), camera.tilt, camera.bearing);
        changed();
    }

    void setView(View view) {
        this.view = view;
    }

    void changed() {
        if (view != null) {
            view.invalidate();
        }
        if (view instanceof MapLayout) {
            ((MapLayout) view).showZoomControls(uiSettings.zoomControlsEnabled);
        }
    }

    /** Web Mercator around the camera target: a pale background, a grid, markers as red pins with labels. */
    void draw(Canvas canvas, int w, int h, float density) {
        // Only the camera target and zoom shape the picture. Tilt and bearing are kept but not
        // drawn, and no map tiles exist, unlike the real SDK, which renders the map itself.
        canvas.drawColor(Color.rgb(0xEE, 0xF0, 0xE8));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xD0, 0xD6, 0xCC));
        paint.setStrokeWidth(density);
        float step = 48 * density;
        for (float x = (w / 2f) % step; x < w; x += step) {
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (float y = (h / 2f) % step; y < h; y += step) {
            canvas.drawLine(0, y, w, y, paint);
        }
        double worldSize = 256 * density * Math.pow(2, camera.zoom);
        double cx = worldX(camera.target, worldSize);
        double cy = worldY(camera.target, worldSize);
        paint.setTextSize(12 * density);
        for (Marker marker : markers) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            float x = (float) (w / 2f + worldX(p, worldSize) - cx);
            float y = (float) (h / 2f + worldY(p, worldSize) - cy);
            paint.setColor(Color.rgb(0xD8, 0x33, 0x2B));
            canvas.drawCircle(x, y - 10 * density, 7 * density, paint);
            canvas.drawLine(x, y - 10 * density, x, y, paint);
            paint.setColor(Color.rgb(0x33, 0x33, 0x33));
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 10 * density, y - 12 * density, paint);
            }
            if (marker.getSnippet() != null) {
                canvas.drawText(marker.getSnippet(), x + 10 * density, y + 2 * density, paint);
            }
        }
    }

    private static double worldX(LatLng p, double worldSize) {
        return (p.longitude + 180) / 360 * worldSize;
    }

    private static double worldY(LatLng p, double worldSize) {
        double lat = Math.max(-85, Math.min(85, p.latitude));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }
}
