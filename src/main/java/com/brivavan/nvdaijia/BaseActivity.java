/*
 * Base class for ordinary pages: it wires the title bar (back button, title, more button), reads
 * the stored user code, shows toasts and posts JSON to the server. The static post_json holds the
 * request flow shared by BaseActivity, Base2Activity and BaseFragment. It shows an optional
 * loading box, sends the POST, unwraps the {error, data, message} reply, and hands data to a
 * Receiver. All BaseActivity pages share one static queue, created on the first onCreate.
 */
package com.brivavan.nvdaijia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.brivavan.nvdaijia.common.CustomLoading;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.mJsonRequest;
import com.brivavan.nvdaijia.common.xj_AM;

import org.json.JSONObject;

/**
 * 页面基类：标题栏（返回、标题、更多）、当前用户、提示，以及与服务器的 json 交互。
 */
public class BaseActivity extends Activity {

    protected Context mContext;
    // 请求发出前置 false，receive_data_json 里再置回 true
    protected boolean clickEnable = true;
    // 所有页面共用一个请求队列
    private static RequestQueue mainQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The queue is built from the application context so it does not hold the first activity,
        // and nothing here stops it, so it lives as long as the process.
        if (mainQueue == null) {
            mainQueue = Volley.newRequestQueue(getApplicationContext());
        }
        xj_AM.getScreenManager().pushActivity(this);
    }

    /**
     * Must run after setContentView with a layout containing ib_back; otherwise findViewById
     * returns null and the cast call throws.
     */
    protected void set_ib_back() {
        ((ImageButton) findViewById(R.id.ib_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void set_title(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * Needs a layout containing rb_more, set before this call, just like set_ib_back and
     * set_title.
     */
    protected void set_rb_more(View.OnClickListener listener) {
        View rb_more = findViewById(R.id.rb_more);
        rb_more.setVisibility(View.VISIBLE);
        rb_more.setOnClickListener(listener);
    }

    public String getUserCode() {
        return MyCommon.get_sp(this, "FrontUser", "userCode");
    }

    public void show_msg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 网络请求，显示加载框；error 为 0 时把 data 交给 receive_data_json，否则提示 message 并交给 receive_data_json1
     */
    public void com_post_data_json(String httpurl, JSONObject jobj_str, int which) {
        post_json(this, mainQueue, httpurl, jobj_str, which, true, this::receive_data_json);
    }

    /**
     * 同上，不显示加载框；可在子线程中调用，页面关闭后也可调用
     */
    public void com_post_data_json_hidden(String httpurl, JSONObject jobj_str, int which) {
        post_json(this, mainQueue, httpurl, jobj_str, which, false, this::receive_data_json);
    }

    protected void receive_data_json(Object data, int which) {
    }

    protected void receive_data_json1(String data, int which) {
    }

    /**
     * Lets the three base classes pass their own receive_data_json as a method reference, so
     * post_json does not depend on which class called it.
     */
    interface Receiver {
        void receive(Object data, int which);
    }

    // BaseActivity、Base2Activity、BaseFragment 共用的请求流程
    static void post_json(final Context context, RequestQueue queue, final String httpurl, JSONObject jobj_str,
                          final int which, final boolean loading, final Receiver receiver) {
        Log.e(httpurl, jobj_str.toString());
        if (loading) {
            CustomLoading.init(context, true).show_rect();
        }
        JsonRequest<JSONObject> jsonRequest = new mJsonRequest(Request.Method.POST, httpurl, jobj_str,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        if (loading) {
                            CustomLoading.dis();
                        }
                        try {
                            // A reply without an int "error" or a "data" or "message" field
                            // throws. The catch below logs it, and neither callback runs.
                            if (response.getInt("error") == 0) {
                                // data is whatever org.json holds for the key, for example a
                                // JSONObject, a JSONArray or a String, so receivers cast by the
                                // which code they sent.
                                receiver.receive(response.get("data"), which);
                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                                // Only BaseActivity contexts get the failure callback; fragments
                                // and Base2Activity pages see just the toast.
                                if (context instanceof BaseActivity) {
                                    ((BaseActivity) context).receive_data_json1(response.getString("message"), which);
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions thrown inside a subclass's receive_data_json also end up
                            // here and are only logged.
                            Log.e(httpurl, "" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, "" + error.getMessage(), error);
                if (loading) {
                    CustomLoading.dis();
                }
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Timeout of 500000 ms per attempt with Volley's default retry count; a backoff multiplier
        // of 1.0 keeps the timeout the same on each retry, and a retried POST reaches the server
        // again.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        queue.add(jsonRequest);
    }
}
