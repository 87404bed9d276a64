/*
 * Shows one place on a Tencent map, using the "lon", "lat", "title" and "address" string extras of
 * the launching intent. Everything happens in onCreate: the title and address fill two text views,
 * and the coordinates are parsed to doubles for a default marker and a camera centred on that
 * point.
 */
package com.brivavan.nvdaijia.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.brivavan.nvdaijia.R;

public class ShowLocationActivity extends FragmentActivity {

    /**
     * All four values are kept as strings; the coordinates are parsed only when the marker and the
     * camera are built.
     */
    private String lon_str,lat_str,title,address;

    private TextView tv_title_pos;
    private TextView tv_address_pos;
    private TencentMap tencentMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        getWindow().setStatusBarColor(getResources().getColor(R.color.navColor));

        // A missing "lat" or "lon" extra gives null here, and Double.parseDouble then throws in
        // the marker code below, so the caller must supply both as decimal strings.
        lon_str = getIntent().getStringExtra("lon");
        lat_str = getIntent().getStringExtra("lat");
        title = getIntent().getStringExtra("title");
        address = getIntent().getStringExtra("address");

        ((ImageButton)findViewById(R.id.ib_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_title)).setText("位置");

        tv_title_pos = (TextView)findViewById(R.id.tv_title_pos);
        tv_address_pos = (TextView)findViewById(R.id.tv_address_pos);

        tv_title_pos.setText(title);
        tv_address_pos.setText(address);

        // 获取地图
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_map);
        // The map comes from the fragment declared in the layout, so setContentView must run
        // before this lookup.
        tencentMap = mapFragment.getMap();

        tencentMap.addMarker(new MarkerOptions()
                .position(new LatLng(Double.parseDouble(lat_str),Double.parseDouble(lon_str)))
                .icon(BitmapDescriptorFactory.defaultMarker())
                .title(title)
                .snippet(address));
        // CameraPosition takes target, zoom 10, tilt 0 and bearing 0; for example, lat "31.2" and
        // lon "121.5" centre the view on LatLng(31.2, 121.5), where the marker sits.
        tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(Double.parseDouble(lat_str),Double.parseDouble(lon_str)),10, 0,0)));
    }
}
