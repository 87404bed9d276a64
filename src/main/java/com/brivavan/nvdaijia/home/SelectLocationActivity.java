/*
 * Shows a Tencent map with a list of nearby places and returns the place the user taps, together
 * with a map snapshot. onCreate sets the map to a wide default view, binds Adapter_One to a list
 * that is still null and starts location updates. The first successful fix in onLocationChanged
 * drops a marker, zooms in and posts the coordinates through com_post_data_json_hidden. A reply
 * with error 0 reaches receive_data_json, which hands its list to the adapter. Tapping a row takes
 * a map snapshot, sets the result inside the snapshot callback and finishes; onDestroy stops the
 * request queue and the location updates.
 */
package com.brivavan.nvdaijia.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomLoading;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.mJsonRequest;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectLocationActivity extends FragmentActivity implements TencentLocationListener {
    private JSONArray list;
    private TencentMap tencentMap;
    private ListView listView;
    private Adapter_One adapter_one;
    private Context mContext;
    private RequestQueue mainQueue;
    /**
     * Holds the last good fix. It is updated on every successful location callback and stays 0.0
     * until the first one.
     */
    private Double lon_str=0.0;
    private Double lat_str=0.0;
    TencentLocationManager locationManager = null;
    /**
     * True until the first successful fix, so the marker, camera move and nearby-place query
     * happen only once while updates keep coming.
     */
    private Boolean tag_load_address =true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        mContext=this;
        ImageButton ib_back=findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title=findViewById(R.id.tv_title);
        tv_title.setText("选择位置");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frag_map);
        tencentMap = mapFragment.getMap();
        // Wide view at zoom 3, shown until the first fix moves the camera to zoom 15.
        tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new LatLng(34.611524, 105.058565), 3, 0, 0)));
        tencentMap.getUiSettings().setZoomControlsEnabled(false);

        listView=findViewById(R.id.lv_main);
        // list is still null here; Adapter_One counts null as zero rows until receive_data_json
        // supplies an array.
        adapter_one=new Adapter_One(mContext,list);
        listView.setAdapter(adapter_one);
        // The queue lives as long as the activity and is stopped and dropped in onDestroy.
        mainQueue = Volley.newRequestQueue(this);

        initLocation();
    }

    @Override
    protected void onDestroy() {
        // 销毁请求队列
        mainQueue.stop();
        mainQueue = null;
        // Removing this listener stops the 3-second updates requested in initLocation, so no more
        // callbacks reach the finished activity.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        super.onDestroy();
    }

    /**
     * Posts jobj_str to httpurl and shows a loading overlay, which is dismissed on either a
     * response or an error. The reply holds an int error. If it is 0, the data field and the
     * caller's tag go to receive_data_json; any other value shows the message field in a toast. A
     * missing field throws, and the exception is only logged.
     */
    protected void com_post_data_json(final String httpurl, JSONObject jobj_str, final int tag){
        Log.e(httpurl,jobj_str.toString());
        //自定义mJsonRequest
        CustomLoading.init(this, true).show_rect();
        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, jobj_str,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        CustomLoading.dis();
                        try {
                            int error = response.getInt("error");
                            if(error==0){
                                receive_data_json( response.get("data"),tag);
                            }else{
                                Toast.makeText(SelectLocationActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            Log.e(httpurl, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                CustomLoading.dis();
                Toast.makeText(SelectLocationActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Sets an initial timeout of 500000 ms (500 s) with Volley's default retry count. The
        // backoff multiplier of 1.0 keeps every retry at that same timeout.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        mainQueue.add(jsonRequest);
    }

    /**
     * Handles the request and reply the same way as com_post_data_json but shows no loading
     * overlay, so the location query does not block the screen.
     */
    protected void com_post_data_json_hidden(final String httpurl, JSONObject jobj_str, final int tag){
        Log.e(httpurl,jobj_str.toString());
        //自定义mJsonRequest
        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, jobj_str,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        try {
                            int error = response.getInt("error");
                            if(error==0){
                                receive_data_json( response.get("data"),tag);
                            }else{
                                Toast.makeText(SelectLocationActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            Log.e(httpurl, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                Toast.makeText(SelectLocationActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        mainQueue.add(jsonRequest);
    }

    /**
     * Only tag 1, the nearby-place query, is handled. Its data must hold a list array; otherwise
     * the exception is printed and the adapter keeps its current rows.
     */
    protected void receive_data_json(Object json_obj, int tag){
        if(tag==1){
            try {
                JSONObject jobj_data=(JSONObject)json_obj;
                list=jobj_data.getJSONArray("list");
                adapter_one.updateListView(list);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void initLocation(){
        locationManager = TencentLocationManager.getInstance(this);
        TencentLocationRequest request = TencentLocationRequest.create();
        // Requests a fix every 3000 ms with GPS, direction and indoor positioning allowed. Updates
        // keep arriving until onDestroy removes this listener.
        request.setInterval(3000);//3s定位间隔
        request.setAllowGPS(true);
        request.setAllowDirection(true);
        request.setIndoorLocationMode(true);
        locationManager.requestLocationUpdates(request, this);//为locationManager添加了request和listener
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String s) {
        // The coordinates are logged before the error code is checked, so failed fixes are logged
        // too.
        String Lon_Lat=tencentLocation.getLongitude()+","+tencentLocation.getLatitude();
        Log.e("lonlat",Lon_Lat);
        if (error == TencentLocation.ERROR_OK) {
            Location loc = new Location(tencentLocation.getProvider());
            //设置经纬度以及精度
            loc.setLatitude(tencentLocation.getLatitude());
            loc.setLongitude(tencentLocation.getLongitude());
            loc.setAccuracy(tencentLocation.getAccuracy());
            loc.setBearing(tencentLocation.getBearing());
            lon_str=tencentLocation.getLongitude();
            lat_str=tencentLocation.getLatitude();
            if(tag_load_address) {
                // The flag is cleared before the work below, so later fixes add no more markers
                // and send no more queries.
                tag_load_address=false;
                tencentMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lat_str, lon_str))
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .title("name")
                        .snippet("name2"));
                tencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        new LatLng(lat_str, lon_str), 15, 0, 0)));

                //查询
                JSONObject jobj=new JSONObject();
                // The query carries the signed timestamp, the fixed from value table and the new
                // coordinates; its reply comes back as tag 1.
                String timestr=MyCommon.getTimestr();
                String sign=MyCommon.getSign(timestr);
                try {
                    jobj.put("timeStr",timestr);
                    jobj.put("from","table");
                    jobj.put("sign",sign);
                    jobj.put("lon",lon_str);
                    jobj.put("lat",lat_str);
                }catch (Exception e){
                    e.printStackTrace();
                }
                String httpurl=  MyCommon.getHttpUrl("UserLonLat/ListPositionByLonLat");
                this.com_post_data_json_hidden(httpurl,jobj,1);
            }
        }
    }
    @Override
    public void onStatusUpdate(String name, int status, String desc) {
        // Status changes of the location providers are only logged.
        Log.e("222",name + "-" + desc);

    }
    /**
     * Binds the nearby-place JSON array to rows showing a title and an address. Each element must
     * be an object with title, address and a location object holding lng and lat.
     */
    public class Adapter_One extends BaseAdapter {
        final int     VIEW_TYPE = 2;
        final int		TYPE_1 = 0;
        final int		TYPE_2 = 1;
        public class ViewHolder {
            public TextView tv_title;
            public TextView tv_address;
            public LinearLayout ll_out;
        }
        public class  ViewHolder_right{
        }
        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        public Adapter_One(Context context,JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }
        /**
         * A null array, as before the first reply, counts as zero rows.
         */
        public int getCount() {
            if(jsonArray==null){
                return 0;
            }
            return this.jsonArray.length();
        }
        /**
         * Returns null when there is no array or the index is out of range, because JSONArray.get
         * throws and the exception is caught here.
         */
        public Object getItem(int arg0) {
            try{
                if(jsonArray!=null) {
                    return jsonArray.get(arg0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
        public long getItemId(int arg0) {
            return arg0;
        }
        public int getItemViewType(int position) {
            if (position % 2 == 0) {
                return TYPE_1;
            }
            return TYPE_1;
        }
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type=getItemViewType(position);
            ViewHolder holder_left=null;
            ViewHolder_right holder_right=null;
            // A new row view stores its holder as the view tag, and a recycled view hands the same
            // holder back, so the findViewById lookups run once per view.
            if(convertView == null){
                if(type==TYPE_1){
                    holder_left=new ViewHolder();
                    convertView = mInflater.inflate(R.layout.activity_select_location_lv_item, null);
                    holder_left.tv_title=convertView.findViewById(R.id.tv_title);
                    holder_left.tv_address=convertView.findViewById(R.id.tv_address);
                    holder_left.ll_out=convertView.findViewById(R.id.ll_out);
                    convertView.setTag(holder_left);
                }else if(type==TYPE_2){
                    holder_right=new ViewHolder_right();
                    convertView = mInflater.inflate(R.layout.activity_select_location_lv_item, null);
                    convertView.setTag(holder_right);
                }
            }else{
                if(type==TYPE_1){
                    holder_left=(ViewHolder)convertView.getTag();
                }else if(type==TYPE_2){
                    holder_right=(ViewHolder_right) convertView.getTag();
                }
            }
            if(type==TYPE_1){
                // If a key is missing, the JSONException is printed and this position's text and
                // click listener are not set.
                try{
                    JSONObject jobj=(JSONObject)jsonArray.get(position);
                    final String title=jobj.getString("title");
                    final String address=jobj.getString("address");
                    JSONObject jobj_lonlat=jobj.getJSONObject("location");
                    final String lon=jobj_lonlat.getString("lng");
                    final String lat=jobj_lonlat.getString("lat");
                    holder_left.tv_title.setText(title);
                    holder_left.tv_address.setText(address);
                    // The listener captures this row's values. Setting it again on every bind
                    // makes a recycled view return the row it currently shows.
                    holder_left.ll_out.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result is set inside the snapshot callback, so the
                                    // activity finishes only after the image is ready. The
                                    // ARGB_8888 bitmap is compressed to JPEG at quality 100 and
                                    // sent as bytes under imgbitmap; lon and lat go out as the
                                    // strings read from the JSON.
                                    tencentMap.snapshot(new TencentMap.SnapshotReadyCallback() {
                                        @Override
                                        public void onSnapshotReady(Bitmap bitmap) {
                                            ByteArrayOutputStream os=new ByteArrayOutputStream();
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100,os);
                                            byte[] bs = os.toByteArray();
                                            Intent itnt2=new Intent();
                                            itnt2.putExtra("imgbitmap",bs);
                                            itnt2.putExtra("lon",lon);
                                            itnt2.putExtra("lat",lat);
                                            itnt2.putExtra("title",title);
                                            itnt2.putExtra("address",address);
                                            // -1 is Activity.RESULT_OK; the caller receives
                                            // imgbitmap, lon, lat, title and address.
                                            setResult(-1, itnt2);
                                            finish();


                                        }
                                    }, Bitmap.Config.ARGB_8888);
                                }
                            });
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return convertView;
        }
        /**
         * Replaces the array reference and redraws the list; called with the array from each tag 1
         * reply.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }
    }
}
