// Stand-in for the Tencent map SDK: the view SupportMapFragment shows (the drawn map plus zoom buttons).
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Only the two zoom buttons change the view here. Unlike the real SDK's map view, dragging and
 * pinching do nothing.
 */
class MapLayout extends FrameLayout {
    private final TencentMap map;
    private final LinearLayout zoomControls;

    MapLayout(Context context, final TencentMap map) {
        super(context);
        this.map = map;
        setWillNotDraw(false);
        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton(context, "+", 1));
        zoomControls.addView(zoomButton(context, "-", -1));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM));
    }

    private Button zoomButton(Context context, String text, final int delta) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.setZoom(map.getCamera().zoom + delta);
            }
        });
        return button;
    }

    void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas, getWidth(), getHeight(), getResources().getDisplayMetrics().density);
    }
}
