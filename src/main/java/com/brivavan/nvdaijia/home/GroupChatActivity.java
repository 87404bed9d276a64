/*
 * Runs one group chat screen: it pages the message history over HTTP, keeps a socket exchange
 * running to pull in new messages, and shows both in a list with two row layouts. onCreate reads
 * the group code, and initView loads the first page and writes chat state to a content provider
 * row. The reply to that first page starts a watchdog thread, which opens the socket and a
 * SendWriter/ReceiveReader pair. The two threads take turns through sendMsgTag and share
 * transferStage and fileName with the stored "Chat" JSON. Outgoing messages are added to dataList
 * at once and then posted; media is uploaded first, and the path in the upload reply goes to the
 * matching send method.
 */
package com.brivavan.nvdaijia.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.Base2Activity;
import com.brivavan.nvdaijia.BaseTabActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomLoading;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.RecordUtil;
import com.brivavan.nvdaijia.common.UploadImg.UploadUtil;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kymjs.chat.OnOperationListener;
import org.kymjs.chat.SoftKeyboardStateHelper;
import org.kymjs.chat.adapter.FaceGroupCategroyAdapter;
import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;
import org.kymjs.chat.emoji.DisplayRules;
import org.kymjs.chat.widget.PagerSlidingTabStrip;

/**
 * Upload progress callbacks from UploadUtil arrive through the first interface and are forwarded
 * to handlerForUpload. The keyboard-state interface is used only to hide the emoji/function panel
 * when the keyboard opens.
 */
public class GroupChatActivity extends Base2Activity implements UploadUtil.OnUploadProcessListener, SoftKeyboardStateHelper.SoftKeyboardStateListener  {
    /**
     * The value 1 is the what code that ReceiveReader posts to handlerForThis for each incoming
     * message; handlerForThis compares against the literal 1.
     */
    private static final int have_new_msg_update_list = 1;
    private static final int start_socket = 2;

    private PullToRefreshListView mPullRefreshListView;
    private ListView listView;
    private Adapter_One adapter_one;
    private TextView tv_title, tv_info;
    private ImageView iv_volume;
    private LinearLayout ll_record;
    private Button btn_text_sound, btn_sound, btn_more, btn_biaoqing;
    private EditText et_msg;

    /**
     * Records the voice clip while the voice button is held, and plays voice messages from their
     * server URL; onDestroy stops any playback.
     */
    RecordUtil mRecordUtil;
    /**
     * Paging state. pageIndex starts at 1 and moves forward only when a full page comes back;
     * haveornot drops to 0 once a page is shorter than pageSize, after which pulling only ends the
     * spinner. Example with 45 stored messages and pageSize 20: the replies hold 20, 20 and 5
     * rows, pageIndex goes 1→2→3, and haveornot becomes 0 after the third.
     */
    private int pageSize, pageIndex, haveornot;

    /**
     * Starts as the intent extra, then is replaced by groupDTO.groupCode from the first page's
     * reply. Every later request and socket message uses the replaced value.
     */
    private String groupCode = "";

    /**
     * Millisecond timestamp of the press on the voice button. Both the 10-second countdown in
     * updateVolume and the 1-second minimum in myRecording measure from it.
     */
    long currentTime;

    /**
     * The extra value "true" makes onCreate ask the screen manager to pop the other activities; a
     * missing extra leaves this null, which counts as false.
     */
    private String chat_will_popall_other_tag = "false";
    /**
     * "true" makes the back button open BaseTabActivity after finishing; null is allowed and
     * checked for.
     */
    private String back_to_home = "";
    /**
     * Whole seconds since currentTime, by integer division: 2,999 ms gives 2 and 10,050 ms gives
     * 10.
     */
    int time;

    /**
     * Finger positions on the list: 01 is the down point and 02 is the latest move or up point.
     * Only a change in y has an effect: it clears ImgLoadedToBottom.
     */
    float x_temp01 = 0, y_temp01 = 0, x_temp02 = 0, y_temp02 = 0;
    /**
     * Recording state: 0 before any recording, 1 while the button is held and the volume poll
     * runs, 2 once myRecording has ended the clip. The value 2 makes a second end request (release
     * after the 10 s auto-stop) return early.
     */
    int tag_is_recording = 0;
    /**
     * Title, address, lon and lat from the location picker. They are held here until the snapshot
     * upload returns, because sendPosition reads them then; null until a location has been picked.
     */
    JSONObject jsonObjectPosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);

        //广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_group_name");
        // RECEIVER_NOT_EXPORTED means only broadcasts from inside the app reach this receiver. It
        // must be unregistered in onDestroy, which this class does.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED); //注册接收器

        // userCodeSend is this user's own code and the key of this user's entry in the stored
        // "Chat" array. userHeadImg draws this user's avatar on right-side rows.
        userCodeSend = this.getUserCode();
        userHeadImg = this.getUserHeadImg();
        // Any of these extras may be missing and come back null; groupCode is overwritten by the
        // server reply anyway.
        groupCode = this.getIntent().getStringExtra("groupCode");
        back_to_home = this.getIntent().getStringExtra("back_to_home");
        chat_will_popall_other_tag = this.getIntent().getStringExtra("chat_will_popall_other_tag");
        // The constant-first equals keeps a null extra from throwing.
        if ("true".equals(chat_will_popall_other_tag)) {
            xj_AM.getScreenManager().popAllActivityExceptOne(GroupChatActivity.class);
        }

        // initView must run first: initEvent attaches listeners to the views and list that
        // initView looks up.
        initView();
        initEvent();
    }

    void initView() {
        // Finishes first and then, when back_to_home is "true", opens the tab home, so this page
        // never stays under it.
        ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if ((back_to_home != null) && back_to_home.equals("true")) {
                    startActivity(new Intent(mContext, BaseTabActivity.class));
                }
            }
        });

        // Passes the current groupCode, which is already the server's value once the first page
        // has loaded.
        ImageButton ib_set = (ImageButton) findViewById(R.id.ib_set);
        ib_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GroupChatSetupActivity.class);
                intent.putExtra("groupCode", groupCode);
                startActivity(intent);
            }
        });

        tv_title = (TextView) findViewById(R.id.tv_title);

        ll_record = (LinearLayout) findViewById(R.id.ll_record);
        tv_info = (TextView) findViewById(R.id.tv_info);
        iv_volume = (ImageView) findViewById(R.id.iv_volume);

        btn_text_sound = (Button) findViewById(R.id.btn_text_sound);
        et_msg = (EditText) findViewById(R.id.et_msg);
        btn_sound = (Button) findViewById(R.id.btn_sound);

        btn_biaoqing = (Button) findViewById(R.id.btn_biaoqing);
        btn_more = (Button) findViewById(R.id.btn_more);

        // The adapter is built over dataList itself. Later adds to dataList are therefore seen by
        // the adapter, and updateListView only hands back the same list object.
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listView = mPullRefreshListView.getRefreshableView();
        listView.setAdapter(adapter_one);

        // RecordUtil is created before any touch can reach btn_sound, because initEvent runs after
        // initView.
        mRecordUtil = new RecordUtil(mContext);

        // Paging starts at page 1 with 20 rows per page, and haveornot 1 means an older page may
        // exist.
        pageIndex = 1;
        pageSize = 20;
        haveornot = 1;

        // Posts request id 2. Its reply in receive_data_json fills the list and starts the socket
        // watchdog.
        loadDataInit();
        // Stores this group's code and the type string "2" as the current chat in the shared
        // provider row; onDestroy clears both columns.
        add_chat_current_id_type(groupCode, "2");
        // Resets this user's stored stage to "new_chat" with an empty file name before any socket
        // exchange. SendWriter reads the stored values, so its first request starts a fresh
        // exchange.
        transferStage = "new_chat";
        fileName = "";
        update_chat(transferStage, fileName);
        // Must come after the layout is set, because it looks up the panel, pager and tab views.
        initMessageInputToolBox();
    }

    void initEvent() {
        // Pulling down from the top of the list asks for the next older page.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // The pull header shows the current date and time in abbreviated form as its
                // last-updated label.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Load the previous page if there is one
                if (haveornot == 1) {
                    // Posts request id 3. Otherwise endRefresh only closes the spinner, after 1 s.
                    loadData();
                } else {
                    endRefresh();
                }
            }
        });

        // Only pulling from the top is allowed, because only older history is loaded.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // The labels apply only to the start (top) loading layout, which matches the mode set
        // above.
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下来达到一定距离时，显示的提示

        // Switches between text mode (VoiceTextTag 0) and voice mode (1). Either way both panels
        // close and their flags reset to 0, so the next emoji or more tap opens its panel instead
        // of closing it.
        btn_text_sound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Entering voice mode hides the text field and keyboard and shows the hold-to-talk
                // button; leaving it gives focus back and opens the keyboard.
                if (VoiceTextTag == 0) {
                    VoiceTextTag = 1;
                    btn_text_sound.setBackgroundResource(R.mipmap.chat4);
                    et_msg.setVisibility(View.GONE);
                    btn_sound.setVisibility(View.VISIBLE);
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    MoreTag = 0;
                    hideMore();
                    BiaoqingTag = 0;
                    hideEmoji();
                } else {
                    VoiceTextTag = 0;
                    btn_text_sound.setBackgroundResource(R.mipmap.chat1);
                    et_msg.setVisibility(View.VISIBLE);
                    btn_sound.setVisibility(View.GONE);
                    et_msg.requestFocus();
                    showSoftInputFromWindow(et_msg);
                    MoreTag = 0;
                    hideMore();
                    BiaoqingTag = 0;
                    hideEmoji();
                }
            }
        });

        // A tap on the field asks the global layout listener to jump the list to its end once the
        // keyboard has resized the window.
        et_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tag_change_window_size = 1;
            }
        });

        // Gaining focus closes both panels, so the keyboard and a panel are never shown together.
        et_msg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus()) {
                    tag_change_window_size = 1;
                    MoreTag = 0;
                    hideMore();
                    BiaoqingTag = 0;
                    hideEmoji();
                }
            }
        });

        // Handles the keyboard's send action. Trimmed empty text is not sent but still counts as
        // handled (true); any other action returns false so the default handling runs.
        et_msg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        String str = et_msg.getText().toString().trim();
                        if (!str.equals("")) {
                            et_msg.setText("");
                            //更新home
                            Intent intent_i = new Intent("update_home");
                            // Sends an "update_home" broadcast before the message goes out.
                            sendBroadcast(intent_i);
                            //发送
                            sendText(str);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        // Hold-to-talk. A press starts recording and, only if RecordUtil reports that it is
        // recording, shows the overlay and starts the volume poll. Release and cancel both go to
        // myRecording. Returning true keeps the rest of the gesture coming to this view.
        btn_sound.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 按下动作
                        // Setting 1 lets mPollTask keep rescheduling itself and lets the next
                        // myRecording call run.
                        tag_is_recording = 1;
                        currentTime = System.currentTimeMillis();
                        mRecordUtil.startRecord();
                        if (mRecordUtil.isRecording()) {
                            ll_record.setVisibility(View.VISIBLE);
                            handlerForThis.post(mPollTask);
                        }
                        break;
                    case MotionEvent.ACTION_UP: // 抬起动作
                        // myRecording ignores this call if the 10 s limit has already ended the
                        // clip.
                        myRecording(currentTime);
                        break;
                    case MotionEvent.ACTION_CANCEL: // 取消动作
                        myRecording(currentTime);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Toggles the emoji panel. Opening it forces text mode and hides the keyboard. Both
        // branches set tag_change_window_size so the list jumps to its end after the resize.
        btn_biaoqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BiaoqingTag == 0) {
                    BiaoqingTag = 1;
                    showEmoji();
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    tag_change_window_size = 1;
                    VoiceTextTag = 0;
                    btn_text_sound.setBackgroundResource(R.mipmap.chat1);
                    et_msg.setVisibility(View.VISIBLE);
                    btn_sound.setVisibility(View.GONE);
                } else {
                    BiaoqingTag = 0;
                    hideEmoji();
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    tag_change_window_size = 1;
                }
            };
        });

        // Toggles the function panel (album, camera, contact, location) with the same keyboard and
        // text-mode handling as the emoji button.
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MoreTag == 0) {
                    MoreTag = 1;
                    showMore();
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    tag_change_window_size = 1;
                    VoiceTextTag = 0;
                    btn_text_sound.setBackgroundResource(R.mipmap.chat1);
                    et_msg.setVisibility(View.VISIBLE);
                    btn_sound.setVisibility(View.GONE);
                } else {
                    MoreTag = 0;
                    hideMore();
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    tag_change_window_size = 1;
                }
            };
        });

        // Runs on every layout pass but acts only once per request: it clears the flag first, then
        // after 300 ms, when the resize has settled, moves the list selection toward the newest
        // rows.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (tag_change_window_size == 1) {
                    tag_change_window_size = 0;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            listView.setSelection(listView.getBottom());
                        }
                    }, 300);
                }
                return;
            }
        });

        // Tracks touches on the list without consuming them (it returns false), so the list still
        // scrolls.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        x_temp01 = x;
                        y_temp01 = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        x_temp02 = x;
                        y_temp02 = y;
                        if ((x_temp01 != 0) && (y_temp01 != 0)) {
                            if (x_temp01 < x_temp02) {//left 2 right

                            } else if (x_temp01 == x_temp02) {//same place

                            } else {//right 2 left

                            }
                        }
                        break;
                    // Any vertical movement means the user is scrolling, so later image loads stop
                    // pulling the list to the end. Only sendImg and sendPosition set the flag back
                    // to 1.
                    case MotionEvent.ACTION_MOVE: {
                        x_temp02 = x;
                        y_temp02 = y;
                        if (y_temp01 != y_temp02) {
                            ImgLoadedToBottom = 0;
                        }
                    }
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Created on the main thread, so upload results are handled there. Only UPLOAD_FILE_DONE is
     * acted on. On arg1 == 1 the reply's data.path is passed to the send method chosen by
     * AmrImgTag: 1 voice, 2 image, 3 location snapshot. Example: AmrImgTag 2 with
     * {"data":{"path":"p"}} calls sendImg("p"). Parse errors are only printed.
     */
    private Handler handlerForUpload = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时："
                            + UploadUtil.getRequestTime() + "秒";
                    // AmrImgTag holds whatever the most recent upload method set, because there is
                    // one field for all uploads.
                    if (msg.arg1 == 1) {//成功
                        if (AmrImgTag == 1) {
                            try {
                                JSONObject jsonObjectTemp = new JSONObject(msg.obj + "");
                                JSONObject jsonObjectData = jsonObjectTemp.getJSONObject("data");
                                String pathTemp = jsonObjectData.getString("path");
                                sendAmr(pathTemp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (AmrImgTag == 2) {
                            try {
                                JSONObject jsonObjectTemp = new JSONObject(msg.obj + "");
                                JSONObject jsonObjectData = jsonObjectTemp.getJSONObject("data");
                                String pathTemp = jsonObjectData.getString("path");
                                sendImg(pathTemp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (AmrImgTag == 3) {
                            try {
                                JSONObject jsonObjectTemp = new JSONObject(msg.obj + "");
                                JSONObject jsonObjectData = jsonObjectTemp.getJSONObject("data");
                                String pathTemp = jsonObjectData.getString("path");
                                sendPosition(pathTemp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the chat page as the top page in the provider row while it is visible; onPause
        // clears the mark.
        add_chatpageistop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clear_chatpageistop();
    }

    @Override
    protected void onDestroy() {
        //取消注册广播
        unregisterReceiver(mBroadcastReceiver);
        // Teardown order: the receiver is unregistered first, then playback stops, then the socket
        // loops stop and the socket closes, and last the current-chat columns are cleared, before
        // super.onDestroy.
        mRecordUtil.stopPlay();
        stop_socketThread();
        clear_chat_current_id_type();
        super.onDestroy();
    }

    /**
     * Builds the same signed page request as loadData. The only difference is request id 2, which
     * tells receive_data_json to replace the list and start the socket.
     */
    private void loadDataInit() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCodeReceive", this.getUserCode());
            mm.put("groupCode", groupCode);
            mm.put("pageIndex", pageIndex);
            mm.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply comes back through receive_data_json with this id.
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/PageForChat"), mm, 2);
    }

    /**
     * Request id 3 makes receive_data_json put the returned rows in front of the existing ones;
     * pageIndex was already moved forward by the previous reply.
     */
    private void loadData() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCodeReceive", this.getUserCode());
            mm.put("groupCode", groupCode);
            mm.put("pageIndex", pageIndex);
            mm.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/PageForChat"), mm, 3);
    }

    /**
     * Closes the pull-to-refresh spinner after a 1 s delay on a new main-thread Handler. It is
     * used when there is no older page to load.
     */
    private void endRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Linear search of the member list; the first match wins and "" is returned when none matches.
     * userCode must be non-null, and each member map must hold the userCode key.
     */
    private String get_headimg(String userCode) {
        for (int i = 0; i < dataListHeadimg.size(); i++) {
            if (userCode.equals(dataListHeadimg.get(i).get("userCode").toString())) {
                return dataListHeadimg.get(i).get("userHeadImg").toString();
            }
        }
        return "";
    }

    /**
     * Same search as get_headimg, returning the member's userName.
     */
    private String get_name(String userCode) {
        for (int i = 0; i < dataListHeadimg.size(); i++) {
            if (userCode.equals(dataListHeadimg.get(i).get("userCode").toString())) {
                return dataListHeadimg.get(i).get("userName").toString();
            }
        }
        return "";
    }

    /**
     * Handles HTTP replies by request id: 2 is the first page, 3 is an older page. Other ids are
     * ignored here.
     */
    @Override
    protected void receive_data_json(Object obj, int id) {
        if (id == 2) {
            try {
                JSONObject json = (JSONObject) obj;
                // A false isInGroup shows a notice and closes the page without touching the list.
                if (!(Boolean)json.getBoolean("isInGroup")) {
                    this.show_msg("您已被清出群聊");
                    finish();
                } else {
                    JSONArray messageGroupDTO = (JSONArray)json.getJSONArray("listMessageGroupDTO");
                    JSONObject groupDTO = (JSONObject)json.getJSONObject("groupDTO");
                    // The server's group code replaces the one from the intent.
                    groupCode = groupDTO.getString("groupCode");
                    String str_name = groupDTO.get("name").toString();
                    String str_groupUserNumber = groupDTO.get("groupUserNumber").toString();
                    // Title format is name plus member count, e.g. "Team(8)".
                    tv_title.setText(str_name + "(" + str_groupUserNumber + ")");

                    // Members are appended, so dataListHeadimg grows each time an id-2 reply
                    // arrives.
                    List<Map<String, Object>> list_temp_tt = MyCommon.getlistForJson(groupDTO.getJSONArray("listGroupUserDTO").toString());
                    for (int m = 0; m < list_temp_tt.size(); m++) {
                        dataListHeadimg.add(list_temp_tt.get(m));
                    }
                    List<Map<String, Object>> list_temp = MyCommon.getlistForJson(messageGroupDTO.toString());
                    // Example with pageSize 20: a reply of 20 rows moves pageIndex to 2, and a
                    // reply of 7 sets haveornot to 0 and leaves pageIndex alone.
                    if (list_temp.size() < pageSize) {
                        haveornot = 0;
                    } else {
                        pageIndex++;
                    }

                    // The first page replaces the list contents but keeps the same list object
                    // that the adapter holds.
                    if (dataList.size() > 0) {
                        dataList.clear();
                    }
                    for (int m = 0; m < list_temp.size(); m++) {
                        dataList.add(list_temp.get(m));
                    }
                    adapter_one.updateListView(dataList);

                    // The socket starts only after a first page that succeeded. Repeat calls do
                    // not add a watchdog while one is alive.
                    start_socketThread();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Older-page reply. Rows come oldest first, so they go in front of what is shown.
        if (id == 3) {
            int dataListSize = 0;
            try {
                JSONObject json = (JSONObject) obj;
                if (!(Boolean)json.getBoolean("isInGroup")) {
                    this.show_msg("您已被清出群聊");
                    finish();
                } else {
                    JSONArray messageGroupDTO = (JSONArray)json.getJSONArray("listMessageGroupDTO");
                    List<Map<String, Object>> list_temp = MyCommon.getlistForJson(messageGroupDTO.toString());

                    // Used after the merge as the row to select, so the view stays near the
                    // messages the user was reading.
                    dataListSize = list_temp.size();
                    if (list_temp.size() < pageSize) {
                        haveornot = 0;
                    } else {
                        pageIndex++;
                    }

                    //先放新加载的，再放原有的
                    List<Map<String, Object>> dataListOld = new ArrayList<Map<String, Object>>();
                    // Order is the new older rows, then the existing rows. dataList is cleared and
                    // refilled instead of replaced because the adapter holds this exact object.
                    for (int i = 0; i < list_temp.size(); i++) {
                        dataListOld.add(list_temp.get(i));
                    }

                    for (int i = 0; i < dataList.size(); i++) {
                        dataListOld.add(dataList.get(i));
                    }

                    //重新填充dataList
                    dataList.clear();
                    for (int i = 0; i < dataListOld.size(); i++) {
                        dataList.add(dataListOld.get(i));
                    }

                    // Called both here and in the catch, so the spinner never stays open after a
                    // failed parse.
                    mPullRefreshListView.onRefreshComplete();
                    // Example: 20 rows shown and 20 older rows loaded gives 40 rows, and position
                    // 20 (the row that was first before) is selected.
                    adapter_one.updateListViewToItem(dataList, dataListSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    //hearBeat
    private volatile int sendMsgTag = -1;
    /**
     * sendMsgTag is -1 before any connection, 0 when SendWriter may send, and 1 while
     * ReceiveReader waits for the reply. receiveTime is set on each connect and each reply. Both
     * are volatile because the watchdog, sender and receiver threads read and write them.
     * receiveTime starts at 0, so the watchdog's first pass connects at once.
     */
    private volatile long receiveTime;
    /**
     * Sent with each request. After a "first_msg" reply it becomes "reply_first"; a "second_msg"
     * or "bad" reply resets it.
     */
    private String transferStage = "new_chat";// "new_chat" by default, "reply_first" after the server's "first_msg"
    /**
     * The file name the server gave in its last "first_msg" reply, echoed back with "reply_first";
     * empty when starting new.
     */
    private String fileName = "";
    /**
     * Taken from the server's "first_msg" reply and reset to "groupChatMessage" on "second_msg" or
     * "bad".
     */
    private String notifyType = "groupChatMessage";
    /**
     * Rows shown in the list, oldest first, each a map keyed as getView reads it. It is changed on
     * the main thread: page replies, local sends, and handlerForThis for incoming rows.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * Group members from the first page reply, each map holding userCode, userHeadImg and
     * userName.
     */
    private List<Map<String, Object>> dataListHeadimg = new ArrayList<Map<String, Object>>();
    /**
     * Watchdog. Each second it checks whether 30 s have passed since the last reply (or the last
     * connect attempt). If so, it tears down the old socket and thread pair and connects again. It
     * runs until stop_socketThread clears mWorking_socketThread.
     */
    public void start_socketThread() {
        mWorking_socketThread = true;
        // A new watchdog is created only when none exists or the old one has ended, so repeat
        // calls do not start parallel reconnect loops.
        if ((mThread_socketThread == null) || (!mThread_socketThread.isAlive())) {
            mThread_socketThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mWorking_socketThread) {
                        try{
                            //超过30秒没有收到回复则重新连接
                            if(System.currentTimeMillis() - receiveTime >= 30000L){
                                // Interrupting the threads and closing the socket makes a reader
                                // blocked in read fail, and both loops stop through their catch.
                                try {
                                    if (sendTh != null) {
                                        sendTh.interrupt();
                                        sendTh = null;
                                    }
                                    if (receiveTh != null) {
                                        receiveTh.interrupt();
                                        receiveTh = null;
                                    }
                                    if (socket != null) {
                                        socket.close();
                                    }
                                } catch (Exception e) {
                                    Log.e("socketThread_Do except", e.getMessage());
                                }
                                // A reconnect resets the exchange: both loop flags are set true,
                                // sendMsgTag 0 lets SendWriter send at once, receiveTime is set to
                                // now, and the stage goes back to new_chat.
                                if ((sendTh == null) || (receiveTh == null)) {
                                    Log.e("InitSocketThread init", "will connect");
                                    try {
                                        GroupChatActivity.this.receive_run_bool = true;
                                        GroupChatActivity.this.send_run_bool = true;
                                        GroupChatActivity.this.sendMsgTag = 0;
                                        GroupChatActivity.this.receiveTime = System.currentTimeMillis();
                                        GroupChatActivity.this.transferStage = "new_chat";
                                        GroupChatActivity.this.fileName = "";
                                        // The connect blocks on this watchdog thread, not the UI
                                        // thread. receiveTime was already set above, so a failed
                                        // connect is retried about 30 s later.
                                        socket = new Socket(MyCommon.getChatHost, MyCommon.getChatPort);
                                        receiveTh = new ReceiveReader();
                                        sendTh = new SendWriter();
                                        // The receiver starts first. It stays idle until the
                                        // sender sets sendMsgTag to 1.
                                        receiveTh.start();
                                        sendTh.start();
                                        Log.e("connect_server", "success");
                                    } catch (SocketException sockEx) {
                                        Log.e("cont_sver except: ", sockEx.getMessage());
                                    } catch (IOException ioEx) {
                                        Log.e("coct_seer except2: ", ioEx.getMessage());
                                    } catch (Exception ex) {
                                        Log.e("conct_sver except3: ", ex.getMessage());
                                    }
                                }
                            }
                            // The 1 s pause bounds how fast the watchdog checks, and how long
                            // stop_socketThread waits for it to end.
                            SystemClock.sleep(1000L);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
            mThread_socketThread.start();
        }
    }

    /**
     * Clears the watchdog flag and both loop flags, and closes the socket. Each loop exits at its
     * next check: within about 1 second for the watchdog and 300 ms for the others; a reader
     * waiting in read ends when the socket closes.
     */
    public void stop_socketThread() {
        // Clearing the flag ends the watchdog loop at its next check.
        if (mWorking_socketThread) {
            mWorking_socketThread = false;
        }
        // Clears both loop flags before closing the socket, so the loops end instead of failing
        // over and over.
        stop_SendReceiveThread();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loop flags for the receiver and sender. stop_SendReceiveThread clears both together, whether
     * it is called from onDestroy or from an exception in either loop, so a failure in one thread
     * ends both. The watchdog then reconnects once 30 s have passed since the last reply.
     */
    private volatile Boolean receive_run_bool = true;
    private volatile Boolean send_run_bool = true;
    /**
     * These belong to this instance of the activity only.
     */
    private Socket socket;
    /**
     * Replaced on every reconnect by the watchdog, which is the only code that creates them.
     */
    private Thread receiveTh = null;
    private Thread sendTh = null;
    /**
     * Only clears the flags; each loop ends at its next 300 ms check, or when its blocked socket
     * call fails.
     */
    public void stop_SendReceiveThread() {
        send_run_bool = false;
        receive_run_bool = false;
    }

    //发送消息sendThread定义
    class SendWriter extends Thread {
        public SendWriter() {

        }

        /**
         * Sends one JSON request each time it has the turn (sendMsgTag 0), then passes the turn to
         * ReceiveReader by setting 1. Example payload:
         * {"userCode":U,"groupCode":G,"transferStage":"new_chat","fileName":"","notifyType":"groupChatMessage"}.
         */
        public void run() {
            //指定消息循环,此线程只为发送消息
            Looper.prepare();
            while (send_run_bool) {
                try {
                    if(sendMsgTag == 0){
                        // Stage and file name are read back from the stored "Chat" entry, not from
                        // the fields, so the last update_chat result is what gets sent.
                        transferStage = getTransferStage();
                        fileName = getFileName();
                        JSONObject socketMessage = new JSONObject();
                        socketMessage.put("userCode", String.valueOf(userCodeSend));
                        socketMessage.put("groupCode", String.valueOf(groupCode));
                        socketMessage.put("transferStage", String.valueOf(transferStage));
                        socketMessage.put("fileName", String.valueOf(fileName));
                        socketMessage.put("notifyType", String.valueOf(notifyType));
                        String content_socket = socketMessage.toString();
                        Log.e("group chat send msg", content_socket);
                        // The string is written with the platform default charset and flushed at
                        // once, with no length prefix or delimiter; the reader side joins reads
                        // into one JSON object.
                        OutputStream os = socket.getOutputStream();
                        os.write(content_socket.getBytes());
                        os.flush();
                        sendMsgTag = 1;//1表示等待接收线程将其置为0
                    }
                    // Each loop pass waits 300 ms, so a request goes out at most 300 ms after the
                    // turn returns.
                    Thread.sleep(300L);
                } catch (Exception e) {
                    // Any failure (closed socket, null socket, JSON error) ends both loops; the
                    // watchdog reconnects later.
                    Log.e("SendWriter except", e.getMessage() + "-----");
                    stop_SendReceiveThread();
                }
            }
        }
    }

    //接收消息ReceiveThread定义
    class ReceiveReader extends Thread {
        public ReceiveReader() {

        }

        /**
         * Reads and handles one reply each time a request is out (sendMsgTag 1), then gives the
         * turn back. The reply's tag decides the next stage: "ok" with first_msg or second_msg, or
         * "bad".
         */
        public void run() {
            //指定消息循环,此线程只为接收消息
            Looper.prepare();
            while (receive_run_bool) {
                try {
                    if(sendMsgTag == 1){
                        // The read blocks until data comes or the socket closes; closing the
                        // socket is how stop and reconnect free this thread.
                        InputStream is = socket.getInputStream();
                        // buffer中存储的数据是最多4096个字节
                        byte[] buffer = new byte[4096];
                        // Reads are joined until they form one whole JSON object, so a reply split
                        // over several reads or longer than 4096 bytes is kept whole. At end of
                        // stream the catch below stops both loops.
                        String content_temp_socket = MyCommon.readJsonReply(is, buffer);
                        Log.e("group receive msg ", content_temp_socket);
                        //处理content_temp_socket
                        Map<String, Object> mx_content = MyCommon.getMapForJson(content_temp_socket);
                        // A missing key throws here; the catch then stops both loops, and the
                        // watchdog reconnects 30 s after the last good reply.
                        String tag = mx_content.get("tag").toString();
                        if(tag.equals("ok")){
                            String transferStageServer = mx_content.get("transferStageServer").toString();
                            // A "first_msg" reply carries one new group message. Its fields are
                            // copied into a row map, with the detail object under the key for its
                            // type, e.g. messageGroupImgDTO for "img", which is the key getView
                            // reads.
                            if(transferStageServer.equals("first_msg")){
                                String userCodeSend = mx_content.get("userCodeSend").toString();
                                String userSendHeadImg = mx_content.get("userSendHeadImg").toString();
                                String userSendName = mx_content.get("userSendName").toString();
                                String userCodeReceive = mx_content.get("userCodeReceive").toString();
                                String message = mx_content.get("message").toString();
                                String messageType = mx_content.get("messageType").toString();
                                String createTime = mx_content.get("createTime").toString();
                                String fileNameServer = mx_content.get("fileName").toString();
                                String groupCodeServer = mx_content.get("groupCode").toString();
                                String notifyTypeServer = mx_content.get("notifyType").toString();

                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("userCodeSend", userCodeSend);
                                map.put("userSendHeadImg", userSendHeadImg);
                                map.put("userSendName", userSendName);
                                map.put("userCodeReceive", userCodeReceive);
                                map.put("messageType", messageType);
                                map.put("message", message);
                                if(messageType.equals("text")){
                                    JSONObject jsonObject = (JSONObject) mx_content.get("messageGroupTextDTO");
                                    map.put("messageGroupTextDTO", jsonObject);
                                }
                                if(messageType.equals("img")){
                                    JSONObject jsonObject = (JSONObject) mx_content.get("messageGroupImgDTO");

                                    map.put("messageGroupImgDTO", jsonObject);
                                }
                                if(messageType.equals("amr")){
                                    JSONObject jsonObject = (JSONObject) mx_content.get("messageGroupAmrDTO");

                                    map.put("messageGroupAmrDTO", jsonObject);
                                }
                                if(messageType.equals("user")){
                                    JSONObject jsonObject = (JSONObject) mx_content.get("messageGroupUserDTO");

                                    map.put("messageGroupUserDTO", jsonObject);
                                }
                                if(messageType.equals("position")){
                                    JSONObject jsonObject = (JSONObject) mx_content.get("messageGroupPositionDTO");

                                    map.put("messageGroupPositionDTO", jsonObject);
                                }
                                map.put("createTime", createTime);
                                map.put("notifyType", notifyTypeServer);
                                map.put("groupCode", groupCodeServer);
                                // createTimeVisible 0 keeps the time header hidden for rows that
                                // arrive live.
                                map.put("createTimeVisible", 0);

                                //更新界面
                                Message message_handler = new Message();
                                // The row is handed to the main thread through handlerForThis,
                                // because dataList and the adapter must not be touched from this
                                // thread.
                                message_handler.what = 1;
                                message_handler.obj = map;
                                handlerForThis.sendMessage(message_handler);

                                //更新数据库
                                transferStage = "reply_first";
                                fileName = fileNameServer;
                                notifyType = notifyTypeServer;
                                update_chat(transferStage, fileName);
                            }
                            if (transferStageServer.equals("second_msg")) {
                                transferStage = "new_chat";
                                fileName = "";
                                notifyType = "groupChatMessage";
                                update_chat(transferStage, fileName);
                            }
                        }
                        // A "bad" reply resets the exchange to a new chat, as "second_msg" does.
                        if(tag.equals("bad")){
                            transferStage = "new_chat";
                            fileName = "";
                            notifyType = "groupChatMessage";
                            update_chat(transferStage, fileName);
                        }
                        // Whatever the tag, the turn goes back to SendWriter and receiveTime is
                        // refreshed, so the watchdog does not reconnect while replies keep coming.
                        sendMsgTag = 0;
                        receiveTime = System.currentTimeMillis();
                    }

                    Thread.sleep(300L);

                } catch (Exception e) {
                    Log.e("ReceiveReader except", e.getMessage() + "-----");
                    stop_SendReceiveThread();
                }
            }
        }
    }

    /**
     * 1 asks the global layout listener to jump the list to its end on the next layout; the
     * listener sets it back to 0.
     */
    private int tag_change_window_size = 0;
    /**
     * While 1, each image or snapshot load moves the list to its end, so rows that grow when their
     * image arrives do not leave the newest message off screen. A vertical drag sets 0; sendImg
     * and sendPosition set 1.
     */
    private int ImgLoadedToBottom = 1;
    /**
     * Two row layouts: left rows for messages from others (TYPE_1) and right rows for this user's
     * own (TYPE_2). Each inflated row keeps its holder as its tag.
     */
    public class Adapter_One extends BaseAdapter{

        /**
         * BaseAdapter requires getItemViewType to return values from 0 to getViewTypeCount()-1,
         * which is 0 and 1 here.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public Adapter_One(Context context, List<Map<String, Object>> list) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = list;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        /**
         * Decided by comparing the row's userCodeSend with this user's code, so rows added by the
         * send methods always land on the right.
         */
        @Override
        public int getItemViewType(int position) {

            if(!mData.get(position).get("userCodeSend").toString().equals(GroupChatActivity.this.getUserCode())){
                return TYPE_1;
            }else{
                return TYPE_2;
            }
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mData == null ? null : this.mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and holder only when no recycled view is given; otherwise it reuses the
         * holder from the recycled view, which ListView only passes for the same view type. Every
         * optional part is hidden first and then the part for messageType is shown, so a recycled
         * row keeps no old content.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;
            ViewHolder_right holder2 = null;
            ViewHolder_left holder1 = null;

            int type = this.getItemViewType(position);

            if(null == convertView){

                if(type == TYPE_1){

                    v = mInflater.inflate(R.layout.activity_group_chat_lv_item_left, null);

                    holder1 = new ViewHolder_left();

                    holder1.rl_time = (RelativeLayout) v.findViewById(R.id.rl_time);
                    holder1.tv_time = (TextView) v.findViewById(R.id.tv_time);
                    holder1.iv_headimg = (ImageView) v.findViewById(R.id.iv_headimg);
                    holder1.tv_name = (TextView) v.findViewById(R.id.tv_name);
                    holder1.tv_msg = (TextView) v.findViewById(R.id.tv_msg);
                    holder1.iv_img = (ImageView) v.findViewById(R.id.iv_img);

                    holder1.ll_user = (LinearLayout) v.findViewById(R.id.ll_user);
                    holder1.iv_userHeadImg = (ImageView) v.findViewById(R.id.iv_userHeadImg);
                    holder1.tv_userName = (TextView) v.findViewById(R.id.tv_userName);

                    holder1.ll_position = (LinearLayout) v.findViewById(R.id.ll_position);
                    holder1.tv_address = (TextView) v.findViewById(R.id.tv_address);
                    holder1.iv_position = (ImageView) v.findViewById(R.id.iv_position);

                    v.setTag(holder1);

                }else if(type == TYPE_2){

                    v = mInflater.inflate(R.layout.activity_group_chat_lv_item_right, null);

                    holder2 = new ViewHolder_right();

                    holder2.rl_time = (RelativeLayout) v.findViewById(R.id.rl_time);
                    holder2.tv_time = (TextView) v.findViewById(R.id.tv_time);
                    holder2.iv_headimg = (ImageView) v.findViewById(R.id.iv_headimg);
                    holder2.tv_msg = (TextView) v.findViewById(R.id.tv_msg);
                    holder2.iv_img = (ImageView) v.findViewById(R.id.iv_img);

                    holder2.ll_user = (LinearLayout) v.findViewById(R.id.ll_user);
                    holder2.iv_userHeadImg = (ImageView) v.findViewById(R.id.iv_userHeadImg);
                    holder2.tv_userName = (TextView) v.findViewById(R.id.tv_userName);
                    holder2.tv_userId = (TextView) v.findViewById(R.id.tv_userId);

                    holder2.ll_position = (LinearLayout) v.findViewById(R.id.ll_position);
                    holder2.tv_address = (TextView) v.findViewById(R.id.tv_address);
                    holder2.iv_position = (ImageView) v.findViewById(R.id.iv_position);

                    v.setTag(holder2);
                }

            }else{

                v = convertView;
                if(type == TYPE_1){
                    holder1 = (ViewHolder_left) convertView.getTag();
                }else if (type == TYPE_2){
                    holder2 = (ViewHolder_right) convertView.getTag();
                }

            }

            // Read outside the try, so a row without messageType throws out of getView.
            String messageType = mData.get(position).get("messageType").toString();

            if(type == TYPE_1){

                try {
                    String userCodeSend = mData.get(position).get("userCodeSend").toString();
                    String userSendHeadImg = mData.get(position).get("userSendHeadImg").toString();
                    String userSendName = mData.get(position).get("userSendName").toString();

                    // Reset before binding because recycled rows may still show a previous
                    // message's image, card or location.
                    holder1.rl_time.setVisibility(View.GONE);
                    holder1.tv_msg.setVisibility(View.GONE);
                    holder1.iv_img.setVisibility(View.GONE);
                    holder1.ll_user.setVisibility(View.GONE);
                    holder1.ll_position.setVisibility(View.GONE);

                    // The value must be an Integer for this cast; rows built in this class put 0,
                    // so only rows whose data carries 1 show a time header.
                    if ((int) mData.get(position).get("createTimeVisible") == 1) {
                        //时间显示
                        holder1.rl_time.setVisibility(View.VISIBLE);
                        String createTime = mData.get(position).get("createTime").toString();
                        String createTime2 = MyCommon.dealDateFormatMin(createTime);
                        holder1.tv_time.setText(createTime2);
                    }

                    // Text rows read the text field of messageGroupTextDTO.
                    if(messageType.equals("text")) {
                        holder1.tv_msg.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupTextDTO");
                        String text = jsonObject.getString("text");
                        holder1.tv_msg.setText(text);
                    }

                    if(messageType.equals("img")) {
                        holder1.iv_img.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupImgDTO");
                        final String imgPath = jsonObject.getString("imgPath");
                        final ImageView image = holder1.iv_img;
                        // Loads the server thumbnail named path + "_310x310." + extension; for
                        // "a/b.jpg", if getExtensionName gives "jpg", the URL ends
                        // "a/b.jpg_310x310.jpg".
                        RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + imgPath + "_310x310." + MyCommon.getExtensionName(imgPath));
                        new RequestOptions().error(R.mipmap.def_none);
                        // Rounded corners of 5 px, no fade. The listener returns false, so Glide
                        // still places the image into the view.
                        requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 5 ))).dontAnimate()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                //资源最近到达，此时执行。。。。。。。。
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                // Width is getScreenRate times 100, and height keeps the image's
                                // aspect ratio in integer math: with rate 3.0 and a 400×300 image,
                                // width 300 and height 300*300/400 = 225.
                                ViewGroup.LayoutParams para = image.getLayoutParams();
                                para.width = (int) (MyCommon.getScreenRate(mContext) * 100);
                                para.height = para.width * resource.getIntrinsicHeight() / resource.getIntrinsicWidth(); //resource是drawable，调用getIntrinsicHeight
                                image.setLayoutParams(para);
                                return false;
                            }
                        }).into(image);
                        // Tapping the thumbnail opens the full image, loaded without the size
                        // suffix.
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bigImg(MyCommon.getImgHost + imgPath);
                            }
                        });
                    }

                    // Voice rows show a placeholder label; tapping it streams the amr file from
                    // the server URL.
                    if(messageType.equals("amr")) {
                        holder1.tv_msg.setVisibility(View.VISIBLE);
                        holder1.tv_msg.setText("[语音]");
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupAmrDTO");
                        final String amrPath = jsonObject.getString("amrPath");
                        holder1.tv_msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRecordUtil.startPlayWeb(MyCommon.getImgHost + amrPath, false);
                            }
                        });
                    }

                    // A contact card. Tapping it opens this user's own profile when the card is
                    // this user, otherwise the card's user profile with both flags "false".
                    if(messageType.equals("user")) {
                        holder1.ll_user.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupUserDTO");
                        final String userName = jsonObject.getString("userName");
                        final String userHeadImg = jsonObject.getString("userHeadImg");
                        final String userId = jsonObject.getString("userId");
                        final String userCode = jsonObject.getString("userCode");
                        RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + userHeadImg + "_64x64." + MyCommon.getExtensionName(userHeadImg));
                        new RequestOptions().error(R.mipmap.def_none);
                        requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 5 ))).dontAnimate()).into(holder1.iv_userHeadImg);
                        holder1.tv_userName.setText(userName);
                        holder1.ll_user.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (userCode.equals(GroupChatActivity.this.getUserCode())) {
                                    startActivity(new Intent(mContext, MineDataActivity.class));
                                } else {
                                    Intent intent = new Intent(mContext, UserDataActivity.class);
                                    intent.putExtra("userCodeClient", userCode);
                                    intent.putExtra("chat_back_tag", "false");
                                    intent.putExtra("chat_will_popall_other_tag", "false");
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                    // A location row shows the title and a snapshot 200 × rate wide, keeping its
                    // aspect ratio. Tapping it opens ShowLocationActivity with title, address, lon
                    // and lat as strings.
                    if(messageType.equals("position")) {
                        holder1.ll_position.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupPositionDTO");
                        final String title = jsonObject.getString("title");
                        final String address = jsonObject.getString("address");
                        final String lon = jsonObject.getString("lon");
                        final String lat = jsonObject.getString("lat");
                        String snapshot = jsonObject.getString("snapshot");
                        holder1.tv_address.setText(title);
                        final ImageView image = holder1.iv_position;
                        RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + snapshot + "_310x310." + MyCommon.getExtensionName(snapshot));
                        new RequestOptions().error(R.mipmap.def_none);
                        requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 5 ))).dontAnimate()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                //资源最近到达，此时执行。。。。。。。。
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                ViewGroup.LayoutParams para = image.getLayoutParams();
                                para.width = (int) (MyCommon.getScreenRate(mContext) * 200);
                                para.height = para.width * resource.getIntrinsicHeight() / resource.getIntrinsicWidth(); //resource是drawable，调用getIntrinsicHeight
                                image.setLayoutParams(para);
                                return false;
                            }
                        }).into(holder1.iv_position);
                        holder1.ll_position.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, ShowLocationActivity.class);
                                intent.putExtra("title", title);
                                intent.putExtra("address", address);
                                intent.putExtra("lon", lon);
                                intent.putExtra("lat", lat);
                                startActivity(intent);
                            }
                        });
                    }

                    // Sender name and avatar come from the row itself, not from dataListHeadimg.
                    holder1.tv_name.setText(userSendName);
                    RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + userSendHeadImg + "_64x64." + MyCommon.getExtensionName(userSendHeadImg));
                    new RequestOptions().error(R.mipmap.def_none);
                    requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 10 ))).dontAnimate()).into(holder1.iv_headimg); //设置圆角度
                    // The sender's profile opens with chat_will_popall_other_tag "true", unlike
                    // the contact-card tap, which passes "false".
                    holder1.iv_headimg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCodeSend);
                            intent.putExtra("chat_back_tag", "false");
                            intent.putExtra("chat_will_popall_other_tag", "true");
                            startActivity(intent);
                        }
                    });

                }catch(Exception e){
                    // A missing key or bad detail object leaves the row partly bound; the
                    // exception is only printed.
                    e.printStackTrace();
                }

            }else if(type == TYPE_2){

                // Own rows show no sender name; a contact card here also shows the card's userId.
                try {
                    holder2.rl_time.setVisibility(View.GONE);
                    holder2.tv_msg.setVisibility(View.GONE);
                    holder2.iv_img.setVisibility(View.GONE);
                    holder2.ll_user.setVisibility(View.GONE);
                    holder2.ll_position.setVisibility(View.GONE);

                    if ((int) mData.get(position).get("createTimeVisible") == 1) {
                        //时间显示
                        holder2.rl_time.setVisibility(View.VISIBLE);
                        String createTime = mData.get(position).get("createTime").toString();
                        String createTime2 = MyCommon.dealDateFormatMin(createTime);
                        holder2.tv_time.setText(createTime2);
                    }

                    if(messageType.equals("text")) {
                        holder2.tv_msg.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupTextDTO");
                        String text = jsonObject.getString("text");
                        holder2.tv_msg.setText(text);
                    }

                    if(messageType.equals("img")) {
                        holder2.iv_img.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupImgDTO");
                        final String imgPath = jsonObject.getString("imgPath");
                        final ImageView image = holder2.iv_img;
                        RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + imgPath + "_310x310." + MyCommon.getExtensionName(imgPath));
                        new RequestOptions().error(R.mipmap.def_none);
                        requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 5 ))).dontAnimate()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                //资源最近到达，此时执行。。。。。。。。
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                ViewGroup.LayoutParams para = image.getLayoutParams();
                                para.width = (int) (MyCommon.getScreenRate(mContext) * 100);
                                para.height = para.width * resource.getIntrinsicHeight() / resource.getIntrinsicWidth(); //resource是drawable，调用getIntrinsicHeight
                                image.setLayoutParams(para);
                                return false;
                            }
                        }).into(holder2.iv_img);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bigImg(MyCommon.getImgHost + imgPath);
                            }
                        });
                    }

                    if(messageType.equals("amr")) {
                        holder2.tv_msg.setVisibility(View.VISIBLE);
                        holder2.tv_msg.setText("[语音]");
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupAmrDTO");
                        final String amrPath = jsonObject.getString("amrPath");
                        holder2.tv_msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRecordUtil.startPlayWeb(MyCommon.getImgHost + amrPath, false);
                            }
                        });
                    }

                    if(messageType.equals("user")) {
                        holder2.ll_user.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupUserDTO");
                        final String userName = jsonObject.getString("userName");
                        final String userHeadImg = jsonObject.getString("userHeadImg");
                        final String userId = jsonObject.getString("userId");
                        final String userCode = jsonObject.getString("userCode");
                        RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + userHeadImg + "_64x64." + MyCommon.getExtensionName(userHeadImg));
                        new RequestOptions().error(R.mipmap.def_none);
                        requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 5 ))).dontAnimate()).into(holder2.iv_userHeadImg);
                        holder2.tv_userName.setText(userName);
                        holder2.tv_userId.setText(userId);
                        holder2.ll_user.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (userCode.equals(GroupChatActivity.this.getUserCode())) {
                                    startActivity(new Intent(mContext, MineDataActivity.class));
                                } else {
                                    Intent intent = new Intent(mContext, UserDataActivity.class);
                                    intent.putExtra("userCodeClient", userCode);
                                    intent.putExtra("chat_back_tag", "false");
                                    intent.putExtra("chat_will_popall_other_tag", "false");
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                    if(messageType.equals("position")) {
                        holder2.ll_position.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = (JSONObject) mData.get(position).get("messageGroupPositionDTO");
                        final String title = jsonObject.getString("title");
                        final String address = jsonObject.getString("address");
                        final String lon = jsonObject.getString("lon");
                        final String lat = jsonObject.getString("lat");
                        String snapshot = jsonObject.getString("snapshot");
                        holder2.tv_address.setText(title);
                        final ImageView image = holder2.iv_position;
                        RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + snapshot + "_310x310." + MyCommon.getExtensionName(snapshot));
                        new RequestOptions().error(R.mipmap.def_none);
                        requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 5 ))).dontAnimate()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                //资源最近到达，此时执行。。。。。。。。
                                if (ImgLoadedToBottom == 1) {
                                    listView.setSelection(listView.getBottom());
                                }
                                ViewGroup.LayoutParams para = image.getLayoutParams();
                                para.width = (int) (MyCommon.getScreenRate(mContext) * 200);
                                para.height = para.width * resource.getIntrinsicHeight() / resource.getIntrinsicWidth(); //resource是drawable，调用getIntrinsicHeight
                                image.setLayoutParams(para);
                                return false;
                            }
                        }).into(holder2.iv_position);
                        holder2.ll_position.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, ShowLocationActivity.class);
                                intent.putExtra("title", title);
                                intent.putExtra("address", address);
                                intent.putExtra("lon", lon);
                                intent.putExtra("lat", lat);
                                startActivity(intent);
                            }
                        });
                    }

                    // Own avatar comes from the userHeadImg field read at onCreate, not from the
                    // row; tapping it opens this user's own profile.
                    RequestBuilder requestBuilder = Glide.with(mContext).load(MyCommon.getImgHost + userHeadImg + "_64x64." + MyCommon.getExtensionName(userHeadImg));
                    new RequestOptions().error(R.mipmap.def_none);
                    requestBuilder.apply(RequestOptions.bitmapTransform(new RoundedCorners((int) ( 10 ))).dontAnimate()).into(holder2.iv_headimg); //设置圆角度
                    holder2.iv_headimg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(mContext, MineDataActivity.class));
                        }
                    });

                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            return v;
        }

        /**
         * null becomes a new empty list. After notifying, it moves the list to its end, which is
         * what every new or sent message needs.
         */
        public void updateListView(List<Map<String, Object>> mData){
            if (mData == null) {
                this.mData = new ArrayList<Map<String, Object>>();
            } else {
                this.mData = mData;
            }
            this.notifyDataSetChanged();
            // Reassigns listView from the pull-to-refresh view, the same object initView stored.
            listView = mPullRefreshListView.getRefreshableView();
            listView.setSelection(listView.getBottom());
        }

        /**
         * Same as updateListView, but selects the given position; receive_data_json passes the
         * number of older rows just put in front.
         */
        public void updateListViewToItem(List<Map<String, Object>> mData, int index){
            if (mData == null) {
                this.mData = new ArrayList<Map<String, Object>>();
            } else {
                this.mData = mData;
            }
            this.notifyDataSetChanged();
            listView = mPullRefreshListView.getRefreshableView();
            listView.setSelection(index);
        }

        public class ViewHolder_left {
            public RelativeLayout rl_time;
            public TextView tv_time;
            public ImageView iv_headimg;
            public TextView tv_name;
            public TextView tv_msg;
            public ImageView iv_img;

            public LinearLayout ll_user;
            public ImageView iv_userHeadImg;
            public TextView tv_userName;

            public LinearLayout ll_position;
            public TextView tv_address;
            public ImageView iv_position;
        }

        public class ViewHolder_right {
            public RelativeLayout rl_time;
            public TextView tv_time;
            public ImageView iv_headimg;
            public TextView tv_msg;
            public ImageView iv_img;

            public LinearLayout ll_user;
            public ImageView iv_userHeadImg;
            public TextView tv_userName;
            public TextView tv_userId;

            public LinearLayout ll_position;
            public TextView tv_address;
            public ImageView iv_position;
        }

        /**
         * Shows the image full screen in a dialog with a loading indicator. The indicator is
         * closed through the static dis call on both success and failure; tapping the image closes
         * the dialog.
         */
        public void bigImg(String url) {
            final ImageView image = new ImageView(mContext);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(image);
            dialog.show();
            final CustomLoading loading = CustomLoading.init(mContext, true);
            loading.show_rect();
            RequestBuilder requestBuilder = Glide.with(mContext).load(url);
            requestBuilder.apply(new RequestOptions().error(R.mipmap.def_none)).listener(new RequestListener<Drawable>() {
                //异常
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    CustomLoading.dis();
                    return false;
                }

                //返回数据
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    //资源最近到达，此时执行。。。。。。。。
                    CustomLoading.dis();
                    return false;
                }
            }).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The watchdog thread. start_socketThread replaces it only once it is no longer alive.
     */
    private Thread mThread_socketThread = null;
    /**
     * Cleared by stop_socketThread; volatile because the watchdog reads it on its own thread.
     */
    private volatile Boolean mWorking_socketThread = false;

    /**
     * Runs on the main thread. what 1 carries an incoming row from ReceiveReader: the row is
     * added, the list moves to its end, and the group is marked read. mPollTask is also posted
     * here.
     */
    private Handler handlerForThis = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                Map<String, Object> mapX = (Map<String, Object>) msg.obj;
                dataList.add(mapX);
                adapter_one.updateListView(dataList);
                // Each incoming message sends one mark-read request (id 4).
                setReceiveMessageRead();
            }
        }
    };



    /**
     * This user's own code, set in onCreate; the send methods and the stored-state lookups key on
     * it.
     */
    private String userCodeSend = "";
    private String userHeadImg = "";
    /**
     * what codes for handlerForUpload: the done code 2 is acted on; 4 (init) and 5 (progress) are
     * posted but ignore.
     */
    protected static final int UPLOAD_FILE_DONE = 2; //上传文件响应
    private static final int UPLOAD_INIT_PROCESS = 4;//上传初始化
    private static final int UPLOAD_IN_PROCESS = 5;//上传中
    /**
     * Set by the upload methods (1 voice, 2 image, 3 location snapshot) and read when the upload
     * reply arrives.
     */
    private int AmrImgTag = 0;

    /**
     * Adds the row at once with a local timestamp, then posts it to MessageGroup/Add as request id
     * 1. The socket is not used for sending; other members get the message from the server through
     * their own socket exchange.
     */
    private void sendText(String str) {

        JSONObject jsonObjectContent = new JSONObject();
        try{
            jsonObjectContent.put("text", str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dataStr = MyCommon.getTimestr();
        //添加数据
        Map<String, Object> map = new HashMap<String, Object>();
        // The row keys match what getView reads for a "text" row, so it shows at once on the
        // right.
        map.put("userCodeSend", getUserCode());
        map.put("groupCode", groupCode);
        map.put("message", str);
        map.put("messageGroupTextDTO", jsonObjectContent);
        map.put("messageType", "text");
        map.put("createTime", dataStr);
        map.put("createTimeVisible", 0);

        dataList.add(map);
        adapter_one.updateListView(dataList);

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCode", getUserCode());
            mm.put("groupCode", groupCode);
            mm.put("message", str);
            mm.put("messageType", "text");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Request id 1 has no case in receive_data_json, so the local row stays as it is.
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/Add"), mm, 1);

    }

    /**
     * Same flow as sendText with the uploaded image path. It first sets ImgLoadedToBottom so the
     * new thumbnail's load pulls the list to the end.
     */
    private void sendImg(String str) {
        ImgLoadedToBottom = 1;

        JSONObject jsonObjectContent = new JSONObject();
        try{
            jsonObjectContent.put("imgPath", str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dataStr = MyCommon.getTimestr();
        //添加数据
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userCodeSend", userCodeSend);
        map.put("groupCode", groupCode);
        map.put("message", str);//图片类型，内容存储的是图片路径
        map.put("messageGroupImgDTO", jsonObjectContent);
        map.put("messageType", "img");
        map.put("createTime", dataStr);
        map.put("createTimeVisible", 0);

        dataList.add(map);
        adapter_one.updateListView(dataList);

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCode", userCodeSend);
            mm.put("groupCode", groupCode);
            mm.put("message", str);
            mm.put("messageType", "img");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/Add"), mm, 1);
    }

    /**
     * Same flow with the uploaded amr path, which is stored both as the message and in
     * messageGroupAmrDTO.
     */
    private void sendAmr(String str) {

        JSONObject jsonObjectContent = new JSONObject();
        try{
            jsonObjectContent.put("amrPath", str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dataStr = MyCommon.getTimestr();
        //添加数据
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userCodeSend", getUserCode());
        map.put("groupCode", groupCode);
        map.put("message", str);//音频类型，内容存储的是音频路径
        map.put("messageGroupAmrDTO", jsonObjectContent);
        map.put("messageType", "amr");
        map.put("createTime", dataStr);
        map.put("createTimeVisible", 0);

        dataList.add(map);
        adapter_one.updateListView(dataList);

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCode", getUserCode());
            mm.put("groupCode", groupCode);
            mm.put("message", str);
            mm.put("messageType", "amr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/Add"), mm, 1);
    }

    /**
     * Sends a contact card; no upload is needed, and the server message is the contact's user
     * code.
     */
    private void sendUser(String userCodeTemp, String userNameTemp, String userHeadImgTemp, String userIdTemp) {

        JSONObject jsonObjectContent = new JSONObject();
        try{
            jsonObjectContent.put("userCode", userCodeTemp);
            jsonObjectContent.put("userName", userNameTemp);
            jsonObjectContent.put("userHeadImg", userHeadImgTemp);
            jsonObjectContent.put("userId", userIdTemp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dataStr = MyCommon.getTimestr();
        //添加数据
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userCodeSend", userCodeSend);
        map.put("groupCode", groupCode);
        // The row keeps the full card details for display, while the server gets only the code.
        map.put("message", userCodeTemp);
        map.put("messageGroupUserDTO", jsonObjectContent);
        map.put("messageType", "user");
        map.put("createTime", dataStr);
        map.put("createTimeVisible", 0);

        dataList.add(map);
        adapter_one.updateListView(dataList);

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCode", userCodeSend);
            mm.put("groupCode", groupCode);
            mm.put("message", userCodeTemp);
            mm.put("messageType", "user");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/Add"), mm, 1);

    }

    /**
     * Must follow a location pick: it joins jsonObjectPosition with the uploaded snapshot path. If
     * jsonObjectPosition is null, the catch leaves the detail object empty, yet the row and
     * request are still sent.
     */
    private void sendPosition(String str) {
        ImgLoadedToBottom = 1;

        JSONObject jsonObjectContent = new JSONObject();
        try{
            jsonObjectContent.put("title", jsonObjectPosition.getString("title"));
            jsonObjectContent.put("address", jsonObjectPosition.getString("address"));
            jsonObjectContent.put("lon", jsonObjectPosition.getString("lon"));
            jsonObjectContent.put("lat", jsonObjectPosition.getString("lat"));
            jsonObjectContent.put("snapshot", str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dataStr = MyCommon.getTimestr();
        //添加数据
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userCodeSend", userCodeSend);
        map.put("groupCode", groupCode);
        map.put("message", "");
        map.put("messageGroupPositionDTO", jsonObjectContent);
        map.put("messageType", "position");
        map.put("createTime", dataStr);
        map.put("createTimeVisible", 0);

        dataList.add(map);
        adapter_one.updateListView(dataList);

        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("userCode", userCodeSend);
            mm.put("groupCode", groupCode);
            // The server message is the whole detail object as a JSON string, while the local row
            // keeps it as a JSONObject.
            mm.put("message", jsonObjectContent.toString());
            mm.put("messageType", "position");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/Add"), mm, 1);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =intent.getAction();
            if(action.equals("update_group_name")){
                // the group name change is not handled on this page
            }
        }
    };

    /**
     * Marks this group's messages as read for this user with request id 4.
     */
    private void setReceiveMessageRead() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject mm = new JSONObject();
        try{
            mm.put("timeStr", timeStr);
            mm.put("sign", sign);
            mm.put("groupCode", groupCode);
            mm.put("userCodeReceive", userCodeSend);
            this.com_post_data_json_hidden(MyCommon.getHttpUrl("MessageGroup/UpdateListMessageGroupReceiveRead"), mm, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "Chat" column of the provider row, where "" counts as an empty array, and returns
     * true when any entry's userCodeSend is this user's code.
     */
    public boolean hadThisUserCodeSend() {
        String str_temp = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        if (str_temp.equals("")) {
            str_temp = "[]";
        }
        List<Map<String, Object>> list = MyCommon.getlistForJson(str_temp);
        boolean tag_temp = false;
        for (int i = 0; i < list.size(); i++){
            Map<String, Object> map = list.get(i);
            if(map.get("userCodeSend").toString().equals(userCodeSend)){
                tag_temp = true;
            }
        }
        return tag_temp;
    }

    /**
     * A read-modify-write of the JSON array in the "Chat" column. The first entry for this user
     * gets the new stage and file name; when there is none, a new entry is appended. Example: ""
     * becomes [{"userCodeSend":U,"transferStage":"new_chat","fileName":""}]. It is called from the
     * main thread and from ReceiveReader.
     */
    public void update_chat(String transferStageTemp, String fileNameTemp) {
        String str_temp = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        // The update branch runs only when an entry exists, so str_temp there is a non-empty
        // array.
        if (hadThisUserCodeSend()) {
            try{
                JSONArray jsonArray = new JSONArray(str_temp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject mm = (JSONObject) jsonArray.get(i);
                    if ((mm.get("userCodeSend")).toString().equals(userCodeSend)) {
                        mm.put("transferStage",  transferStageTemp);
                        mm.put("fileName", fileNameTemp);
                        break;
                    }
                }
                ContentValues value = new ContentValues();
                value.put("Chat", jsonArray.toString());
                Uri insertUri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), MyCommon.db_tag);
                // The whole array is written back to the column of the row with id db_tag.
                getContentResolver().update(insertUri, value, null, null);
            } catch (Exception e) {
                Log.e("update_chat", e.getMessage());
            }
        } else {
            if (str_temp.equals("")) {
                str_temp = "[]";
            }
            try{
                JSONObject m0 = new JSONObject();
                m0.put("userCodeSend",  userCodeSend);
                m0.put("transferStage",  transferStageTemp);
                m0.put("fileName",  fileNameTemp);
                JSONArray jsonArray = new JSONArray(str_temp);
                jsonArray.put(m0);

                ContentValues value = new ContentValues();
                value.put("Chat", jsonArray.toString());
                Uri insertUri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), MyCommon.db_tag);
                getContentResolver().update(insertUri, value, null, null);
            } catch (Exception e) {
                Log.e("update_chat", e.getMessage());
            }
        }
        Log.e("update_chat", "success");
    }

    /**
     * Returns the stored stage for this user, or "new_chat" when there is no entry; SendWriter
     * calls it before each request.
     */
    public String getTransferStage() {
        String str_temp2 = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        if (str_temp2.equals("")) {
            str_temp2 = "[]";
        }
        List<Map<String, Object>> list = MyCommon.getlistForJson(str_temp2);
        for (int i = 0; i < list.size(); i++){
            Map<String, Object> map = list.get(i);
            if(map.get("userCodeSend").toString().equals(userCodeSend)){
                return map.get("transferStage").toString();
            }
        }
        return "new_chat";
    }

    /**
     * Returns the stored file name for this user, or "" when there is no entry.
     */
    public String getFileName() {
        String str_temp = "";
        String str_temp2 = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        if (str_temp2.equals("")) {
            str_temp2 = "[]";
        }
        List<Map<String, Object>> list = MyCommon.getlistForJson(str_temp2);
        for (int i = 0; i < list.size(); i++){
            Map<String, Object> map = list.get(i);
            if(map.get("userCodeSend").toString().equals(userCodeSend)){
                str_temp = map.get("fileName").toString();
                break;
            }
        }
        return str_temp;
    }

    /**
     * Writes the current chat code and type to two columns of the shared provider row.
     */
    public void add_chat_current_id_type(String str_id, String str_type) {
        ContentValues value = new ContentValues();
        value.put("ChatCurrentUserCode", str_id);
        value.put("ChatType", str_type);
        Uri insertUri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), MyCommon.db_tag);
        getContentResolver().update(insertUri, value, null, null);
    }

    public void clear_chat_current_id_type() {
        ContentValues value = new ContentValues();
        value.put("ChatCurrentUserCode", "");
        value.put("ChatType", "");
        Uri insertUri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), MyCommon.db_tag);
        getContentResolver().update(insertUri, value, null, null);
    }

    /**
     * "1" while this page is in front; clear_chatpageistop writes "" back on pause.
     */
    public void add_chatpageistop() {
        ContentValues value = new ContentValues();
        value.put("ChatPageIsTop", "1");
        Uri insertUri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), MyCommon.db_tag);
        getContentResolver().update(insertUri, value, null, null);
    }

    public void clear_chatpageistop() {
        ContentValues value = new ContentValues();
        value.put("ChatPageIsTop", "");
        Uri insertUri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), MyCommon.db_tag);
        getContentResolver().update(insertUri, value, null, null);
    }

    /**
     * A null token (view not attached) is skipped.
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Makes the field focusable and gives it focus before asking for the keyboard, since
     * showSoftInput works on the focused view.
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Ends a recording. After the first call tag_is_recording is 2, and later calls return at
     * once. A clip under 1000 ms is dropped with a notice; a longer one is stopped and its amr
     * file is uploaded. Example: a release at 800 ms shows "too short", and one at 4,200 ms
     * uploads the clip.
     */
    private void myRecording(long RecodeTime) {

        long timeTemp = System.currentTimeMillis();
        long sub = timeTemp - RecodeTime;
        time = (int) (sub / 1000);

        if (tag_is_recording == 2) {
            return;
        }
        tag_is_recording = 2;
        ll_record.setVisibility(View.GONE);
        // In both branches the volume poll is removed, so the overlay stops updating.
        if (sub < 1000) {
            show_msg("录音时间太短");
            mRecordUtil.stopRecord();
            handlerForThis.removeCallbacks(mPollTask);
        } else {
            mRecordUtil.stopRecord();
            handlerForThis.removeCallbacks(mPollTask);

            // The uploaded path is AUDIO_DIR/<name>.amr, using the name RecordUtil gave this
            // recording.
            String fileName_amr = mRecordUtil.getmName();
            String fileName = RecordUtil.AUDIO_DIR + "/" + fileName_amr + ".amr";
            uploadAmr(fileName);
        }
    }

    /**
     * Polls the recording volume and reposts itself every 100 ms while tag_is_recording is 1.
     */
    private Runnable mPollTask = new Runnable() {

        public void run() {
            int amp = mRecordUtil.getVolume();
            updateVolume(amp);
            if (tag_is_recording == 1)
                handlerForThis.postDelayed(mPollTask, 100);
        }
    };

    /**
     * Updates the countdown and volume image. Once more than 9 whole seconds have passed (e.g.
     * 10,050 ms gives time 10), it ends the recording itself. Levels 1 to 7 pick an image; any
     * other value keeps the current one.
     */
    private void updateVolume(int m) {
        Log.e("1111", "3333");
        long timeTemp = System.currentTimeMillis();
        long sub = timeTemp - currentTime;
        time = (int) (sub / 1000);
        // Shows the seconds left out of 10: at time 3 the label reads 7.
        tv_info.setText("剩余:" + (10 - time) + "秒");
        if (time > 9) {
            myRecording(currentTime);
        }
        switch (m) {
            case 1:
                iv_volume.setImageResource(R.mipmap.luyin_1);
                break;
            case 2:
                iv_volume.setImageResource(R.mipmap.luyin_2);
                break;
            case 3:
                iv_volume.setImageResource(R.mipmap.luyin_3);
                break;
            case 4:
                iv_volume.setImageResource(R.mipmap.luyin_4);
                break;
            case 5:
                iv_volume.setImageResource(R.mipmap.luyin_5);
                break;
            case 6:
                iv_volume.setImageResource(R.mipmap.luyin_6);
                break;
            case 7:
                iv_volume.setImageResource(R.mipmap.luyin_7);
                break;
        }
    }

    /**
     * Sets AmrImgTag before starting, so the upload reply goes to sendAmr. The shared UploadUtil
     * instance reports back to this activity.
     */
    private void uploadAmr(String file) {
        AmrImgTag = 1;
        try{
            String urlStr = MyCommon.getHttpUrl("Upload/Amr");
            String timeStr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timeStr);

            UploadUtil uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态

            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", this.getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", sign);

            // Posts the file as form field "file" with signed userCode, timeStr and sign
            // parameters.
            uploadUtil.uploadFile(file, "file", urlStr, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upload to Upload/Imgs; tag 2 sends the result as an image message.
     */
    private void uploadImg(String file) {
        AmrImgTag = 2;
        try{
            String urlStr = MyCommon.getHttpUrl("Upload/Imgs");
            String timeStr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timeStr);

            UploadUtil uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态

            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", this.getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", sign);

            uploadUtil.uploadFile(file, "file", urlStr, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upload as uploadImg; tag 3 sends the result through sendPosition with the picked
     * location.
     */
    private void uploadImgPosition(String file) {
        AmrImgTag = 3;
        try{
            String urlStr = MyCommon.getHttpUrl("Upload/Imgs");
            String timeStr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timeStr);

            UploadUtil uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态

            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", this.getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", sign);

            uploadUtil.uploadFile(file, "file", urlStr, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the result in a message to handlerForUpload, so the reply is handled on the main
     * thread whatever thread calls back.
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handlerForUpload.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        handlerForUpload.sendMessage(msg);
    }

    @Override
    public void initUpload(int fileSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        handlerForUpload.sendMessage(msg);
    }

    /**
     * Panel type last set by changeLayout: face (1) or more (2). 0 is its initial value.
     */
    private int layoutType;  // 当前加载类型
    public static final int LAYOUT_TYPE_HIDE = 0;
    public static final int LAYOUT_TYPE_FACE = 1;
    public static final int LAYOUT_TYPE_MORE = 2;

    /**
     * Receives the panel's events. An emoji is added to the text field, backspace goes through
     * DisplayRules, and function slots 0 to 3 open album, camera, contact and location pickers.
     */
    private OnOperationListener listener = new OnOperationListener() {
        @Override
        public void send(String content) {

        }

        @Override
        public void selectedEmoji(Emojicon emoji) {
            et_msg.append(emoji.getValue());
        }

        @Override
        public void selectedFace(Faceicon face) {

        }

        @Override
        public void selectedBackSpace(Emojicon back) {
            DisplayRules.backspace(et_msg);
        }

        @Override
        public void selectedFunction(int index) {
            switch (index) {
                case 0:
                    goToAlbum();
                    break;
                case 1:
                    goToCamera();
                    break;
                case 2:
                    Intent intent2 = new Intent(mContext, SelectContactActivity.class);
                    startActivityForResult(intent2, TO_CONTACT);
                    break;
                case 3:
                    Intent intent3 = new Intent(mContext, SelectLocationActivity.class);
                    startActivityForResult(intent3, TO_SELECT_LOCATION);
                    break;
            }
        }

        // Sends the field's trimmed text when it is not empty, as the keyboard send action does,
        // but without the home broadcast.
        @Override
        public void sendEmoji() {
            String str = et_msg.getText().toString().trim();
            if (!str.equals("")) {
                et_msg.setText(null);
                sendText(str);
            }
        }

    };

    private FaceGroupCategroyAdapter faceGroupCategroyAdapter;
    private List<String> mFaceData;
    private RelativeLayout mRlFace;
    private ViewPager mPagerFaceCagetory;
    private PagerSlidingTabStrip mFaceTabs;

    /**
     * The panel counts as shown while its view is VISIBLE.
     */
    public boolean isShow() {
        return mRlFace.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the keyboard, then shows the panel 50 ms later, so the two do not show at the same
     * time.
     */
    public void showLayout() {
        Handler h = new Handler();
        hideKeyboard(mContext);
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                mRlFace.setVisibility(View.VISIBLE);
            }

        }, 50);
    }

    public void hideLayout() {
        mRlFace.setVisibility(View.GONE);
    }

    /**
     * Panel and voice-mode toggles, each 0 or 1. Face and more share one panel, so opening one
     * resets the other's flag.
     */
    private int MoreTag = 0, BiaoqingTag = 0, VoiceTextTag = 0;

    public void showMore() {
        changeLayout(LAYOUT_TYPE_MORE);
        showLayout();
        BiaoqingTag = 0;
    }

    public void hideMore() {
        hideLayout();
    }

    public void showEmoji() {
        changeLayout(LAYOUT_TYPE_FACE);
        showLayout();
        MoreTag = 0;
    }

    public void hideEmoji() {
        hideLayout();
    }

    /**
     * A tap on the same panel type that is already open closes it and opens the keyboard; any
     * other tap switches the panel and shows it.
     */
    private View.OnClickListener getFunctionBtnListener(final int which) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShow() && which == layoutType) {
                    hideLayout();
                    showKeyboard(mContext);
                } else {
                    changeLayout(which);
                    showLayout();
                }
            }
        };
    }

    /**
     * Expects an Activity context, and only hides the keyboard when the input service is active
     * and a view has focus.
     */
    public void hideKeyboard(Context context) {
        Activity activity = (Activity) context;
        if (activity != null) {
            View view = activity.getCurrentFocus();
            InputMethodManager manager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager.isActive() && view != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Expects a focused view, because it asks for the keyboard from that view's window token and
     * then forces it with a toggle.
     */
    public static void showKeyboard(Context context) {
        Activity activity = (Activity) context;
        if (activity != null) {
            InputMethodManager imm = ((InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.showSoftInputFromInputMethod(activity.getCurrentFocus()
                    .getWindowToken(), 0);
            imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Opening the keyboard always hides the panel, so the two never overlap.
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        hideLayout();
    }

    @Override
    public void onSoftKeyboardClosed() {

    }

    /**
     * Builds a new adapter for the chosen type each time and binds it through setFaceData with the
     * current face list.
     */
    private void changeLayout(int layoutType) {
        faceGroupCategroyAdapter = new FaceGroupCategroyAdapter(getSupportFragmentManager(), layoutType);
        faceGroupCategroyAdapter.setOnOperationListener(listener);
        this.layoutType = layoutType;
        setFaceData(mFaceData);
    }

    /**
     * Binds the adapter to the pager and tabs. Tabs are hidden in more mode, and in face mode when
     * the list is empty, since size+1 < 2 only when size is 0; one group already shows them.
     */
    public void setFaceData(List<String> mFaceData) {
        this.mFaceData = mFaceData;
        faceGroupCategroyAdapter.refresh(mFaceData);
        mPagerFaceCagetory.setAdapter(faceGroupCategroyAdapter);
        mFaceTabs.setViewPager(mPagerFaceCagetory);

        if (layoutType == LAYOUT_TYPE_MORE) {
            mFaceTabs.setVisibility(View.GONE);
        } else {
            if (mFaceData.size() + 1 < 2) {
                mFaceTabs.setVisibility(View.GONE);
            } else {
                mFaceTabs.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initMessageInputToolBox() {
        mRlFace = (RelativeLayout) findViewById(R.id.toolbox_layout_face);
        mPagerFaceCagetory = (ViewPager) findViewById(R.id.toolbox_pagers_face);
        mFaceTabs = (PagerSlidingTabStrip) findViewById(R.id.toolbox_tabs);

        // The first adapter uses type 1, the face type.
        faceGroupCategroyAdapter = new FaceGroupCategroyAdapter(this.getSupportFragmentManager(), 1);
        faceGroupCategroyAdapter.setOnOperationListener(listener);

        // The face group list holds absolute paths of the non-hidden entries in the directory, and
        // stays empty when that path is not a directory.
        List<String> faceGroup = new ArrayList<String>();
        File dir = new File("");
        if(dir.isDirectory()){
            for(File file : dir.listFiles()){
                if(!file.isHidden()){
                    faceGroup.add(file.getAbsolutePath());
                }
            }
        }

        setFaceData(faceGroup);
    }

    /**
     * Request codes that onActivityResult compares against; the camera uses the literal 2.
     */
    public static final int TO_SELECT_PHOTO = 3;
    protected static final int TO_UPLOAD_FILE = 1;
    private static final int TO_SELECT_LOCATION = 3;
    private static final int TO_CONTACT = 4;

    /**
     * Opens a chooser for any image picker; the picked image comes back under TO_UPLOAD_FILE.
     */
    private void goToAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), TO_UPLOAD_FILE);
    }

    private void goToCamera() {
        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = getFilesDir().getAbsolutePath() + "/head.jpg";
        // The camera writes to head.jpg in app storage through a FileProvider URI; the authority
        // string must match the provider declared for the app.
        Uri imageUri2 = FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(path));
        intent1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri2);
        startActivityForResult(intent1, 2);
    }

    /**
     * Cancelled or failed results return early, so the cases below can read data from the intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {

            // Reads the picked image as a Bitmap, saves it again as a JPEG through saveImage, and
            // uploads that file. A file that does not exist shows a save-failed notice.
            case TO_UPLOAD_FILE:
                data.getData();
                if (data.getData() != null) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        File imgName = saveImage(bitmap);
                        if (!imgName.exists()) {
                            show_msg("图片保存失败");
                            break;
                        }
                        String picturePath = imgName.getPath();
                        Log.e("file:", picturePath);
                        uploadImg(picturePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Decodes the camera output, scales it to 480 px wide, writes it as head2.jpg at JPEG
            // quality 50, and uploads it.
            case 2:
                // photo taken by the camera
                String path = getFilesDir().getAbsolutePath() + "/head.jpg";
                Bitmap info = BitmapFactory.decodeFile(path);
                // Example: a 3000×4000 photo becomes 480×640.
                info = ResizeBitmap(info, 480);
                File newfile = new File(getFilesDir().getAbsolutePath() + "/head2.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(newfile);
                    info.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String picturePath = newfile.getPath();
                Log.e("file:", picturePath);
                uploadImg(picturePath);
                break;
            // Keeps the picked place in jsonObjectPosition, then saves the snapshot bytes from the
            // "imgbitmap" extra and uploads them. sendPosition joins the two when the upload
            // returns.
            case TO_SELECT_LOCATION:
                String title = data.getStringExtra("title");
                String address = data.getStringExtra("address");
                String lon = data.getStringExtra("lon");
                String lat = data.getStringExtra("lat");
                try{
                    jsonObjectPosition = new JSONObject();
                    jsonObjectPosition.put("title", title);
                    jsonObjectPosition.put("address", address);
                    jsonObjectPosition.put("lon", lon);
                    jsonObjectPosition.put("lat", lat);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] byteArray = data.getByteArrayExtra("imgbitmap");
                Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                File imgName2 = saveImage(bm);
                if (!imgName2.exists()) {
                    show_msg("图片保存失败");
                    break;
                }
                String picturePath2 = imgName2.getPath();
                Log.e("file:", picturePath2);
                uploadImgPosition(picturePath2);
                break;
            // Sends a contact card straight from the picker's extras, with no upload.
            case TO_CONTACT:
                String LittleUserCodeTemp = data.getStringExtra("userCode");
                String LittleUserNameTemp = data.getStringExtra("name");
                String LittleUserHeadImgTemp = data.getStringExtra("headImg");
                String LittleUserIdTemp = data.getStringExtra("id");
                sendUser(LittleUserCodeTemp, LittleUserNameTemp, LittleUserHeadImgTemp, LittleUserIdTemp);

                break;
        }
    }

    /**
     * Scales to newWidth while keeping the aspect ratio: 3000×4000 with newWidth 480 gives
     * newHeight (4000/3000)*480 = 640, with scale 0.16 on both axes. When a new bitmap is made,
     * the input is recycled, so callers must not use it afterwards.
     */
    public Bitmap ResizeBitmap(Bitmap myBitmap, int newWidth) {
        //Getting Original Bitmap Width
        int width = myBitmap.getWidth();
        //Getting Original Bitmap Height
        int height = myBitmap.getHeight();
        //Getting new Bitmap Height, keeping the aspect ratio
        int newHeight = (int) ((float) height / (float) width * newWidth);
        //Matrix to Resize Bitmap
        Matrix matrix = new Matrix();
        //Resizing Bitmap
        matrix.postScale((float) newWidth / width, newHeight / (float) height);
        //Creating Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
        //Recycling Original Bitmap
        if (resizedBitmap != myBitmap) {
            myBitmap.recycle();
        }
        //Returning new Bitmap
        return resizedBitmap;
    }

    public static File saveImage(Bitmap bitmap) {
        // Saves into a fixed folder at the root of external storage, creating it if it is missing.
        File file = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!file.exists()) {
            file.mkdir();
        }
        File appDir = file;
        // The file name is the current time in ms, e.g. 1700000000000.jpg.
        String fileName = System.currentTimeMillis() + ".jpg";
        File mfile = new File(appDir, fileName);
        try {
            FileOutputStream out = new FileOutputStream(mfile);
            // Full-quality JPEG; the image is shrunk later only by the camera path, before this
            // method is called.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The File is returned even when writing failed, which is why callers check exists().
        return mfile;
    }

}
