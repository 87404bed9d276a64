/*
 * Base class for chat pages built on FragmentActivity, offering the same user lookup, toast and
 * silent JSON posting as BaseActivity, with requests sent through BaseActivity.post_json and
 * answered in receive_data_json. Each page owns its own Volley queue, which is created in onCreate
 * and cancelled and stopped in onDestroy. A subclass that implements SoftKeyboardStateListener is
 * registered for keyboard show and hide events automatically.
 */
package com.brivavan.nvdaijia;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;

import org.json.JSONObject;
import org.kymjs.chat.SoftKeyboardStateHelper;

/**
 * 聊天页的基类：与 BaseActivity 相同的交互，基于 FragmentActivity（表情面板用 FragmentManager）。
 */
public class Base2Activity extends FragmentActivity {

    protected Context mContext;
    private RequestQueue mainQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Unlike BaseActivity's shared static queue, each instance gets its own queue, so
        // onDestroy can shut it down without affecting other pages.
        mainQueue = Volley.newRequestQueue(this);
        xj_AM.getScreenManager().pushActivity(this);
        // 聊天页实现键盘监听：键盘弹出时收起表情/更多面板
        if (this instanceof SoftKeyboardStateHelper.SoftKeyboardStateListener) {
            new SoftKeyboardStateHelper(getWindow().getDecorView())
                    .addSoftKeyboardStateListener((SoftKeyboardStateHelper.SoftKeyboardStateListener) this);
        }
    }

    public String getUserCode() {
        return MyCommon.get_sp(this, "FrontUser", "userCode");
    }

    // 头像相对路径，使用时前面加 MyCommon.getImgHost
    public String getUserHeadImg() {
        return MyCommon.get_sp(this, "FrontUser", "headImg");
    }

    public void show_msg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void com_post_data_json_hidden(String httpurl, JSONObject jobj_str, int which) {
        // post_json only calls receive_data_json1 for BaseActivity contexts, so here a server
        // error (error != 0) is shown only as a toast.
        BaseActivity.post_json(this, mainQueue, httpurl, jobj_str, which, false, this::receive_data_json);
    }

    protected void receive_data_json(Object data, int which) {
    }

    @Override
    protected void onDestroy() {
        if (mainQueue != null) {
            // Cancelling first means Volley delivers no callback for pending requests, so
            // receive_data_json never runs on a destroyed page.
            mainQueue.cancelAll(request -> true);
            mainQueue.stop();
        }
        super.onDestroy();
    }
}
