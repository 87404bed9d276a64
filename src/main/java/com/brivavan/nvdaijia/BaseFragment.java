/*
 * Base class for fragments: onCreateView asks the subclass for its view with bindLayout, then lets
 * it look up its controls in bind_var. It sends JSON requests through BaseActivity.post_json using
 * the host activity as context, with replies arriving in receive_data_json. The fragment keeps its
 * own Volley queue, created when the view is first made and stopped in onDestroy.
 */
package com.brivavan.nvdaijia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

/**
 * Fragment 基类：子类给出布局（bindLayout）并在 bind_var 里取控件；与 BaseActivity 相同的请求方法。
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;
    private RequestQueue mainQueue;

    protected abstract View bindLayout(LayoutInflater inflater);

    protected abstract void bind_var(View v);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity serves as the context for toasts, the loading box and
        // SharedPreferences in every later call.
        mContext = getActivity();
        // The null check keeps a single queue when the view is recreated on the same fragment
        // instance.
        if (mainQueue == null) {
            mainQueue = Volley.newRequestQueue(mContext);
        }
        // bind_var gets the freshly inflated view, so its lookups must use that view and not
        // getView(), which is still null here.
        View v = bindLayout(inflater);
        bind_var(v);
        return v;
    }

    public String getUserCode() {
        return MyCommon.get_sp(mContext, "FrontUser", "userCode");
    }

    public void com_post_data_json(String httpurl, JSONObject jobj_str, int which) {
        BaseActivity.post_json(mContext, mainQueue, httpurl, jobj_str, which, true, this::receive_data_json);
    }

    public void com_post_data_json_hidden(String httpurl, JSONObject jobj_str, int which) {
        BaseActivity.post_json(mContext, mainQueue, httpurl, jobj_str, which, false, this::receive_data_json);
    }

    protected void receive_data_json(Object data, int which) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainQueue != null) {
            mainQueue.stop();
            // Nulling the field lets a later onCreateView build a new queue instead of reusing a
            // stopped one.
            mainQueue = null;
        }
    }
}
