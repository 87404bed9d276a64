/*
 * Runs a one-to-one chat screen: history is paged over HTTP into dataList and drawn by
 * Adapter_One, with the peer's messages on the left and the user's own on the right. Outgoing
 * messages are appended to the list at once and then posted to the server. Voice clips and
 * pictures are uploaded first, and the upload-done handler, steered by AmrImgTag, sends the
 * message that carries the returned path. After the first page arrives, a watchdog thread opens a
 * socket whose writer and reader threads take turns through sendMsgTag, using a per-user stage
 * kept in a content provider row. The reader hands each new message to a main-thread handler.
 */
package com.brivavan.nvdaijia.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import com.bumptech.glide.Glide;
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
import com.brivavan.nvdaijia.webrtc.AudioActivity;
import com.brivavan.nvdaijia.webrtc.VideoActivity;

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
import org.kymjs.chat.adapter.FaceCategroyAdapter;
import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;
import org.kymjs.chat.emoji.DisplayRules;
import org.kymjs.chat.widget.PagerSlidingTabStrip;

public class ChatActivity extends Base2Activity implements UploadUtil.OnUploadProcessListener, SoftKeyboardStateHelper.SoftKeyboardStateListener {
    /**
     * Input toggles, each 0 or 1. VoiceTextTag 1 means the hold-to-talk button replaces the text
     * box, MoreTag 1 means the function grid is open, and BiaoqingTag 1 means the emoji panel is
     * open. Opening either panel resets the other panel's tag, because both panels share one
     * layout.
     */
    private int VoiceTextTag = 0;
    private int MoreTag = 0;
    private int BiaoqingTag = 0;
    /**
     * Decides what the upload-done handler sends once the server returns a path: 1 a voice
     * message, 2 a picture, 3 a location snapshot. Each upload method sets it just before
     * starting, so the value held when the callback arrives decides the message type.
     */
    private int AmrImgTag = 0;
    /**
     * Own user code and avatar path, filled in onCreate. The Receive fields describe the peer;
     * userCodeReceive comes from the "userCodeClient" extra, and Adapter_One tells the two sides
     * apart by comparing each sender with it.
     */
    private String userCode = "";
    private String headImg = "";
    private String name = "";
    private String userCodeReceive = "";
    private String headImgReceive = "";
    private String nameReceive = "";
    /**
     * Both hold intent extras read in onCreate. Only the string "true" triggers their action,
     * which is popping other screens or opening the tab screen on back; any other value does
     * nothing.
     */
    private String chat_will_popall_other_tag = "false";
    private String back_to_home = "";
    /**
     * Backing list shared with Adapter_One. Each map is one message with at least userCodeSend,
     * messageType and createTime, plus a DTO object under a key named after the type, such as
     * messageTextDTO or messageImgDTO. The reader thread never adds to it directly but posts maps
     * through handlerForThis.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * haveornot is 1 while older pages may remain and drops to 0 once a page returns fewer than
     * pageSize rows. pageIndex is the next page to request, starting at 1, and pageSize is 20;
     * initData sets all three.
     */
    private int haveornot;
    private int pageIndex, pageSize;
    private LinearLayout ll_record;
    private TextView tv_info;
    private TextView tv_title;
    private ImageView iv_volume;
    private Button btn_text_sound;
    private EditText et_msg;
    private Button btn_sound;
    private Button btn_biaoqing;
    private Button btn_more;
    private PullToRefreshListView mPullRefreshListView;
    private ListView listView;
    private Adapter_One adapter_one;
    /**
     * Set to 1 by input-box and panel actions. The list's next global layout pass consumes it and
     * scrolls to the end after 300 ms, so one marked action gives one scroll.
     */
    private int tag_change_window_size = 0;
    public static final int TO_SELECT_PHOTO = 3;
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;  //上传文件响应
    /**
     * Progress messages sent by the upload callbacks. handlerForUpload has no case for them, so
     * they only reach the base handleMessage.
     */
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;
    /**
     * At 1, image and snapshot load callbacks jump the list to the end. A vertical drag sets it to
     * 0, so pictures finishing their load do not pull the user back down; sendImg and sendPosition
     * set it to 1 again.
     */
    private int ImgLoadedToBottom = 1;
    /**
     * Touch coordinates the list listener records on press and on move or release.
     */
    float x_temp01 = 0, y_temp01 = 0, x_temp02 = 0, y_temp02 = 0;
    RecordUtil mRecordUtil;
    /**
     * 0 idle, 1 while the voice button is held and volume polling runs, 2 once myRecording has
     * handled the clip. The value 2 blocks a second handling, for example when the finger lifts
     * after the 10 s limit has already stopped the recording.
     */
    int tag_is_recording = 0;
    /**
     * currentTime is the moment of the press in ms; time is the elapsed whole seconds, rewritten
     * by each poll and by myRecording.
     */
    long currentTime;
    int time;
    /**
     * Title, address, lon and lat of the place picked under request code 3. It is kept until the
     * snapshot upload finishes and sendPosition reads it.
     */
    JSONObject jsonObjectPosition = null;
    /**
     * Turn flag between the socket threads: -1 before any connection, 0 means the writer should
     * send a handshake, 1 means the reader should wait for a reply. The watchdog sets 0 on each
     * new connection, the writer sets 1 after writing, and the reader sets 0 after each reply.
     */
    private int sendMsgTag = -1;
    /**
     * Time of the last reply or connection attempt, in ms. Because it starts at 0, the watchdog's
     * first check finds far more than 30 s passed and connects on its first pass.
     */
    private long receiveTime = 0;
    /**
     * Conversation stage and file name sent in each handshake, mirrored in this user's entry of
     * the 'Chat' database column. The reader moves them to "reply_first" with the server's file
     * name after a first_msg reply and back to "new_chat" otherwise; notifyType travels with them.
     */
    private String transferStage = "new_chat";
    private String fileName = "";
    private String notifyType = "chatMessage";
    /**
     * Static, so every ChatActivity instance shares one socket and one pair of worker threads.
     * volatile makes a reference swap by the watchdog visible to the workers, whose loops end once
     * they are no longer the current thread.
     */
    private static volatile Thread receiveTh, sendTh;
    private static Socket socket;
    /**
     * what codes for handlerForThis; only have_new_msg_update_list is handled there.
     */
    private static final int have_new_msg_update_list = 1;
    private static final int start_socket = 2;
    /**
     * Run flags for the send and receive loops. stop_SendReceiveThread clears both, and the
     * watchdog sets both back to true before starting new workers. mWorking_socketThread keeps the
     * watchdog loop alive, and mThread_socketThread holds that thread so a second start reuses it
     * while it is alive.
     */
    private Boolean receive_run_bool = true;
    private Boolean send_run_bool = true;
    private Boolean mWorking_socketThread = false;
    private Thread mThread_socketThread = null;
    /**
     * msg.what == have_new_msg_update_list: add the received msg to the list of Adapter_One
     */
    private Handler handlerForThis = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created as a field, this handler belongs to the main thread, so the reader's
            // messages are applied there. Each arriving message is appended, the adapter scrolls
            // to the end, and a read-mark request goes out, so every socket message triggers one
            // HTTP call. mPollTask is also posted to this handler but runs as a Runnable and never
            // reaches handleMessage.
            if (msg.what == have_new_msg_update_list) {
                Map<String, Object> dataTemp = (Map<String, Object>) msg.obj;
                dataList.add(dataTemp);
                adapter_one.updateListView(dataList);
                setReceiveMessageRead();
            }
        }
    };
    /**
     * handler from upload
     */
    private Handler handlerForUpload = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only UPLOAD_FILE_DONE is acted on; arg1 holds the response code passed to
            // onUploadDone and obj the response body.
            switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    String result = "响应码：" + msg.arg1 + "\n" + "响应信息：" + msg.obj
                            + "\n" + "耗时：" + UploadUtil.getRequestTime() + "秒";
                    // A code of 1 counts as success. The body must be JSON shaped like
                    // {"data":{"path":"..."}}, and the branch matching AmrImgTag turns that path
                    // into a message. Parse failures are only printed, so nothing is sent and the
                    // list stays unchanged.
                    if (msg.arg1 == 1) {        //success
                        if (AmrImgTag == 1) {   //amr
                            try {
                                //parse json, get amrPath
                                JSONObject obj = new JSONObject(msg.obj.toString());
                                JSONObject objData = obj.getJSONObject("data");
                                String amrPath = objData.getString("path");
                                //send amr msg
                                sendAmr(amrPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (AmrImgTag == 2) {   //img
                            try {
                                //parse json, get imgPath
                                JSONObject obj = new JSONObject(msg.obj.toString());
                                JSONObject objData = obj.getJSONObject("data");
                                String imgPath = objData.getString("path");
                                //send img msg
                                sendImg(imgPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The uploaded snapshot path becomes the position message; the place
                        // details come from jsonObjectPosition, stored when the location picker
                        // returned.
                        if (AmrImgTag == 3) {   //position
                            try {
                                //parse json, get imgPath
                                JSONObject obj = new JSONObject(msg.obj.toString());
                                JSONObject objData = obj.getJSONObject("data");
                                String imgPath = objData.getString("path");
                                //send position msg
                                sendPosition(imgPath);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //current user is self
        userCode = getUserCode();
        headImg = getUserHeadImg();
        userCodeReceive = getIntent().getStringExtra("userCodeClient");
        back_to_home = getIntent().getStringExtra("back_to_home");
        // The extra must be present, since equals is called on it directly. "true" asks the screen
        // manager to drop every activity except ChatActivity; any other value keeps the back
        // stack.
        chat_will_popall_other_tag = getIntent().getStringExtra("chat_will_popall_other_tag");
        if (chat_will_popall_other_tag.equals("true")) {
            xj_AM.getScreenManager().popAllActivityExceptOne(ChatActivity.class);
        }
        // Views are bound first, then listeners that use them, then data; the first data response
        // is what starts the socket.
        initView();
        initEvent();
        initData();
    }

    void initView() {
        ((ImageButton) findViewById(R.id.ib_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish runs first. When the screen was opened with back_to_home "true", the main
                // tab screen is started as well; null or any other value only closes this screen.
                finish();
                if (back_to_home != null) {
                    if (back_to_home.equals("true")) {
                        Intent intent = new Intent(mContext, BaseTabActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        ((ImageButton) findViewById(R.id.ib_set)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChatSetupActivity.class);
                intent.putExtra("userCodeReceive", userCodeReceive);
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
        //listview
        adapter_one = new Adapter_One(mContext, dataList);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        listView = mPullRefreshListView.getRefreshableView();
        listView.setAdapter(adapter_one);

        //record
        mRecordUtil = new RecordUtil(mContext);

        // Binds the emoji and function panel views and fills the emoji pages. It must run before
        // any panel button is used, because showMore, showEmoji and the soft-keyboard callback all
        // use the views it binds.
        initMessageInputToolBox();
    }

    /**
     * 处理事件
     */
    void initEvent() {
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time. When older pages remain
                // it requests page pageIndex; otherwise it only closes the indicator after 1 s.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (haveornot == 1) {
                    loadData();
                } else {
                    endRefresh();
                }
            }
        });
        // Only pulling down from the top is enabled, which is where older messages are prepended.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.label_pull));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getResources().getString(R.string.label_refreshing));// 刷新时
        startLabels.setReleaseLabel(getResources().getString(R.string.label_release));// 下来达到一定距离时，显示的提示

        btn_text_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between text mode (VoiceTextTag 0: edit box and keyboard) and voice
                // mode (1: hold-to-talk button, keyboard hidden). Both directions close the
                // function grid and the emoji panel.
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
        et_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the box marks the next layout change, usually the keyboard opening, to
                // scroll the list to the end.
                tag_change_window_size = 1;
            }
        });

        et_msg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus closes both panels, so the keyboard does not share the screen with
                // them, and marks a scroll to the end.
                if (v.hasFocus()) {
                    tag_change_window_size = 1;
                    MoreTag = 0;
                    hideMore();
                    BiaoqingTag = 0;
                    hideEmoji();
                }
            }
        });

        et_msg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action is handled. Empty or whitespace-only text is dropped
                // but the action is still consumed; real text clears the box, asks the home screen
                // to refresh through the "update_home" broadcast, and then sends.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String msg = et_msg.getText().toString().trim();
                    if (!msg.equals("")) {
                        et_msg.setText("");
                        //refresh home list
                        Intent intentBroadCast = new Intent("update_home");
                        sendBroadcast(intentBroadCast);
                        //send msg
                        sendText(msg);
                    }
                    return true;
                }
                return false;
            }
        });

        btn_sound.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Hold-to-talk: a press starts recording and, if RecordUtil reports it is
                // recording, shows the overlay and starts the 100 ms volume poll. Lifting or a
                // cancelled gesture both end it through myRecording, which ignores a second call.
                // Returning true keeps the whole gesture on this button.
                switch (arg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tag_is_recording = 1;
                        currentTime = System.currentTimeMillis();
                        mRecordUtil.startRecord();

                        if (mRecordUtil.isRecording()) {
                            ll_record.setVisibility(View.VISIBLE);
                            handlerForThis.post(mPollTask);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        myRecording(currentTime);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        myRecording(currentTime);
                        break;
                }
                return true;
            }
        });

        btn_biaoqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap opens the emoji panel and forces text mode, because emoji are
                // appended to et_msg; the second tap closes it. Both hide the keyboard and mark a
                // scroll to the end.
                if (BiaoqingTag == 0) {
                    BiaoqingTag = 1;
                    //biaoqing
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
                    //biaoqing
                    hideEmoji();
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    tag_change_window_size = 1;
                }
            }
        });

        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for the function grid; text mode is forced so the input row shows
                // the edit box whether the grid is open or closed.
                if (MoreTag == 0) {
                    MoreTag = 1;
                    //more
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
                    //more
                    hideMore();
                    et_msg.clearFocus();
                    hideSoftInput(et_msg.getWindowToken());
                    tag_change_window_size = 1;
                }
            }
        });

        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            /**
             * 当键盘弹出隐藏的时候会 调用此方法。
             */
            @Override
            public void onGlobalLayout() {
                // Layout passes happen often; the flag limits the scroll to one per marked action.
                // The 300 ms delay lets the keyboard or panel finish resizing before the list
                // jumps.
                if (tag_change_window_size == 1) {
                    tag_change_window_size = 0;
                    // 当布局的步骤重绘时
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(listView.getBottom());
                        }
                    }, 300);
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the pull-to-refresh list's own scrolling untouched; this
                // listener only watches. A move whose y differs from the press stops image loads
                // from jumping the list to the end.
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x_temp01 = x;
                        y_temp01 = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x_temp02 = x;
                        y_temp02 = y;
                        if (y_temp01 != y_temp02) {
                            ImgLoadedToBottom = 0;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        x_temp02 = x;
                        y_temp02 = y;

                        if (x_temp01 != 0 && y_temp01 != 0) {
                            float x_result;
                            if (x_temp01 < x_temp02) {
                                x_result = -1;
                            } else if (x_temp01 == x_temp02) {
                                x_result = 0;
                            } else {
                                x_result = 1;
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    void initData() {
        //db
        add_chat_current_id_type(userCodeReceive, "1");
        fileName = "";
        // Resets this user's stored stage to new_chat with no file before any socket exists, so
        // the writer's first handshake starts a new exchange.
        transferStage = "new_chat";
        update_chat(transferStage, "");
        //list
        pageIndex = 1;
        pageSize = 20;
        haveornot = 1;
        loadDataInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks in the row that this screen is in front; onPause clears the mark, so it is "1"
        // only between resume and pause.
        add_chatpageistop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clear_chatpageistop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops, the thread flags clear and the socket is closed here. The workers end on
        // their next loop pass.
        mRecordUtil.stopPlay();
        stop_socketThread();
        closeSocket();
        clear_chat_current_id_type();
    }

    // 获取LoadData
    private void loadDataInit() {
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("mineUserCode", userCode);
            objHttp.put("friendUserCode", userCodeReceive);
            objHttp.put("pageIndex", pageIndex);
            objHttp.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/PageForChat");
        com_post_data_json_hidden(httpUrl, objHttp, 2);
    }

    // 获取LoadData
    private void loadData() {
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("mineUserCode", userCode);
            objHttp.put("friendUserCode", userCodeReceive);
            objHttp.put("pageIndex", pageIndex);
            objHttp.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/PageForChat");
        com_post_data_json_hidden(httpUrl, objHttp, 3);
    }

    /**
     * @param object response json
     * @param type 2: first page of messages, 3: older page loaded by pull to refresh
     */
    @Override
    protected void receive_data_json(Object object, int type) {
        int i = 0;
        // Only types 2 and 3 are handled; replies from Message/Add (type 1) and the read mark
        // (type 4) fall through both branches and are ignored.
        if (type == 2) {
            try {
                JSONObject resobj = (JSONObject) object;
                JSONObject objMy = resobj.getJSONObject("userMine");
                JSONObject objReceive = resobj.getJSONObject("userFriend");
                // remark is read with get, so a JSON null comes back as JSONObject.NULL, which
                // equals null; then the title shows the peer's name. A remark object puts its name
                // in the title instead.
                Object objRemark = resobj.get("remark");
                JSONArray arrayMsg = resobj.getJSONArray("listMessageDTO");
                if (!objRemark.equals(null)) {
                    JSONObject objTitle = resobj.getJSONObject("remark");
                    tv_title.setText(objTitle.getString("name"));
                } else {
                    nameReceive = objReceive.get("name").toString();
                    tv_title.setText(nameReceive);
                }
                //list
                List<Map<String, Object>> retmp = MyCommon.getlistForJson(arrayMsg.toString());
                // With pageSize 20, a full page advances pageIndex to the next page; a page of,
                // say, 7 rows sets haveornot 0, so later pulls only close the indicator. A history
                // of exactly 20 keeps haveornot 1, and the next pull returns an empty page that
                // sets it to 0.
                if (retmp.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // The first page replaces whatever dataList holds; voice entries get amrLoaded
                // "0", like voice messages sent locally.
                if (dataList.size() > 0) {
                    dataList.clear();
                }
                for (int j = 0; j < retmp.size(); j++) {
                    String msgType = retmp.get(j).get("messageType").toString();
                    if (msgType.equals("amr")) {
                        retmp.get(j).put("amrLoaded", "0");
                    }
                    dataList.add(retmp.get(j));
                }
                // Redraws and scrolls to the newest message; the socket watchdog is started only
                // after this first page, and a watchdog still alive is reused.
                adapter_one.updateListView(dataList);
                //socket
                start_socketThread();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type == 3) {
            try {
                JSONObject resobj = (JSONObject) object;
                JSONArray arrayMsg = resobj.getJSONArray("listMessageDTO");
                List<Map<String, Object>> retmp = MyCommon.getlistForJson(arrayMsg.toString());
                // len is the number of older rows. It is used below as the row to select, so the
                // view stays at the message that was on top before the pull.
                int len = retmp.size();
                if (retmp.size() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }
                // The older page comes first, then the current messages, copied back into dataList
                // itself so the adapter keeps the same list object. Example: 20 older rows and 35
                // shown rows give 55 rows, with the selection at index 20, the first of the
                // previous messages.
                List<Map<String, Object>> dataList_pull_db = new ArrayList<>();
                for (int j = 0; j < retmp.size(); j++) {
                    String msgType = retmp.get(j).get("messageType").toString();
                    if (msgType.equals("amr")) {
                        retmp.get(j).put("amrLoaded", "0");
                    }
                    dataList_pull_db.add(retmp.get(j));
                }
                for (int j = 0; j < dataList.size(); j++) {
                    dataList_pull_db.add(dataList.get(j));
                }
                dataList.clear();
                while (i < dataList_pull_db.size()) {
                    dataList.add(dataList_pull_db.get(i));
                    i++;
                }
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListViewToItem(dataList, len);
            } catch (Exception e) {
                e.printStackTrace();
                // On any parse failure the indicator is still closed, so the pull can be retried.
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /**
     * $this_chat_activity: -----------------------------------------------------------
     * <p>
     * Reconnects the chat socket whenever no reply came for 30 seconds
     */
    public void start_socketThread() {
        // Setting the flag before the alive check means a call made soon after stop_socketThread
        // revives a watchdog that has not yet left its loop; only when no watchdog is alive is a
        // new thread started.
        mWorking_socketThread = true;
        if (mThread_socketThread == null || !mThread_socketThread.isAlive()) {
            mThread_socketThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mWorking_socketThread) {
                        try {
                            // Checked once a second. With the last reply at 10000 ms, the first
                            // check at or after 40000 ms reconnects, so a silent link is replaced
                            // within 30 to 31 seconds.
                            long del_time = System.currentTimeMillis() - receiveTime;
                            if (del_time >= 30 * 1000) {
                                try {
                                    // interrupt wakes a worker out of Thread.sleep. Both
                                    // references are dropped first, so a worker that is no
                                    // longer current leaves its loop without clearing the run
                                    // flags, and fresh threads are created below.
                                    if (sendTh != null) {
                                        Thread oldSend = sendTh;
                                        sendTh = null;
                                        oldSend.interrupt();
                                    }
                                    if (receiveTh != null) {
                                        Thread oldReceive = receiveTh;
                                        receiveTh = null;
                                        oldReceive.interrupt();
                                    }
                                } catch (Exception e) {
                                    Log.e("socketThread_Do except", e.getMessage());
                                }
                                // After the references are dropped above, both are null, so a
                                // timeout leads here.
                                if (sendTh == null || receiveTh == null) {
                                    Log.e("InitSocketThread init", "will connect");
                                    //time out, create the socket
                                    try {
                                        // The order matters: the run flags and sendMsgTag 0 are
                                        // set before the workers start, so the writer's first pass
                                        // sends the handshake; receiveTime is refreshed so the
                                        // next timeout counts from now; and the old socket is
                                        // closed before the static field is replaced. A failed
                                        // connect is only logged, and because receiveTime was
                                        // already refreshed, the next attempt comes 30 s later.
                                        receive_run_bool = true;
                                        send_run_bool = true;
                                        sendMsgTag = 0;
                                        receiveTime = System.currentTimeMillis();
                                        transferStage = "new_chat";
                                        fileName = "";
                                        closeSocket();
                                        socket = new Socket(MyCommon.getChatHost, MyCommon.getChatPort);
                                        receiveTh = new ReceiveReader();
                                        sendTh = new SendWriter();
                                        receiveTh.start();
                                        sendTh.start();
                                        Log.e("connect_server", "success");
                                    } catch (SocketException e) {
                                        Log.e("cont_sver except: ", e.getMessage());
                                    } catch (IOException e) {
                                        Log.e("coct_seer except2: ", e.getMessage());
                                    } catch (Exception e) {
                                        Log.e("conct_sver except3: ", e.getMessage());
                                    }
                                }
                            }
                            Log.e("mWorking_socketThread", "-------------");
                            // SystemClock.sleep ignores interrupts, so the watchdog keeps its
                            // one-second rhythm; the loop ends within about a second after
                            // mWorking_socketThread turns false.
                            SystemClock.sleep(1 * 1000);//1 seconds
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mThread_socketThread.start();
        }
    }

    /**
     * stop all the thread
     */
    public void stop_socketThread() {
        // Clears the watchdog flag and both worker flags. No thread is joined, so each leaves on
        // its next loop check.
        if (mWorking_socketThread) {
            mWorking_socketThread = false;
        }
        stop_SendReceiveThread();
    }

    /**
     * Lets the send and receive threads leave their loops.
     */
    public void stop_SendReceiveThread() {
        send_run_bool = false;
        receive_run_bool = false;
    }

    /**
     * Closing the shared socket makes a worker blocked on its streams fail with an exception. A
     * failed close is only printed, and the field keeps the old socket until the watchdog replaces
     * it.
     */
    private static void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void endRefresh() {
        // The indicator is closed 1 s later through a Handler of the calling thread, not inside
        // onRefresh itself.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullRefreshListView.onRefreshComplete();
            }
        }, 1000);
    }

    private void sendText(String msg) {
        // Every send follows one pattern: build the DTO the adapter reads, append a local map so
        // the message shows at once, then post Message/Add with response type 1, which
        // receive_data_json ignores. The local entry stays in the list whatever the post returns.
        JSONObject messageTextDTO = new JSONObject();
        try {
            messageTextDTO.put("text", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //ui
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", msg);
        map.put("messageTextDTO", messageTextDTO);
        map.put("messageType", "text");
        map.put("createTime", createTime);
        // createTimeVisible 0 keeps the time row hidden for messages added locally; only rows
        // carrying 1 show it.
        map.put("createTimeVisible", 0);
        dataList.add(map);
        adapter_one.updateListView(dataList);
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("userCodeSend", userCode);
            objHttp.put("userCodeReceive", userCodeReceive);
            objHttp.put("message", msg);
            objHttp.put("messageType", "text");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/Add");
        com_post_data_json_hidden(httpUrl, objHttp, 1);
    }

    private void sendImg(String msg) {
        // msg is the server path returned by the upload. Resetting ImgLoadedToBottom lets the new
        // picture's load callback scroll to the end even after the user has dragged the list.
        ImgLoadedToBottom = 1;
        JSONObject messageImgDTO = new JSONObject();
        try {
            messageImgDTO.put("imgPath", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //ui
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", msg);
        map.put("messageImgDTO", messageImgDTO);
        map.put("messageType", "img");
        map.put("createTime", createTime);
        map.put("createTimeVisible", 0);
        dataList.add(map);
        adapter_one.updateListView(dataList);
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("userCodeSend", userCode);
            objHttp.put("userCodeReceive", userCodeReceive);
            objHttp.put("message", msg);
            objHttp.put("messageType", "img");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/Add");
        com_post_data_json_hidden(httpUrl, objHttp, 1);
    }

    /**
     * The voice path comes from the amr upload; amrLoaded "0" matches what receive_data_json sets
     * on loaded voice entries.
     */
    private void sendAmr(String msg) {
        JSONObject messageAmrDTO = new JSONObject();
        try {
            messageAmrDTO.put("amrPath", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //ui
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", msg);
        map.put("messageAmrDTO", messageAmrDTO);
        map.put("messageType", "amr");
        map.put("createTime", createTime);
        map.put("createTimeVisible", 0);
        map.put("amrLoaded", "0");
        dataList.add(map);
        adapter_one.updateListView(dataList);
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("userCodeSend", userCode);
            objHttp.put("userCodeReceive", userCodeReceive);
            objHttp.put("message", msg);
            objHttp.put("messageType", "amr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/Add");
        com_post_data_json_hidden(httpUrl, objHttp, 1);
    }

    /**
     * Shares a contact card. The local map carries the full card for the adapter, while the server
     * receives only the card's user code as message.
     */
    private void sendUser(String userCode01, String userName, String userHeadImg, String userId) {
        JSONObject messageUserDTO = new JSONObject();
        try {
            messageUserDTO.put("userCode", userCode01);
            messageUserDTO.put("userName", userName);
            messageUserDTO.put("userHeadImg", userHeadImg);
            messageUserDTO.put("userId", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //ui
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", userCode01);
        map.put("messageUserDTO", messageUserDTO);
        map.put("messageType", "user");
        map.put("createTime", createTime);
        map.put("createTimeVisible", 0);
        dataList.add(map);
        adapter_one.updateListView(dataList);
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("userCodeSend", userCode);
            objHttp.put("userCodeReceive", userCodeReceive);
            objHttp.put("message", userCode01);
            objHttp.put("messageType", "user");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/Add");
        com_post_data_json_hidden(httpUrl, objHttp, 1);
    }

    /**
     * snapshot is the uploaded map image path. Locally the message text is empty and the details
     * sit in the DTO; the server receives the DTO's JSON string as message. A field missing from
     * jsonObjectPosition throws inside the first try and leaves the DTO partly filled.
     */
    private void sendPosition(String snapshot) {
        ImgLoadedToBottom = 1;
        JSONObject messagePositionDTO = new JSONObject();
        try {
            messagePositionDTO.put("title", jsonObjectPosition.getString("title"));
            messagePositionDTO.put("address", jsonObjectPosition.getString("address"));
            messagePositionDTO.put("lon", jsonObjectPosition.getString("lon"));
            messagePositionDTO.put("lat", jsonObjectPosition.getString("lat"));
            messagePositionDTO.put("snapshot", snapshot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //ui
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", "");
        map.put("messagePositionDTO", messagePositionDTO);
        map.put("messageType", "position");
        map.put("createTime", createTime);
        map.put("createTimeVisible", 0);
        dataList.add(map);
        adapter_one.updateListView(dataList);
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("userCodeSend", userCode);
            objHttp.put("userCodeReceive", userCodeReceive);
            objHttp.put("message", messagePositionDTO.toString());
            objHttp.put("messageType", "position");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String httpUrl = MyCommon.getHttpUrl("Message/Add");
        com_post_data_json_hidden(httpUrl, objHttp, 1);
    }

    private void setReceiveMessageRead() {
        //http
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject objHttp = new JSONObject();
        try {
            objHttp.put("timeStr", timeStr);
            objHttp.put("sign", sign);
            objHttp.put("userCodeSend", userCodeReceive);
            objHttp.put("userCodeReceive", userCode);
            String httpUrl = MyCommon.getHttpUrl("Message/UpdateListMessageReceiveRead");
            com_post_data_json_hidden(httpUrl, objHttp, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * **********************************************************************************
     * Ext: do_db
     */
    public boolean hadThisUserCodeSend() {
        //db, the 'Chat' column holds a JSON array like [{"userCodeSend":"","transferStage":"","fileName":""}]
        String ChatLog = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        // An empty column is read as an empty array, which returns false. The scan has no break,
        // so the result is true when any entry's userCodeSend equals the own user code; entries
        // are keyed by the local user, not by the peer.
        if (ChatLog.equals("")) {
            ChatLog = "[]";
        }
        List<Map<String, Object>> ChatLogList = MyCommon.getlistForJson(ChatLog);
        boolean bool = false;
        for (int i = 0; i < ChatLogList.size(); i++) {
            String userCode = ChatLogList.get(i).get("userCodeSend").toString();
            if (userCode.equals(this.userCode)) {
                bool = true;
            }
        }
        return  bool;
    }

    public void update_chat(String transferStage, String fileName) {
        //db, the 'Chat' column holds a JSON array like [{"userCodeSend":"","transferStage":"","fileName":""}]
        String ChatLog = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        // The column is read once above and again inside hadThisUserCodeSend. With an entry for
        // this user, the first match gets the new stage and file name; without one, a new entry is
        // appended. Either way the whole array is written back. Failures are only logged, and the
        // final log line prints success regardless.
        if(hadThisUserCodeSend()) {
            //have userCode
            try {
                JSONArray jsonArray = new JSONArray(ChatLog);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectChild = (JSONObject) jsonArray.get(i);
                    String userCode = jsonObjectChild.get("userCodeSend").toString();
                    if (userCode.equals(this.userCode)) {
                        jsonObjectChild.put("transferStage", transferStage);
                        jsonObjectChild.put("fileName", fileName);
                        break;
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put("Chat", jsonArray.toString());
                // Every database write in this class targets the same row: the table URI with
                // MyCommon.db_tag appended as its id.
                Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
                Uri uri02 = ContentUris.withAppendedId(uri, MyCommon.db_tag);
                getContentResolver().update(uri02, cv, null, null);
            } catch (Exception e) {
                Log.e("update_chat", e.getMessage());
            }
        } else {
            //have not userCode
            if (ChatLog.equals("")) {
                ChatLog = "[]";
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userCodeSend", this.userCode);
                jsonObject.put("transferStage", transferStage);
                jsonObject.put("fileName", fileName);
                JSONArray jsonArray = new JSONArray(ChatLog);
                jsonArray.put(jsonObject);
                ContentValues cv = new ContentValues();
                cv.put("Chat", jsonArray.toString());
                Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
                Uri uri02 = ContentUris.withAppendedId(uri, MyCommon.db_tag);
                getContentResolver().update(uri02, cv, null, null);
            } catch (Exception e) {
                Log.e("update_chat", e.getMessage());
            }
        }
        Log.e("update_chat", "success");
    }

    public String getTransferStage() {
        // Defaults to new_chat when the column is empty or has no entry for this user; the writer
        // calls it before each handshake.
        String transferStage = "new_chat";
        //db, the 'Chat' column holds a JSON array like [{"userCodeSend":"","transferStage":"","fileName":""}]
        String ChatLog = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        if (ChatLog.equals("")) {
            ChatLog = "[]";
        }
        List<Map<String, Object>> ChatLogList = MyCommon.getlistForJson(ChatLog);
        for (int i=0; i<ChatLogList.size(); i++) {
            String userCode = ChatLogList.get(i).get("userCodeSend").toString();
            if (userCode.equals(this.userCode)) {
                transferStage = ChatLogList.get(i).get("transferStage").toString();
                break;
            }
        }
        return transferStage;
    }

    public String getFileName() {
        // Defaults to an empty name under the same conditions as getTransferStage; the writer
        // reads it together with the stage.
        String fileName = "";
        //db, the 'Chat' column holds a JSON array like [{"userCodeSend":"","transferStage":"","fileName":""}]
        String ChatLog = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"Chat"}, "Chat");
        if (ChatLog.equals("")) {
            ChatLog = "[]";
        }
        List<Map<String, Object>> ChatLogList = MyCommon.getlistForJson(ChatLog);
        for (int i=0; i<ChatLogList.size(); i++) {
            String userCode = ChatLogList.get(i).get("userCodeSend").toString();
            if (userCode.equals(this.userCode)) {
                fileName = ChatLogList.get(i).get("fileName").toString();
                break;
            }
        }
        return fileName;
    }

    public void add_chat_current_id_type(String ChatCurrentUserCode, String ChatType) {
        // Stores the open peer's code and the chat type in the row; clear_chat_current_id_type
        // writes empty strings to the same two columns from onDestroy.
        ContentValues cv = new ContentValues();
        cv.put("ChatCurrentUserCode", ChatCurrentUserCode);
        cv.put("ChatType", ChatType);
        Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
        Uri uri02 = ContentUris.withAppendedId(uri, MyCommon.db_tag);
        getContentResolver().update(uri02, cv, null, null);
    }

    public void clear_chat_current_id_type() {
        ContentValues cv = new ContentValues();
        cv.put("ChatCurrentUserCode", "");
        cv.put("ChatType", "");
        Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
        Uri uri02 = ContentUris.withAppendedId(uri, MyCommon.db_tag);
        getContentResolver().update(uri02, cv, null, null);
    }

    /**
     * ChatPageIsTop holds "1" from onResume to onPause and an empty string otherwise.
     */
    public void add_chatpageistop() {
        ContentValues cv = new ContentValues();
        cv.put("ChatPageIsTop", "1");
        Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
        Uri uri02 = ContentUris.withAppendedId(uri, MyCommon.db_tag);
        getContentResolver().update(uri02, cv, null, null);
    }

    public void clear_chatpageistop() {
        ContentValues cv = new ContentValues();
        cv.put("ChatPageIsTop", "");
        Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
        Uri uri02 = ContentUris.withAppendedId(uri, MyCommon.db_tag);
        getContentResolver().update(uri02, cv, null, null);
    }

    /**
     * ************************************************************************************
     * Ext: send, receive function
     */
    class SendWriter extends Thread {
        public SendWriter() {
        }

        @Override
        public void run() {
            Looper.prepare();
            // The loop ends when its run flag clears or the watchdog installs a different writer.
            // Between checks it sleeps 300 ms; an interrupt from the watchdog cuts that sleep
            // short, and the catch then sees the thread is no longer current.
            while (send_run_bool && sendTh == this) {
                try {
                    // Writes only on its turn. Stage and file name are reread from the database
                    // each time, so a reply_first stage stored by the reader goes out in the next
                    // handshake. Example handshake:
                    // {"userCode":"u1","userCodeReceive":"u2","transferStage":"new_chat","fileName":"","notifyType":"chatMessage"}.
                    if (sendMsgTag == 0) {
                        //init
                        transferStage = getTransferStage();
                        fileName = getFileName();
                        //JSONObject
                        String sendData = "{" +
                                "\"" + "userCode"+ "\":" + "\"" + userCode + "\"," +
                                "\"" + "userCodeReceive" + "\":" + "\"" + userCodeReceive + "\"," +
                                "\"" + "transferStage" + "\":" + "\"" + transferStage + "\"," +
                                "\"" + "fileName" + "\":" + "\"" + fileName + "\"," +
                                "\"" + "notifyType" + "\":" + "\"" + notifyType + "\"" +
                                "}";
                        Log.e("chat send msg", sendData);
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(sendData.getBytes());
                        outputStream.flush();
                        // The turn passes to the reader only after a full write and flush; a
                        // failed write leaves sendMsgTag at 0.
                        sendMsgTag = 1;
                    }
                    Log.e("send_run_bool", "-------------");
                    Thread.sleep(300);//0.3 seconds
                } catch (Exception e) {
                    // A write failure of the current writer clears both run flags, which ends the
                    // reader as well. A
                    // new connection is made by the watchdog once 30 s have passed since the last
                    // reply.
                    Log.e("SendWriter except", e.getMessage() + "-----");
                    if (sendTh == this) {
                        stop_SendReceiveThread();
                    }
                }
            }
        }
    }

    class ReceiveReader extends Thread {
        public ReceiveReader() {
        }

        @Override
        public void run() {
            Looper.prepare();
            // Mirror of the writer: it reads only when sendMsgTag is 1 and exits when its flag
            // clears or the watchdog replaces it.
            while (receive_run_bool && receiveTh == this) {
                try {
                    if (sendMsgTag == 1) {
                        InputStream inputStream = socket.getInputStream();
                        byte[] buff = new byte[4096];
                        // Reads are joined until they form one whole reply, however long. At end
                        // of stream the catch below ends both loops.
                        String receiveData = MyCommon.readJsonReply(inputStream, buff);
                        Log.e("chat receive msg", receiveData);
                        //JSONObject
                        Map<String,Object> msgMap = MyCommon.getMapForJson(receiveData);
                        // Replies carry tag "ok" or "bad"; any other tag skips both branches but
                        // still hands the turn back below. A missing key throws, and the catch
                        // ends both loops if this reader is current.
                        String tag = msgMap.get("tag").toString();
                        if (tag.equals("ok")) {
                            //get transferStageServer
                            String transferStageServer = msgMap.get("transferStageServer").toString();
                            // first_msg carries a chat message. Its fields are copied into a map
                            // shaped like the local ones, with the DTO picked by messageType, and
                            // posted to handlerForThis, because the list and its views must be
                            // changed on the main thread.
                            if (transferStageServer.equals("first_msg")) {
                                String uc = "", un = "", si = "",
                                        ucr = "",
                                        mt = "", m = "", cl = "";

                                uc = msgMap.get("userCodeSend").toString();
                                si = msgMap.get("userSendHeadImg").toString();
                                un = msgMap.get("userSendName").toString();
                                ucr = msgMap.get("userCodeReceive").toString();
                                m = msgMap.get("message").toString();
                                mt = msgMap.get("messageType").toString();
                                cl = msgMap.get("createTime").toString();
                                String fn = msgMap.get("fileName").toString();
                                String nt = msgMap.get("notifyType").toString();
                                //msg map
                                Map<String,Object> map = new HashMap<>();
                                map.put("userCodeSend", uc);
                                map.put("userSendHeadImg", si);
                                map.put("userSendName", un);
                                map.put("userCodeReceive", ucr);
                                map.put("messageType", mt);
                                map.put("message", m);
                                if (mt.equals("text")) {
                                    JSONObject jsonObject = (JSONObject) msgMap.get("messageTextDTO");
                                    map.put("messageTextDTO", jsonObject);
                                }
                                if (mt.equals("img")) {
                                    JSONObject jsonObject = (JSONObject) msgMap.get("messageImgDTO");
                                    map.put("messageImgDTO", jsonObject);
                                }
                                if (mt.equals("amr")) {
                                    JSONObject jsonObject = (JSONObject) msgMap.get("messageAmrDTO");
                                    map.put("messageAmrDTO", jsonObject);
                                }
                                if (mt.equals("user")) {
                                    JSONObject jsonObject = (JSONObject) msgMap.get("messageUserDTO");
                                    map.put("messageUserDTO", jsonObject);
                                }
                                if (mt.equals("position")) {
                                    JSONObject jsonObject = (JSONObject) msgMap.get("messagePositionDTO");
                                    map.put("messagePositionDTO", jsonObject);
                                }
                                map.put("createTime", cl);
                                map.put("createTimeVisible", 0);
                                //ui update
                                Message msgHello = new Message();
                                msgHello.what = have_new_msg_update_list;
                                msgHello.obj = map;
                                handlerForThis.sendMessage(msgHello);
                                //audio
                                String messageType = msgMap.get("messageType").toString();
                                if (messageType.equals("audio")) {
                                    Intent intentStartAudio = new Intent("startAudio");
                                    intentStartAudio.putExtra("userCodeSend", ucr);
                                    intentStartAudio.putExtra("userCodeReceive", uc);
                                    intentStartAudio.putExtra("callerId", m);
                                    sendBroadcast(intentStartAudio);
                                }
                                if (messageType.equals("video")) {
                                    Intent intentStartAudio = new Intent("startVideo");
                                    intentStartAudio.putExtra("userCodeSend", ucr);
                                    intentStartAudio.putExtra("userCodeReceive", uc);
                                    intentStartAudio.putExtra("callerId", m);
                                    sendBroadcast(intentStartAudio);
                                }
                                //db
                                transferStage = "reply_first";
                                fileName = fn;
                                notifyType = nt;
                                update_chat(transferStage, fileName);
                            }
                            // second_msg resets the stage to new_chat with no file and the default
                            // notify type; a "bad" tag below does the same.
                            if (transferStageServer.equals("second_msg")) {
                                //db
                                transferStage = "new_chat";
                                fileName = "";
                                notifyType = "chatMessage";
                                update_chat(transferStage, fileName);
                            }
                        }
                        if (tag.equals("bad")) {
                            //db
                            transferStage = "new_chat";
                            fileName = "";
                            notifyType = "chatMessage";
                            update_chat(transferStage, fileName);
                        }
                        // Hands the turn back to the writer and refreshes receiveTime, which keeps
                        // the watchdog from reconnecting while replies keep arriving within 30 s.
                        sendMsgTag = 0;
                        receiveTime = System.currentTimeMillis();
                    }
                    Log.e("receive_run_bool", "-------------");
                    Thread.sleep(300);//0.3 seconds
                } catch (Exception e) {
                    Log.e("ReceiveReader except", e.getMessage() + "-----");
                    //if fail we will stop all threads
                    if (receiveTh == this) {
                        stop_SendReceiveThread();
                    }
                }
            }
        }
    }
    /**
     * ===========================================================================================
     */

    public class Adapter_One extends BaseAdapter {
        /**
         * mData starts as the same list object as dataList and is replaced only through the update
         * methods.
         */
        private List<Map<String, Object>> mData;
        private LayoutInflater mInflater;
        /**
         * Two view types, so recycled rows are reused only for the same side; this is what makes
         * the getTag casts below match the holder type.
         */
        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        public Adapter_One(Context context, List<Map<String, Object>> filedata) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = filedata;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows sent by the peer use the left layout, TYPE_1; every other sender, normally the
            // local user, uses the right layout, TYPE_2. A row without userCodeSend throws here.
            String usercode = mData.get(position).get("userCodeSend").toString();
            if (usercode.equals(userCodeReceive)) {
                return TYPE_1;
            } else {
                return TYPE_2;
            }
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            int type = this.getItemViewType(position);
            ViewHolder_left viewHolder_left = null;
            ViewHolder_right viewHolder_right = null;
            // A new row inflates its side's layout and caches the child views in a holder stored
            // as the tag; a recycled row takes the holder back from the tag.
            if (convertView == null) {
                if (type == TYPE_1) {
                    convertView = mInflater.inflate(R.layout.activity_chat_lv_item_left, null);
                    viewHolder_left = new ViewHolder_left();
                    //time
                    viewHolder_left.rl_time = (RelativeLayout) convertView.findViewById(R.id.rl_time);
                    viewHolder_left.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    //msg
                    viewHolder_left.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                    viewHolder_left.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder_left.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
                    //user
                    viewHolder_left.ll_user = (LinearLayout) convertView.findViewById(R.id.ll_user);
                    viewHolder_left.iv_userHeadImg = (ImageView) convertView.findViewById(R.id.iv_userHeadImg);
                    viewHolder_left.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
                    //position
                    viewHolder_left.ll_position = (LinearLayout) convertView.findViewById(R.id.ll_position);
                    viewHolder_left.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                    viewHolder_left.iv_position = (ImageView) convertView.findViewById(R.id.iv_position);

                    convertView.setTag(viewHolder_left);
                } else if (type == TYPE_2) {
                    convertView = mInflater.inflate(R.layout.activity_chat_lv_item_right, null);
                    viewHolder_right = new ViewHolder_right();
                    //time
                    viewHolder_right.rl_time = (RelativeLayout) convertView.findViewById(R.id.rl_time);
                    viewHolder_right.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    //msg
                    viewHolder_right.iv_headimg = (ImageView) convertView.findViewById(R.id.iv_headimg);
                    viewHolder_right.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
                    viewHolder_right.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
                    //user
                    viewHolder_right.ll_user = (LinearLayout) convertView.findViewById(R.id.ll_user);
                    viewHolder_right.iv_userHeadImg = (ImageView) convertView.findViewById(R.id.iv_userHeadImg);
                    viewHolder_right.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
                    viewHolder_right.tv_userId = (TextView) convertView.findViewById(R.id.tv_userId);
                    //position
                    viewHolder_right.ll_position = (LinearLayout) convertView.findViewById(R.id.ll_position);
                    viewHolder_right.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                    viewHolder_right.iv_position = (ImageView) convertView.findViewById(R.id.iv_position);

                    convertView.setTag(viewHolder_right);
                }
            } else {
                if (type == TYPE_1) {
                    viewHolder_left = (ViewHolder_left) convertView.getTag();
                } else if (type == TYPE_2) {
                    viewHolder_right = (ViewHolder_right) convertView.getTag();
                }
            }
            //begin change
            String messageType = mData.get(position).get("messageType").toString();
            if (type == TYPE_1) {
                try {
                    String userCodeSend = mData.get(position).get("userCodeSend").toString();
                    // Peer rows take the avatar path from the message's userSendHeadImg. A missing
                    // field throws, and the catch below leaves the row as it was before this call.
                    String userSendHeadImg = mData.get(position).get("userSendHeadImg").toString();

                    // All content parts are hidden and the text click listener cleared first,
                    // because a recycled row may still show parts or a voice click handler from
                    // its previous message; then only the part for messageType is shown.
                    viewHolder_left.rl_time.setVisibility(View.GONE);
                    viewHolder_left.tv_msg.setVisibility(View.GONE);
                    viewHolder_left.iv_img.setVisibility(View.GONE);
                    viewHolder_left.ll_user.setVisibility(View.GONE);
                    viewHolder_left.ll_position.setVisibility(View.GONE);
                    viewHolder_left.tv_msg.setOnClickListener(null);
                    //时间
                    if ((int) mData.get(position).get("createTimeVisible") == 1) {
                        viewHolder_left.rl_time.setVisibility(View.VISIBLE);
                        String createTime = mData.get(position).get("createTime").toString();
                        viewHolder_left.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
                    }
                    //文本消息
                    if (messageType.equals("text")) {
                        viewHolder_left.tv_msg.setVisibility(View.VISIBLE);
                        JSONObject objText = (JSONObject) mData.get(position).get("messageTextDTO");
                        String text = objText.getString("text");
                        viewHolder_left.tv_msg.setText(text);
                    }
                    //图片消息
                    if (messageType.equals("img")) {
                        viewHolder_left.iv_img.setVisibility(View.VISIBLE);
                        JSONObject objImg = (JSONObject) mData.get(position).get("messageImgDTO");
                        String imgPath = objImg.getString("imgPath");
                        final ImageView iv = viewHolder_left.iv_img;
                        // The thumbnail URL is the image host, the stored path, the suffix
                        // "_310x310." and the extension MyCommon.getExtensionName gives for that
                        // path.
                        Glide.with(mContext)
                                .load(MyCommon.getImgHost + imgPath + "_310x310." + MyCommon.getExtensionName(imgPath))
                                .apply(new RequestOptions().error(R.mipmap.def_none))
                                .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        if (ImgLoadedToBottom == 1) {
                                            ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                            listViewToBottom.setSelection(listViewToBottom.getBottom());
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (ImgLoadedToBottom == 1) {
                                            ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                            listViewToBottom.setSelection(listViewToBottom.getBottom());
                                        }
                                        // Width is 100 times the screen rate, and height keeps the
                                        // picture's aspect with integer arithmetic; for example a
                                        // 400x300 drawable at width 150 gets height 150*300/400 =
                                        // 112.
                                        ViewGroup.LayoutParams iv_params = iv.getLayoutParams();
                                        iv_params.width = (int) (100 * MyCommon.getScreenRate(ChatActivity.this.mContext));
                                        iv_params.height = ((int) ((resource.getIntrinsicHeight() * iv_params.width) / resource.getIntrinsicWidth()));
                                        iv.setLayoutParams(iv_params);
                                        return false;
                                    }
                                })
                                .into(iv);
                        // A tap opens the full picture from the plain path, without the size
                        // suffix.
                        iv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {// 将图片放大处理

                                bigImg(MyCommon.getImgHost + imgPath);

                            }
                        });
                    }
                    //语音消息
                    if (messageType.equals("amr")) {
                        // Voice rows show a fixed label; a tap streams the clip from the host
                        // through RecordUtil.
                        viewHolder_left.tv_msg.setVisibility(View.VISIBLE);
                        viewHolder_left.tv_msg.setText("[语音]");
                        JSONObject objAmr = (JSONObject) mData.get(position).get("messageAmrDTO");
                        String amrPath = objAmr.getString("amrPath");
                        viewHolder_left.tv_msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRecordUtil.startPlayWeb(MyCommon.getImgHost + amrPath, false);
                            }
                        });
                    }
                    //语音通话
                    if (messageType.equals("audio")) {
                        // Call records show fixed labels and have no click action.
                        viewHolder_left.tv_msg.setVisibility(View.VISIBLE);
                        viewHolder_left.tv_msg.setText("语音通话");
                    }
                    //视频通话
                    if (messageType.equals("video")) {
                        viewHolder_left.tv_msg.setVisibility(View.VISIBLE);
                        viewHolder_left.tv_msg.setText("视频通话");
                    }
                    //user
                    if (messageType.equals("user")) {
                        viewHolder_left.ll_user.setVisibility(View.VISIBLE);
                        JSONObject objUser = (JSONObject) mData.get(position).get("messageUserDTO");
                        String userName = objUser.getString("userName");
                        String userHeadImg = objUser.getString("userHeadImg");
                        String userId = objUser.getString("userId");
                        final String userCode = objUser.getString("userCode");
                        //ui
                        Glide.with(mContext)
                                .load(MyCommon.getImgHost + userHeadImg + "_64x64." + MyCommon.getExtensionName(userHeadImg))
                                .apply(new RequestOptions().error(R.mipmap.def_none))
                                .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate())
                                .into(viewHolder_left.iv_userHeadImg);
                        viewHolder_left.tv_userName.setText(userName);
                        viewHolder_left.ll_user.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A card naming the local user opens the own profile screen; any
                                // other card opens that user's page without popping other screens.
                                if (userCode.equals(getUserCode())) {
                                    Intent intent = new Intent(ChatActivity.this.mContext, MineDataActivity.class);
                                    ChatActivity.this.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(ChatActivity.this.mContext, UserDataActivity.class);
                                    intent.putExtra("userCodeClient", userCode);
                                    intent.putExtra("chat_back_tag", "false");
                                    intent.putExtra("chat_will_popall_other_tag", "false");
                                    ChatActivity.this.startActivity(intent);
                                }
                            }
                        });
                    }
                    //position
                    if (messageType.equals("position")) {
                        viewHolder_left.ll_position.setVisibility(View.VISIBLE);
                        try {
                            JSONObject objPosition = (JSONObject) mData.get(position).get("messagePositionDTO");
                            final String title = objPosition.getString("title");
                            final String address = objPosition.getString("address");
                            final String lon = objPosition.getString("lon");
                            final String lat = objPosition.getString("lat");
                            String snapshot = objPosition.getString("snapshot");
                            //ui
                            viewHolder_left.tv_address.setText(title);
                            final ImageView iv = viewHolder_left.iv_position;
                            Glide.with(mContext)
                                    .load(MyCommon.getImgHost + snapshot + "_310x310." + MyCommon.getExtensionName(snapshot))
                                    .apply(new RequestOptions().error(R.mipmap.def_none))
                                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate())
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            if (ImgLoadedToBottom == 1) {
                                                ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                                listViewToBottom.setSelection(listViewToBottom.getBottom());
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            if (ImgLoadedToBottom == 1) {
                                                ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                                listViewToBottom.setSelection(listViewToBottom.getBottom());
                                            }
                                            ViewGroup.LayoutParams iv_params = iv.getLayoutParams();
                                            // Location snapshots are drawn twice as wide as
                                            // picture thumbnails, at 200 times the screen rate,
                                            // with the same aspect rule.
                                            iv_params.width = (int) (200 * MyCommon.getScreenRate(ChatActivity.this.mContext));
                                            iv_params.height = ((int) ((resource.getIntrinsicHeight() * iv_params.width) / resource.getIntrinsicWidth()));
                                            iv.setLayoutParams(iv_params);
                                            return false;
                                        }
                                    })
                                    .into(viewHolder_left.iv_position);
                            // Tapping a location opens the map screen with the place's title,
                            // address and coordinates as strings.
                            viewHolder_left.ll_position.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChatActivity.this.mContext, ShowLocationActivity.class);
                                    intent.putExtra("title", title);
                                    intent.putExtra("address", address);
                                    intent.putExtra("lon", lon);
                                    intent.putExtra("lat", lat);
                                    ChatActivity.this.startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //img
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + userSendHeadImg + "_64x64." + MyCommon.getExtensionName(userSendHeadImg))
                            .apply(new RequestOptions().error(R.mipmap.def_none))
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate())
                            .into(viewHolder_left.iv_headimg);
                    // The peer's avatar opens their profile with chat_back_tag "true".
                    viewHolder_left.iv_headimg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatActivity.this.mContext, UserDataActivity.class);
                            intent.putExtra("userCodeClient", userCodeSend);
                            intent.putExtra("chat_back_tag", "true");
                            intent.putExtra("chat_will_popall_other_tag", "false");
                            ChatActivity.this.startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == TYPE_2) {
                try {
                    // Right rows follow the same rules as left rows, but also show the card's
                    // userId and take the avatar from the local user's headImg instead of the
                    // message.
                    viewHolder_right.rl_time.setVisibility(View.GONE);
                    viewHolder_right.tv_msg.setVisibility(View.GONE);
                    viewHolder_right.iv_img.setVisibility(View.GONE);
                    viewHolder_right.ll_user.setVisibility(View.GONE);
                    viewHolder_right.ll_position.setVisibility(View.GONE);
                    viewHolder_right.tv_msg.setOnClickListener(null);
                    //时间
                    if ((int) mData.get(position).get("createTimeVisible") == 1) {
                        viewHolder_right.rl_time.setVisibility(View.VISIBLE);
                        String createTime = mData.get(position).get("createTime").toString();
                        viewHolder_right.tv_time.setText(MyCommon.dealDateFormatMin(createTime));
                    }
                    //文本消息
                    if (messageType.equals("text")) {
                        viewHolder_right.tv_msg.setVisibility(View.VISIBLE);
                        JSONObject objText = (JSONObject) mData.get(position).get("messageTextDTO");
                        String text = objText.getString("text");
                        viewHolder_right.tv_msg.setText(text);
                    }
                    //图片消息
                    if (messageType.equals("img")) {
                        viewHolder_right.iv_img.setVisibility(View.VISIBLE);
                        JSONObject objImg = (JSONObject) mData.get(position).get("messageImgDTO");
                        final String imgPath = objImg.getString("imgPath");
                        final ImageView iv = viewHolder_right.iv_img;
                        Glide.with(mContext)
                                .load(MyCommon.getImgHost + imgPath + "_310x310." + MyCommon.getExtensionName(imgPath))
                                .apply(new RequestOptions().error(R.mipmap.def_none))
                                .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        if (ImgLoadedToBottom == 1) {
                                            ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                            listViewToBottom.setSelection(listViewToBottom.getBottom());
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (ImgLoadedToBottom == 1) {
                                            ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                            listViewToBottom.setSelection(listViewToBottom.getBottom());
                                        }
                                        ViewGroup.LayoutParams iv_params = iv.getLayoutParams();
                                        iv_params.width = (int) (100 * MyCommon.getScreenRate(ChatActivity.this.mContext));
                                        iv_params.height = ((int) ((resource.getIntrinsicHeight() * iv_params.width) / resource.getIntrinsicWidth()));
                                        iv.setLayoutParams(iv_params);
                                        return false;
                                    }
                                })
                                .into(iv);
                        iv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {// 将图片放大处理
                                bigImg(MyCommon.getImgHost + imgPath);

                            }
                        });
                    }
                    //语音消息
                    if (messageType.equals("amr")) {
                        viewHolder_right.tv_msg.setVisibility(View.VISIBLE);
                        viewHolder_right.tv_msg.setText("[语音]");
                        JSONObject objAmr = (JSONObject) mData.get(position).get("messageAmrDTO");
                        final String amrPath = objAmr.getString("amrPath");
                        viewHolder_right.tv_msg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRecordUtil.startPlayWeb(MyCommon.getImgHost + amrPath, false);
                            }
                        });
                    }
                    //语音通话
                    if (messageType.equals("audio")) {
                        viewHolder_right.tv_msg.setVisibility(View.VISIBLE);
                        viewHolder_right.tv_msg.setText("语音通话");
                    }
                    //视频通话
                    if (messageType.equals("video")) {
                        viewHolder_right.tv_msg.setVisibility(View.VISIBLE);
                        viewHolder_right.tv_msg.setText("视频通话");
                    }
                    //user
                    if (messageType.equals("user")) {
                        viewHolder_right.ll_user.setVisibility(View.VISIBLE);
                        JSONObject objUser = (JSONObject) mData.get(position).get("messageUserDTO");
                        String userName = objUser.getString("userName");
                        String userHeadImg = objUser.getString("userHeadImg");
                        String userId = objUser.getString("userId");
                        final String userCode = objUser.getString("userCode");
                        //ui
                        Glide.with(mContext)
                                .load(MyCommon.getImgHost + userHeadImg + "_64x64." + MyCommon.getExtensionName(userHeadImg))
                                .apply(new RequestOptions().error(R.mipmap.def_none))
                                .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate())
                                .into(viewHolder_right.iv_userHeadImg);
                        viewHolder_right.tv_userName.setText(userName);
                        viewHolder_right.tv_userId.setText(userId);
                        viewHolder_right.ll_user.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (userCode.equals(getUserCode())) {
                                    Intent intent = new Intent(ChatActivity.this.mContext, MineDataActivity.class);
                                    ChatActivity.this.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(ChatActivity.this.mContext, UserDataActivity.class);
                                    intent.putExtra("userCodeClient", userCode);
                                    intent.putExtra("chat_back_tag", "false");
                                    intent.putExtra("chat_will_popall_other_tag", "false");
                                    ChatActivity.this.startActivity(intent);
                                }
                            }
                        });
                    }
                    //position
                    if (messageType.equals("position")) {
                        viewHolder_right.ll_position.setVisibility(View.VISIBLE);
                        try {
                            JSONObject objPosition = (JSONObject) mData.get(position).get("messagePositionDTO");
                            final String title = objPosition.getString("title");
                            final String address = objPosition.getString("address");
                            final String lon = objPosition.getString("lon");
                            final String lat = objPosition.getString("lat");
                            String snapshot = objPosition.getString("snapshot");
                            //ui
                            viewHolder_right.tv_address.setText(title);
                            final ImageView iv = viewHolder_right.iv_position;
                            Glide.with(mContext)
                                    .load(MyCommon.getImgHost + snapshot + "_310x310." + MyCommon.getExtensionName(snapshot))
                                    .apply(new RequestOptions().error(R.mipmap.def_none))
                                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(5)).dontAnimate())
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            if (ImgLoadedToBottom == 1) {
                                                ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                                listViewToBottom.setSelection(listViewToBottom.getBottom());
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            if (ImgLoadedToBottom == 1) {
                                                ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
                                                listViewToBottom.setSelection(listViewToBottom.getBottom());
                                            }
                                            ViewGroup.LayoutParams iv_params = iv.getLayoutParams();
                                            iv_params.width = (int) (200 * MyCommon.getScreenRate(ChatActivity.this.mContext));
                                            iv_params.height = ((int) ((resource.getIntrinsicHeight() * iv_params.width) / resource.getIntrinsicWidth()));
                                            iv.setLayoutParams(iv_params);
                                            return false;
                                        }
                                    })
                                    .into(viewHolder_right.iv_position);
                            viewHolder_right.ll_position.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ChatActivity.this.mContext, ShowLocationActivity.class);
                                    intent.putExtra("title", title);
                                    intent.putExtra("address", address);
                                    intent.putExtra("lon", lon);
                                    intent.putExtra("lat", lat);
                                    ChatActivity.this.startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //img
                    Glide.with(mContext)
                            .load(MyCommon.getImgHost + headImg + "_64x64." + MyCommon.getExtensionName(headImg))
                            .apply(new RequestOptions().error(R.mipmap.def_none))
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate())
                            .into(viewHolder_right.iv_headimg);
                    // The own avatar opens the own profile screen.
                    viewHolder_right.iv_headimg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatActivity.this.mContext, MineDataActivity.class);
                            ChatActivity.this.startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        public class ViewHolder_left {
            //time
            public RelativeLayout rl_time;
            public TextView tv_time;
            //msg
            public ImageView iv_headimg;
            public TextView tv_msg;
            public ImageView iv_img;
            //user
            public LinearLayout ll_user;
            public ImageView iv_userHeadImg;
            public TextView tv_userName;
            //position
            public LinearLayout ll_position;
            public TextView tv_address;
            public ImageView iv_position;
        }

        public class ViewHolder_right {
            //time
            public RelativeLayout rl_time;
            public TextView tv_time;
            //msg
            public ImageView iv_headimg;
            public TextView tv_msg;
            public ImageView iv_img;
            //user
            public LinearLayout ll_user;
            public ImageView iv_userHeadImg;
            public TextView tv_userName;
            public TextView tv_userId;
            //position
            public LinearLayout ll_position;
            public TextView tv_address;
            public ImageView iv_position;
        }

        /**
         * Takes the list, with null giving an empty one, redraws and jumps to the end; each local
         * send and each socket message goes through here.
         */
        public void updateListView(List<Map<String, Object>> list) {
            if (list == null) {
                this.mData = new ArrayList<>();
            } else {
                this.mData = list;
            }
            notifyDataSetChanged();
            //to the bottom of listview
            ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
            listViewToBottom.setSelection(listViewToBottom.getBottom());
        }

        /**
         * Same as updateListView but selects row Item instead of the end; after a pull, Item is
         * the first message that was shown before the older page was added.
         */
        public void updateListViewToItem(List<Map<String, Object>> list, int Item) {
            if (list == null) {
                this.mData = new ArrayList<>();
            } else {
                this.mData = list;
            }
            notifyDataSetChanged();
            //to the given item of listview
            ListView listViewToBottom =mPullRefreshListView.getRefreshableView();
            listViewToBottom.setSelection(Item);
        }

        /**
         * Shows the picture in a full-screen dialog with a loading indicator that either Glide
         * callback dismisses. Returning false from both lets Glide still set the image or the
         * error drawable. A tap on the picture closes the dialog.
         */
        public void bigImg(String url) {

            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(imageView);
            dialog.show();

            CustomLoading custom_loading_bigImg = CustomLoading.init(mContext, true);
            custom_loading_bigImg.show_rect();

            Glide.with(mContext)
                    .load(url)
                    .apply(new RequestOptions().error(R.mipmap.def_none))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            CustomLoading.dis();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            CustomLoading.dis();
                            return false;
                        }
                    })
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
        }
    }



    @Override
    public void initUpload(int fileSize) {
        // The UploadUtil callbacks only wrap their arguments in messages for handlerForUpload,
        // which belongs to the main thread, so the done handling runs there.
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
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
    public void onUploadDone(int responseCode, String message) {
        // responseCode goes to arg1 and the response body to obj, the two fields the done branch
        // reads.
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handlerForUpload.sendMessage(msg);
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftInput(IBinder token) {
        // A null token, as from a view not attached to a window, skips the call.
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showSoftInputFromWindow(EditText editText) {
        // The view is made focusable and focused before the input method is asked to show, since
        // the keyboard attaches to the focused view.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    private void myRecording(long currentTime) {
        // Elapsed time is measured before the guard. Under 1000 ms, for example a 600 ms tap, the
        // recording is stopped and discarded with a warning; otherwise, for example after 3400 ms,
        // the file AUDIO_DIR/<name>.amr is uploaded. Both paths hide the overlay and cancel the
        // queued poll.
        long toastTime = System.currentTimeMillis() - currentTime;
        time = (int) (toastTime / 1000);
        // A second call after the first handling, such as the finger lifting after the 10 s limit
        // fired, returns here.
        if (tag_is_recording == 2) {
            return;
        }
        tag_is_recording = 2;
        ll_record.setVisibility(View.GONE);
        if (toastTime < 1000) {
            show_msg("录音时间太短");
            mRecordUtil.stopRecord();
            handlerForThis.removeCallbacks(mPollTask); //重置，清空录音的声音波动大小
        } else {
            mRecordUtil.stopRecord();
            handlerForThis.removeCallbacks(mPollTask); //重置，清空录音的声音波动大小
            //获取文件名称
            String recordName = mRecordUtil.getmName();
            uploadAmr(RecordUtil.AUDIO_DIR + "/" + recordName + ".amr");
        }
    }

    //录音计时线程
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms while tag_is_recording is 1; myRecording sets 2, and its
            // removeCallbacks drops a poll already queued.
            int amp = mRecordUtil.getVolume();
            updateVolume(amp);
            if (tag_is_recording == 1) {
                handlerForThis.postDelayed(mPollTask, 100);
            }
        }
    };
    //更新振幅
    private void updateVolume(int signalEMA) {
        // The countdown shows 10 minus the whole elapsed seconds, so 6.7 s elapsed shows 4 left.
        // Once time exceeds 9, that is at 10 s, the recording is finished as if released.
        time = (int) ((System.currentTimeMillis() - currentTime) / 1000);
        tv_info.setText("剩余:" + (10 - time) + "秒");
        if (time > 9) {
            myRecording(currentTime);
        }
        // Volume levels 1 to 7 pick the matching image; any other level keeps the current one.
        switch (signalEMA) {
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
     * send amr
     */
    private void uploadAmr(String filepath) {
        // AmrImgTag is set before the upload, so the done callback sends a voice message. The
        // request is signed like the HTTP calls, and the file goes in the part named "file". A
        // failure to start the upload is only printed.
        AmrImgTag = 1;
        try {
            //获取当前上传地址
            String url = MyCommon.getHttpUrl("Upload/Amr");
            String timeStr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timeStr);
            final UploadUtil uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);
            Map<String, String> params = new HashMap<>();
            //添加参数
            params.put("userCode", getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            //开始文件上传
            uploadUtil.uploadFile(filepath, "file", url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send img
     */
    private void uploadImg(String filepath) {
        // Same flow as uploadAmr but to Upload/Imgs; tag 2 makes the done handler send a picture
        // message.
        AmrImgTag = 2;
        try {
            //获取当前上传地址
            String url = MyCommon.getHttpUrl("Upload/Imgs");
            String timeStr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timeStr);
            final UploadUtil uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);
            Map<String, String> params = new HashMap<>();
            //添加参数
            params.put("userCode", getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            //开始文件上传
            uploadUtil.uploadFile(filepath, "file", url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * send position snapshot img
     */
    private void uploadImgPosition(String filepath) {
        // Same endpoint as uploadImg, but tag 3 makes the done handler send a position message
        // built from jsonObjectPosition.
        AmrImgTag = 3;
        try {
            //获取当前上传地址
            String url = MyCommon.getHttpUrl("Upload/Imgs");
            String timeStr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timeStr);
            final UploadUtil uploadUtil = UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);
            Map<String, String> params = new HashMap<>();
            //添加参数
            params.put("userCode", getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", sign);
            //开始文件上传
            uploadUtil.uploadFile(filepath, "file", url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ================================================================================
     * Ext: soft keyboard state
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // An opening keyboard closes the emoji and function panel, so the two never stay open
        // together.
        hideLayout();
    }

    @Override
    public void onSoftKeyboardClosed() {
    }

    /**
     * Ext: do_chat_activity = tab select {private layoutType; private mFaceData;}
     */
    public static final int LAYOUT_TYPE_HIDE = 0;
    public static final int LAYOUT_TYPE_FACE = 1;
    public static final int LAYOUT_TYPE_MORE = 2;
    /**
     * layoutType holds the panel content last chosen by changeLayout; mFaceData is the emoji list
     * last given to setFaceData.
     */
    private int layoutType = LAYOUT_TYPE_HIDE;
    private List<String> mFaceData;
    private RelativeLayout mRlFace; //put face Image
    private ViewPager mPagerFaceCagetory; //put face class adapter medium
    private PagerSlidingTabStrip mFaceTabs; //face class
    private FaceCategroyAdapter faceCategroyAdapter;

    /**
     * Receives actions from the panel pages built by FaceCategroyAdapter; send and selectedFace do
     * nothing here.
     */
    private OnOperationListener listener = new OnOperationListener() {
        @Override
        public void send(String content) {

        }

        @Override
        public void selectedFace(Faceicon content) {
        }

        @Override
        public void selectedEmoji(Emojicon emoji) {
            // Emoji are appended to the end of the box text, not inserted at the cursor.
            et_msg.append(emoji.getValue());
        }

        @Override
        public void selectedBackSpace(Emojicon back) {
            // Backspace handling is delegated to DisplayRules, which edits et_msg itself.
            DisplayRules.backspace(et_msg);
        }

        @Override
        public void sendEmoji() {
            // The panel's send button uses the same empty check as the keyboard action but sends
            // no home refresh broadcast.
            String msg = et_msg.getText().toString().trim();
            if (!msg.equals("")) {
                //clear et_msg txt
                et_msg.setText(null);
                sendText(msg);
            }
        }

        @Override
        public void selectedFunction(int index) {
            // Grid index to action: 0 album (request 1), 1 camera (2), 2 voice call, 3 video call,
            // 4 contact card (4), 5 location (3). The request codes pick the matching branch of
            // onActivityResult.
            switch (index) {
                case 0:
                    goToAlbum();
                    break;
                case 1:
                    goToCamera();
                    break;
                case 2:
                    goToAudio();
                    break;
                case 3:
                    goToVideo();
                    break;
                case 4:
                    Intent intentContact = new Intent(mContext, SelectContactActivity.class);
                    intentContact.putExtra("comeFrom", "chat");
                    startActivityForResult(intentContact, 4);
                    break;
                case 5:
                    Intent intentPosition = new Intent(mContext, SelectLocationActivity.class);
                    startActivityForResult(intentPosition, 3);
                    break;
                default:
                    break;
            }
        }
    };

    public boolean isShow() {
        // Panel state is read from the layout's visibility, not from the tag fields.
        return mRlFace.getVisibility() == View.VISIBLE;
    }

    public void showLayout() {
        // The keyboard is hidden first and the panel shown 50 ms later, so the panel appears after
        // the keyboard has started to close.
        Handler handler = new Handler();
        hideKeyboard(ChatActivity.this.mContext);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlFace.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    public void hideLayout() {
        mRlFace.setVisibility(View.GONE);
    }

    private View.OnClickListener getFunctionBtnListener(final int which) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button of the panel already showing closes it and brings the
                // keyboard back; any other tap switches the panel content and shows it.
                if (isShow() && which == layoutType) {
                    hideLayout();
                    showKeyboard(ChatActivity.this.mContext);
                } else {
                    changeLayout(which);
                    showLayout();
                }
            }
        };
    }

    public void showMore() {
        // Opening the grid resets the emoji tag, since both panels share mRlFace.
        changeLayout(LAYOUT_TYPE_MORE);
        showLayout();
        BiaoqingTag = 0;
    }

    public void hideMore() {
        hideLayout();
    }

    public void showEmoji() { // 表情设置
        // Opening emoji resets the grid tag for the same reason.
        changeLayout(LAYOUT_TYPE_FACE);
        showLayout();
        MoreTag = 0;
    }

    public void hideEmoji() {
        hideLayout();
    }

    public void hideKeyboard(Context context) {
        // Works only when the context is an Activity; the keyboard is hidden only when the input
        // method is active and some view has focus.
        Activity activity = (Activity) context;
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(INPUT_METHOD_SERVICE);
            // 隐藏软键盘
            if (imm.isActive() && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(Context context) {
        // Needs an Activity context with a focused view, whose window token is read directly;
        // toggleSoftInput then flips the keyboard state.
        Activity activity = (Activity) context;
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(INPUT_METHOD_SERVICE);
            // 显示软键盘
            imm.showSoftInputFromInputMethod(activity.getCurrentFocus()
                    .getWindowToken(), 0);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void changeLayout(int type) {
        // A new adapter is built on each switch so its pages match the chosen type; the listener
        // and the emoji data are attached again each time.
        faceCategroyAdapter = new FaceCategroyAdapter(getSupportFragmentManager(), type);
        faceCategroyAdapter.setOnOperationListener(listener);
        layoutType = type;
        setFaceData(mFaceData);
    }

    /**
     * 设置表情数据
     *
     * @param data 表情数据
     */
    public void setFaceData(List<String> data) {
        // The tab strip is hidden for the function grid; for emoji it shows only when data has at
        // least one entry, since size + 1 < 2 holds only for an empty list.
        mFaceData = data;
        faceCategroyAdapter.refresh(data);
        mPagerFaceCagetory.setAdapter(faceCategroyAdapter);
        mFaceTabs.setViewPager(mPagerFaceCagetory);

        //状态处理
        if (layoutType == LAYOUT_TYPE_MORE) {
            mFaceTabs.setVisibility(View.GONE); //tab is invisible
        } else {
            if (data.size() + 1 < 2) {
                mFaceTabs.setVisibility(View.GONE);
            } else {
                mFaceTabs.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initMessageInputToolBox() {
        // Starts in emoji mode. The face list holds the absolute paths of the folder's non-hidden
        // files when the path is a directory and stays empty otherwise, which keeps the tab strip
        // hidden.
        mRlFace = (RelativeLayout) findViewById(R.id.toolbox_layout_face);
        mPagerFaceCagetory = (ViewPager) findViewById(R.id.toolbox_pagers_face);
        mFaceTabs = (PagerSlidingTabStrip) findViewById(R.id.toolbox_tabs);

        faceCategroyAdapter = new FaceCategroyAdapter(getSupportFragmentManager(), LAYOUT_TYPE_FACE);
        faceCategroyAdapter.setOnOperationListener(listener);

        List<String> faceList = new ArrayList<String>();
        File faceFolder = new File("");
        if (faceFolder.isDirectory()) {
            File[] files = faceFolder.listFiles();
            for (File file : files) {
                if (!file.isHidden())
                    faceList.add(file.getAbsolutePath());
            }
        }
        setFaceData(faceList);
    }

    private void goToAlbum() {
        // Picks any image type through a chooser; the result returns under request code 1.
        Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        albumIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(albumIntent, "选择图片"), 1);
    }

    private void goToCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes into head.jpg in the app's files directory, shared through the
        // FileProvider authority package name + ".FILE_PROVIDER_PATHS"; each capture overwrites
        // the previous one.
        String filePath = getFilesDir().getAbsolutePath() + "/" + "head.jpg";
        Uri uri = FileProvider.getUriForFile(mContext, getPackageName()+".FILE_PROVIDER_PATHS", new File(filePath));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, 2);
    }

    private void goToAudio() {
        // Opens the call screen and adds a local audio record to the list; nothing is posted to
        // the server here.
        Intent intent = new Intent(mContext, AudioActivity.class);
        intent.putExtra("userCodeSend", userCode);
        intent.putExtra("userCodeReceive", userCodeReceive);
        startActivity(intent);
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", "");
        map.put("messageType", "audio");
        map.put("createTime", createTime);
        map.put("createTimeVisible", 0);
        dataList.add(map);
        adapter_one.updateListView(dataList);
    }

    private void goToVideo() {
        // Same as goToAudio for a video call, adding a local video record.
        Intent intent = new Intent(mContext, VideoActivity.class);
        intent.putExtra("userCodeSend", userCode);
        intent.putExtra("userCodeReceive", userCodeReceive);
        startActivity(intent);
        String createTime = MyCommon.getTimestr();
        Map<String, Object> map = new HashMap<>();
        map.put("userCodeSend", userCode);
        map.put("userCodeReceive", userCodeReceive);
        map.put("message", "");
        map.put("messageType", "video");
        map.put("createTime", createTime);
        map.put("createTimeVisible", 0);
        dataList.add(map);
        adapter_one.updateListView(dataList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Album: the picked image is decoded, saved as a new JPEG by saveImage and uploaded as a
        // picture; a failed save returns without uploading.
        if (requestCode == 1) {
            //返回的是Uri,需要自行转成file
            Uri uri = data.getData();
            if (data.getData() != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                    File imgPath = saveImage(bitmap);
                    if (imgPath == null) {
                        return;
                    }
                    String file = imgPath.getPath();
                    Log.e("file:", file);
                    uploadImg(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Camera: head.jpg is scaled to 480 px wide, written at JPEG quality 50 to head2.jpg and
        // uploaded. The upload starts even when writing failed, with whatever head2.jpg then
        // holds.
        if (requestCode == 2) {
            String filePath = getFilesDir().getAbsolutePath() + "/" + "head.jpg";
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            bitmap = ResizeBitmap(bitmap, 480);
            File fileOld = new File(getFilesDir().getAbsolutePath() + "/" + "head2.jpg");
            //压缩文件写入
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileOld);
                //50表示50%的质量压缩图片
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File fileNew = fileOld;
            String file = fileNew.getPath();
            Log.e("file:", file);
            uploadImg(file);
        }
        // Location: the details are stored in jsonObjectPosition first, because sendPosition reads
        // them only after the snapshot from the "imgbitmap" extra is saved and uploaded.
        if (requestCode == 3) {
            String title = data.getStringExtra("title");
            String address = data.getStringExtra("address");
            String lon = data.getStringExtra("lon");
            String lat = data.getStringExtra("lat");
            try {
                jsonObjectPosition = new JSONObject();
                jsonObjectPosition.put("title", title);
                jsonObjectPosition.put("address", address);
                jsonObjectPosition.put("lon", lon);
                jsonObjectPosition.put("lat", lat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] bis = data.getByteArrayExtra("imgbitmap");
            Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
            File imgPath = saveImage(bitmap);
            if (imgPath == null) {
                return;
            }
            String file = imgPath.getPath();
            Log.e("file:", file);
            uploadImgPosition(file);
        }
        // Contact card: there is no upload, so the card is sent at once.
        if (requestCode == 4) {
            String userCode = data.getStringExtra("userCode");
            String userName = data.getStringExtra("name");
            String userId = data.getStringExtra("id");
            String userHeadImg = data.getStringExtra("headImg");
            sendUser(userCode, userName, userHeadImg, userId);
        }
    }

    /**
     * 图片按比例缩放到指定宽度
     */
    public Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {
        // Both scales are chosen so the result is exactly newWidth wide and a whole number of
        // pixels high. Example: 1000x750 to 480 gives scaleWidth 0.48, a target height of
        // (int)(0.75*480) = 360 and scaleHeight 360/750 = 0.48.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((int) ((float) height / width * newWidth)) / (float) height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The input bitmap is recycled unless it is the one returned, so callers must use only the returned bitmap.
        if (newbm != bitmap) {
            bitmap.recycle();
        }
        return newbm;
    }

    public static File saveImage(Bitmap bmp) {
        // Files go to a folder under the external storage root; mkdir creates only that last
        // folder, not missing parents.
        File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the current time in milliseconds, so two saves in the same millisecond write
        // to one file. Write failures are printed, and null is returned then.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Saved at JPEG quality 100; the caller uploads the returned file.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}
