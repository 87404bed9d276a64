/*
 * Runs as a sticky background service that does three jobs: it keeps a turn-taking socket
 * conversation with the app server, turns the notices it receives into notifications, call
 * broadcasts or repeated order sounds, and reports the device location. onCreate registers a local
 * receiver for start and stop commands. It then posts a DeleteNotify request, and only a
 * successful reply starts the supervising socket loop; location updates start straight away. The
 * supervising loop reconnects whenever no reply has arrived for 30 seconds, starting a SendWriter
 * and a ReceiveReader that hand the turn back and forth through sendMsgTag and share
 * transferStage, fileName and notifyType. New items go to mHandler on the main thread, and order
 * items start a ring loop whose progress lives in a small "tag-count" file under the app's files
 * folder.
 */
package com.brivavan.nvdaijia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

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
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.mJsonRequest;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureWaitReceiptOrderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceMain extends Service implements TencentLocationListener {
    /**
     * Static, so the connection and both worker threads are shared across instances of the
     * service; socketThread_Do replaces all three together when it reconnects.
     */
    static private Socket socket;
    static private Thread sendTh;
    /**
     * The worker loops compare themselves with these references and leave once they are replaced
     * or set to null, which is how a reconnect retires the old pair.
     */
    static private Thread receiveTh;
    protected Context mContext;
    private RequestQueue mainQueue;
    /**
     * Run flags for the current worker pair; stop_SendReceiveThread clears both, and only a
     * reconnect in socketThread_Do sets them true again.
     */
    private Boolean send_run_bool = true, receive_run_bool = true;
    /**
     * Message.what value for every item ReceiveReader passes to mHandler.
     */
    private static final int have_new_msg_view_notify = 1;
    /**
     * Notification id and PendingIntent request code; notification_sound_default uses and then
     * increments both, so ids run 1000, 1001, ... and request codes 100, 101, ...
     */
    private int messageNotificationID = 1000, pendt_rc = 100;
    /**
     * Read once in onCreate and sent with DeleteNotify; the socket and location code read the user
     * code from the database again on each use.
     */
    private String userCodeSend = "";
    /**
     * Last location fix as strings, written by onLocationChanged.
     */
    private String lon_str = "";
    private String lat_str = "";
    /**
     * Non-null only while location updates are registered; start_lc and stop_lc use it to avoid
     * registering twice or removing nothing.
     */
    TencentLocationManager mLocationManager = null;

    /**
     * One player shared by every ring loop; each play resets it, so a new sound cuts off one that
     * is still playing.
     */
    private MediaPlayer player = new MediaPlayer();

    /**
     * Plays an asset sound by its offset and length inside the packaged file; reset first returns
     * the player to idle so it can take a new source after any earlier play, and start returns
     * while playback continues.
     */
    public void play(AssetFileDescriptor afd) {
        try {
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            // A player released in onDestroy throws here; a ring loop then counts on silently.
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * Overwrites the file with the string's bytes in the platform default charset; any failure,
     * such as a missing folder, is printed and swallowed, so callers never see the declared
     * IOException.
     */
    public void writeFileSdcardFile(String fileName, String write_str) throws IOException {
        try {

            FileOutputStream fout = new FileOutputStream(fileName);
            byte[] bytes = write_str.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in one read of available() bytes; any failure, including a missing
     * file, yields an empty string, which read_tag and read_count turn into their defaults.
     */
    public String readFileSdcardFile(String fileName) throws IOException {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(fileName);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Keeps one tag file per order. When the folder holds more than one file, every file with
     * another name is deleted. The folder is then created if needed and the file overwritten with
     * txt. Deleting a file ends its ring loop, because read_tag then sees an empty string and
     * falls back to 1.
     */
    void out_write(String path, String name, String txt) {
        // listFiles returns null while the folder does not exist yet, as on the very first order,
        // which the null check covers.
        File[] files = new File(path).listFiles();
        if (files != null) {
            if (files.length > 1) {
                for (File file : files) {
                    if (!file.getName().equals(name)) {
                        file.delete();
                    }
                }
            }
        }
        File sdDir = new File(path);
        Log.e("path", path);
        if (!sdDir.exists()) {
            sdDir.mkdirs();
        }
        if (!new File(path + File.separator + name).exists()) {
            try {
                writeFileSdcardFile(path + File.separator + name, "");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        try {
            // FileOutputStream truncates, so the file ends up holding exactly txt, for example
            // "0-3".
            writeFileSdcardFile(path + File.separator + name, txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The file holds "tag-count"
    int read_tag(String path) {
        // Returns the part before the dash. An empty or unreadable file or a non-number gives 1,
        // which stops a ring loop. Example: "0-4" gives 0, "" gives 1.
        int tag;
        try {
            tag = Integer.parseInt(readFileSdcardFile(path).split("-")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            tag = 1;
        }
        return tag;
    }

    int read_count(String path) {
        // Returns the part after the dash; no dash, an unreadable file or a non-number gives 0.
        // Example: "0-4" gives 4, "1" gives 0 because the split has one element.
        int count;
        try {
            count = Integer.parseInt(readFileSdcardFile(path).split("-")[1]);
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }

    private boolean isInsideFolder(String base, String name) {
        // Canonical paths resolve ".." and symbolic links before the comparison, so the check is
        // made on where the file really lands.
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            // The trailing separator rejects a name that resolves to the folder itself and a
            // sibling such as nvdaijia2. Example: "../x" resolves beside the folder and returns
            // false, while "a1" returns true. A path that cannot be resolved counts as outside.
            return target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rejects a null, empty or escaping name before any file is touched. It then resets the tag
     * file to "0-0" and starts a background loop that plays the sound for this status. Through
     * out_write, each new call can also delete other tag files and so end their loops.
     */
    void startVoiceForOrder(String fileName, String tag) {
        String path = getFilesDir().getAbsolutePath();
        String saveFilePath = path + "/" + "nvdaijia";
        if (fileName == null || fileName.isEmpty() || !isInsideFolder(saveFilePath, fileName)) {
            return;
        }
        out_write(saveFilePath, fileName, "0-0");
        // Replays the order sound every 3 seconds while the tag is 0; after six plays the tag is set to 1
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is reread every round, so anything that writes a non-zero tag or
                // deletes the file stops the loop within one 3-second wait.
                while (read_tag(saveFilePath + File.separator + fileName) == 0) {
                    try {
                        // A status other than these two plays nothing but still advances the
                        // count, so the loop ends after six silent rounds, about 18 seconds.
                        if (tag.equals("waitReceiptOrder")) {
                            AssetFileDescriptor afd = getAssets().openFd("audio/service.mp3");
                            play(afd);
                            afd.close();
                        }
                        if (tag.equals("hadOrder")) {
                            AssetFileDescriptor afd = getAssets().openFd("audio/business.mp3");
                            play(afd);
                            afd.close();
                        }
                        // This int named tag shadows the String parameter for the rest of the
                        // block and holds the play count.
                        int tag = read_count(saveFilePath + File.separator + fileName);
                        out_write(saveFilePath, fileName, "0-" + (tag + 1));
                        // Trace from "0-0": rounds one to six write "0-1" through "0-6"; after the
                        // sixth, 6 > 5, so "1-0" is written and the next check exits.
                        if (read_count(saveFilePath + File.separator + fileName) > 5) {
                            out_write(saveFilePath, fileName, "1-0");
                        }
                        // Playback is asynchronous, so this wait is the only spacing between
                        // plays; an exception earlier in the block skips it and the tag is checked
                        // again straight away.
                        Thread.sleep(1000 * 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Lets the app's own broadcasts start or stop the socket loop and location updates; it is
     * registered as not exported in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("start_socket")) {
                start_socketThread();
            }
            if (action.equals("close_socket")) {
                stop_socketThread();
            }
            if (action.equals("start_lc")) {
                start_lc();
            }
            if (action.equals("stop_lc")) {
                stop_lc();
            }
        }
    };

    /**
     * Created during service construction, so it runs on the main thread; notifications, vibration
     * and activity intents are built there rather than on the socket threads. Every item first
     * triggers an update_home broadcast, and msg.obj is the string map built by ReceiveReader.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == have_new_msg_view_notify) {
                sendBroadcast(new Intent("update_home"));
                Map mp = (Map) msg.obj;
                String notifyType = mp.get("notifyType").toString();
                if (notifyType.equals("chatMessage")) {
                    String message = mp.get("message").toString();
                    String createTime = mp.get("createTime").toString();
                    String userCodeClient = mp.get("userCodeSend").toString();
                    // Same conversation as the one recorded as open. It alerts only when the chat
                    // page is not in front, using vibration plus a notification that reopens that
                    // chat. When the page is in front, nothing beyond update_home happens.
                    if (MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"ChatCurrentUserCode"}, "ChatCurrentUserCode").equals(userCodeClient)) {
                        if (!MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"ChatPageIsTop"}, "ChatPageIsTop").equals("1")) {
                            String messageType = mp.get("messageType").toString();
                            if (messageType.equals("text") || messageType.equals("amr") || messageType.equals("emoji")) {
                                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                                intent.putExtra("userCodeSend", userCodeClient);
                                intent.putExtra("chat_will_popall_other_tag", "true");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notification_zhendong(intent);
                            }
                        }
                    } else {
                        // A message from another conversation: text, amr and emoji types get a
                        // notification, while audio and video become call broadcasts.
                        String messageType = mp.get("messageType").toString();
                        if (messageType.equals("text") || messageType.equals("amr") || messageType.equals("emoji")) {
                            view_notification(userCodeClient, message, createTime);
                        }
                        if (messageType.equals("audio")) {
                            Intent intent = new Intent("startAudio");
                            // The codes are swapped for the call screen: the receiver of this
                            // message becomes userCodeSend and its sender becomes userCodeReceive,
                            // with the message text passed as callerId.
                            intent.putExtra("userCodeSend", mp.get("userCodeReceive").toString());
                            intent.putExtra("userCodeReceive", userCodeClient);
                            intent.putExtra("callerId", message);
                            sendBroadcast(intent);
                        }
                        if (messageType.equals("video")) {
                            Intent intent = new Intent("startVideo");
                            intent.putExtra("userCodeSend", mp.get("userCodeReceive").toString());
                            intent.putExtra("userCodeReceive", userCodeClient);
                            intent.putExtra("callerId", message);
                            sendBroadcast(intent);
                        }
                    }
                }
                if (notifyType.equals("groupChatMessage")) {
                    String message = mp.get("message").toString();
                    String createTime = mp.get("createTime").toString();
                    // For group messages the group code takes the place of the sender code, so the
                    // open-chat check compares it against the same ChatCurrentUserCode entry.
                    String userCodeClient = mp.get("groupCode").toString();
                    if (MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"ChatCurrentUserCode"}, "ChatCurrentUserCode").equals(userCodeClient)) {
                        if (!MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"ChatPageIsTop"}, "ChatPageIsTop").equals("1")) {
                            Intent intent = new Intent(getApplicationContext(), GroupChatActivity.class);
                            intent.putExtra("groupCode", userCodeClient);
                            intent.putExtra("is_init", "false");
                            intent.putExtra("chat_will_popall_other_tag", "true");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            notification_zhendong(intent);
                        }
                    } else {
                        view_notification_groupchat(userCodeClient, message, createTime);
                    }
                }
                // Both order kinds start the ring loop for their tag file. They also post a
                // notification that opens the wait-receipt or order screen of the matching kind,
                // with the file name passed as an extra.
                if (notifyType.equals("orderHelpDrive") || notifyType.equals("orderHelpInsure")) {
                    boolean insure = notifyType.equals("orderHelpInsure");
                    String fileName = mp.get("fileName").toString();
                    String orderStatus = mp.get("orderStatus").toString();
                    startVoiceForOrder(fileName, orderStatus);
                    // Stays an empty intent when the status is neither waitReceiptOrder nor
                    // hadOrder.
                    Intent intent = new Intent();
                    if (orderStatus.equals("waitReceiptOrder")) {
                        intent = new Intent(getApplicationContext(), insure ? HelpInsureWaitReceiptOrderActivity.class : HelpDriveWaitReceiptOrderActivity.class);
                        intent.putExtra("fileName", fileName);
                    }
                    if (orderStatus.equals("hadOrder")) {
                        intent = new Intent(getApplicationContext(), insure ? HelpInsureOrderActivity.class : HelpDriveOrderActivity.class);
                        intent.putExtra("fileName", fileName);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notification_sound_default(intent);
                }
            }
        }
    };

    /**
     * Setup order matters: the receiver is registered first, then the request queue and user code
     * are in place before deleteNotify posts, and location starts last.
     */
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_socket");
        filter.addAction("close_socket");
        filter.addAction("start_lc");
        filter.addAction("stop_lc");
        ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // mContext is assigned inside this argument, before the next line uses it to read the user
        // code; the queue must exist before deleteNotify adds a request to it.
        mainQueue = Volley.newRequestQueue(mContext = getApplicationContext());
        userCodeSend = MyCommon.get_db_col_value(mContext, MyCommon.db_tag, new String[]{"UserCode"}, "UserCode");
        deleteNotify();
        // Location updates start regardless of the DeleteNotify outcome, while the socket loop
        // waits for that request to succeed.
        start_lc();
    }

    /**
     * Tears down in reverse: stops the receiver and queue, then the socket loop and location
     * updates, and releases the shared player last.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        mainQueue.stop();
        mainQueue = null;
        stop_socketThread();
        stop_lc();
        player.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // parameter is never read, including the null one such a restart may pass.
        return START_STICKY;
    }

    /**
     * Signs the request with the current time string and posts the stored user code as which 1;
     * only a reply with error 0 leads to start_socketThread through receive_data_json.
     */
    protected void deleteNotify() {
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("timeStr", timestr);
            mJsonObject.put("sign", sign);
            mJsonObject.put("userCode", userCodeSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("Service/DeleteNotify"), mJsonObject, 1);
    }

    /**
     * Posts a JSON body with no UI and routes a success by which. Error 0 passes the data field to
     * receive_data_json, while any other error only logs the server message. Missing fields and
     * network failures are logged too.
     */
    protected void com_post_data_json_hidden(String _url, final JSONObject mJsonObject, final int which) {
        Log.e(_url, mJsonObject.toString());
        final String httpurl = _url;
        JsonRequest<JSONObject> mJsonObjectRequest = new mJsonRequest(Request.Method.POST, httpurl, mJsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject httpresponse) {
                        Log.e(httpurl, "response -> " + httpresponse);
                        try {
                            int error = httpresponse.getInt("error");
                            if (error == 0) {
                                Object o = httpresponse.get("data");
                                receive_data_json(o, which);
                            } else {
                                String message = httpresponse.getString("message");
                                Log.e(httpurl, message);
                            }
                        } catch (Exception e2) {
                            Log.e(httpurl, e2.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(httpurl, volleyError.getMessage(), volleyError);
            }
        });
        // Timeout 500000 ms, one retry, backoff multiplier 1; Volley adds timeout times multiplier
        // before the retry, so the retry waits up to 1000000 ms.
        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1));
        mainQueue.add(mJsonObjectRequest);
    }

    protected void receive_data_json(Object o, int which) {
        if (which == 1) {
            try {
                // The cast comes before start_socketThread, so a data field that is not a JSON
                // object, such as JSON null, throws ClassCastException, is printed, and leaves the
                // socket loop unstarted.
                JSONObject httpresponse = (JSONObject) o;
                start_socketThread();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (which == 2) {
            try {
                // Location uploads need nothing from the reply, so this branch does nothing after
                // the cast.
                JSONObject httpresponse = (JSONObject) o;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the supervising loop running; stop_socketThread clears it, and the loop exits after
     * its current round.
     */
    private Boolean mWorking_socketThread = false;
    /**
     * The supervising thread, replaced only when absent or finished.
     */
    private Thread mThread_socketThread = null;

    public void start_socketThread() {
        // Setting the flag first means a loop still alive after stop_socketThread simply carries
        // on, and only a missing or finished thread is replaced, so repeated start calls leave one
        // supervisor.
        mWorking_socketThread = true;
        if (mThread_socketThread == null || !mThread_socketThread.isAlive()) {
            mThread_socketThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mWorking_socketThread) {
                        try {
                            socketThread_Do();
                            // Each round checks the connection once a second; an exception in
                            // socketThread_Do is printed and the loop continues.
                            SystemClock.sleep(1000);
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
     * Turn marker between the workers: 0 lets SendWriter send, 1 lets ReceiveReader read, and -1
     * holds before any connection.
     */
    private int sendMsgTag = -1;
    /**
     * Time of the last reply or connect attempt; starting at 0 makes the first check connect at
     * once.
     */
    private long receiveTime = 0;
    /**
     * Stage, file name and type echoed to the server on each send; ReceiveReader sets them after a
     * first_msg and resets them after second_msg or bad.
     */
    private String transferStage = "new_chat";
    private String fileName = "";
    private String notifyType = "";

    /**
     * Reconnects only when more than 30000 ms have passed since receiveTime, and does nothing
     * while replies keep arriving. Example: with the last reply at time t, checks up to t+30 s do
     * nothing, and the first check after that tears down and reconnects.
     */
    public void socketThread_Do() {
        Log.e("Main Sockethread Do", "------------");
        if (System.currentTimeMillis() - receiveTime > 1000 * 30) {
            try {
                // Clearing the static references makes the old threads fail their identity checks
                // and leave their loops; interrupt cuts short their 300 ms sleeps.
                if (sendTh != null) {
                    sendTh.interrupt();
                    sendTh = null;
                }
                if (receiveTh != null) {
                    receiveTh.interrupt();
                    receiveTh = null;
                }
            } catch (Exception e1) {
                Log.e("socketThread_Do except", e1.getMessage());
            }
            if (sendTh == null || receiveTh == null) {
                Log.e("socketThread_Do init", "will connect");
                try {
                    receive_run_bool = true;
                    send_run_bool = true;
                    sendMsgTag = 0;
                    // Stamped before connecting, so a failed connect is retried only after another
                    // 30 seconds, and a new connection gets 30 seconds for its first reply.
                    receiveTime = System.currentTimeMillis();
                    transferStage = "new_chat";
                    fileName = "";
                    // Closing the old socket makes an old worker blocked in a read or write fail;
                    // because it is no longer the current thread, its catch does not clear the run
                    // flags just set for the new pair.
                    closeSocket();
                    socket = new Socket(MyCommon.getServerHost, MyCommon.getServerPort);
                    receiveTh = new ReceiveReader();
                    sendTh = new SendWriter();
                    // The reader starts first, but sendMsgTag 0 means the writer acts first while
                    // the reader waits for 1.
                    receiveTh.start();
                    sendTh.start();
                    Log.e("connect_server", "success");
                } catch (Exception e2) {
                    Log.e("connect_server except", e2.getMessage());
                }
            }
        }
    }

    /**
     * Reads one reply per turn, polling every 300 ms and reading only after SendWriter has set
     * sendMsgTag to 1. Trace: the writer sends new_chat, and a reply with tag ok, first_msg and
     * fileName F posts the item to mHandler and sets reply_first, F and its notifyType for the
     * next send. A later second_msg reply resets to new_chat with an empty file name and type.
     */
    class ReceiveReader extends Thread {
        public void run() {
            Looper.prepare();
            while (receive_run_bool && receiveTh == this) {
                try {
                    if (sendMsgTag == 1) {
                        InputStream in = socket.getInputStream();
                        byte[] bytes = new byte[1024 * 4];
                        String receive21 = MyCommon.readJsonReply(in, bytes);
                        Log.e("Service receive msg", receive21);
                        Map mp = MyCommon.getMapForJson(receive21);
                        // Only the tag values ok and bad change the stage fields; any parsed reply
                        // still hands the turn back below.
                        String tag = mp.get("tag").toString();
                        if (tag.equals("ok")) {
                            String notifyType = mp.get("notifyType").toString();
                            String transferStageServer = mp.get("transferStageServer").toString();
                            if (notifyType.equals("chatMessage")) {
                                if (transferStageServer.equals("first_msg")) {
                                    String userCodeSend = mp.get("userCodeSend").toString();
                                    String userCodeReceive = mp.get("userCodeReceive").toString();
                                    String message = mp.get("message").toString();
                                    String messageType = mp.get("messageType").toString();
                                    String createTime = mp.get("createTime").toString();
                                    String fileNameForThis = mp.get("fileName").toString();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("userCodeSend", userCodeSend);
                                    map.put("userCodeReceive", userCodeReceive);
                                    map.put("message", message);
                                    map.put("messageType", messageType);
                                    map.put("createTime", createTime);
                                    map.put("notifyType", notifyType);
                                    Message msg = new Message();
                                    msg.what = have_new_msg_view_notify;
                                    msg.obj = map;
                                    mHandler.sendMessage(msg);
                                    transferStage = "reply_first";
                                    fileName = fileNameForThis;
                                    // The field has to be named through ServiceMain.this because
                                    // the local notifyType shadows it here.
                                    ServiceMain.this.notifyType = notifyType;
                                }
                                if (transferStageServer.equals("second_msg")) {
                                    transferStage = "new_chat";
                                    fileName = "";
                                    ServiceMain.this.notifyType = "";
                                }
                            }
                            if (notifyType.equals("groupChatMessage")) {
                                if (transferStageServer.equals("first_msg")) {
                                    String userCodeSend = mp.get("userCodeSend").toString();
                                    String userCodeReceive = mp.get("userCodeReceive").toString();
                                    String message = mp.get("message").toString();
                                    String messageType = mp.get("messageType").toString();
                                    String createTime = mp.get("createTime").toString();
                                    String fileNameForThis = mp.get("fileName").toString();
                                    String groupCode = mp.get("groupCode").toString();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("userCodeSend", userCodeSend);
                                    map.put("userCodeReceive", userCodeReceive);
                                    map.put("message", message);
                                    map.put("messageType", messageType);
                                    map.put("createTime", createTime);
                                    map.put("notifyType", notifyType);
                                    map.put("groupCode", groupCode);
                                    Message msg = new Message();
                                    msg.what = have_new_msg_view_notify;
                                    msg.obj = map;
                                    mHandler.sendMessage(msg);
                                    transferStage = "reply_first";
                                    fileName = fileNameForThis;
                                    ServiceMain.this.notifyType = notifyType;
                                }
                                if (transferStageServer.equals("second_msg")) {
                                    transferStage = "new_chat";
                                    fileName = "";
                                    ServiceMain.this.notifyType = "";
                                }
                            }
                            if (notifyType.equals("orderHelpDrive") || notifyType.equals("orderHelpInsure")) {
                                if (transferStageServer.equals("first_msg")) {
                                    String userCodeSend = mp.get("userCodeSend").toString();
                                    String userCodeReceive = mp.get("userCodeReceive").toString();
                                    String fileNameForThis = mp.get("fileName").toString();
                                    String orderStatus = mp.get("orderStatus").toString();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("userCodeSend", userCodeSend);
                                    map.put("userCodeReceive", userCodeReceive);
                                    map.put("fileName", fileNameForThis);
                                    map.put("orderStatus", orderStatus);
                                    map.put("notifyType", notifyType);
                                    Message msg = new Message();
                                    msg.what = have_new_msg_view_notify;
                                    msg.obj = map;
                                    mHandler.sendMessage(msg);
                                    transferStage = "reply_first";
                                    fileName = fileNameForThis;
                                    ServiceMain.this.notifyType = notifyType;
                                }
                                if (transferStageServer.equals("second_msg")) {
                                    transferStage = "new_chat";
                                    fileName = "";
                                    ServiceMain.this.notifyType = "";
                                }
                            }
                        }
                        // Here notifyType is the outer field again, since the local one is scoped
                        // to the ok branch.
                        if (tag.equals("bad")) {
                            transferStage = "new_chat";
                            fileName = "";
                            notifyType = "";
                        }
                        // Hands the turn back to the writer and refreshes receiveTime, which keeps
                        // socketThread_Do from reconnecting.
                        sendMsgTag = 0;
                        receiveTime = System.currentTimeMillis();
                    }
                    Thread.sleep(300);
                } catch (Exception e) {
                    Log.e("ReceiveReader except", e.getMessage() + "--");
                    // Only the current reader stops the pair, so a retired reader failing after a
                    // reconnect leaves the new threads alone; once stopped, a reconnect follows
                    // when 30 seconds have passed since the last reply.
                    if (receiveTh == this) {
                        stop_SendReceiveThread();
                    }
                }
            }
        }
    }

    /**
     * Ends the supervising loop after its current round and tells both workers to leave their
     * loops. It then closes the socket so a worker blocked on it fails instead of waiting.
     */
    public void stop_socketThread() {
        if (mWorking_socketThread) {
            mWorking_socketThread = false;
        }
        stop_SendReceiveThread();
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only clears the run flags; the socket stays open until closeSocket or the next reconnect.
     */
    public void stop_SendReceiveThread() {
        receive_run_bool = false;
        send_run_bool = false;
    }

    /**
     * Sends one status message per turn when sendMsgTag is 0, rereading the user code from the
     * database each time, then passes the turn to the reader by setting it to 1. Example:
     * {"userCode":"U","transferStage":"reply_first","fileName":"F","notifyType":"chatMessage"}.
     */
    class SendWriter extends Thread {
        public SendWriter() {
        }

        public void run() {
            Looper.prepare();
            while (send_run_bool && sendTh == this) {
                try {
                    if (sendMsgTag == 0) {
                        String userCode = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"UserCode"}, "UserCode");
                        String say = "{\"userCode\":\"" + userCode + "\",\"transferStage\":\"" + transferStage + "\",\"fileName\":\"" + fileName + "\",\"notifyType\":\"" + notifyType + "\"}";
                        Log.e("Send msg", say);
                        OutputStream out = socket.getOutputStream();
                        // Written in the platform default charset with no delimiter added after
                        // the JSON text.
                        out.write(say.getBytes());
                        out.flush();
                        sendMsgTag = 1;
                    }
                    Thread.sleep(300);
                } catch (Exception e) {
                    Log.e("SendWriter except", e.getMessage() + "--");
                    // As in the reader, only the current writer clears the run flags.
                    if (sendTh == this) {
                        stop_SendReceiveThread();
                    }
                }
            }
        }
    }

    /**
     * In either foreground state, posts the same default notification, which opens ChatActivity
     * for the sender under the extra userCodeClient; any error is printed and dropped.
     */
    public void view_notification(String userCodeClient, String content, String createTime) {
        try {
            if (MyCommon.isRunningForeground(getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra("userCodeClient", userCodeClient);
                intent.putExtra("chat_will_popall_other_tag", "true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notification_sound_default(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra("userCodeClient", userCodeClient);
                intent.putExtra("chat_will_popall_other_tag", "true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notification_sound_default(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group counterpart of view_notification: the notification opens GroupChatActivity for the
     * group code with is_init set to false.
     */
    public void view_notification_groupchat(String userCodeClient, String content, String createTime) {
        try {
            if (MyCommon.isRunningForeground(getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), GroupChatActivity.class);
                intent.putExtra("groupCode", userCodeClient);
                intent.putExtra("is_init", "false");
                intent.putExtra("chat_will_popall_other_tag", "true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notification_sound_default(intent);
            } else {
                Intent intent = new Intent(getApplicationContext(), GroupChatActivity.class);
                intent.putExtra("groupCode", userCodeClient);
                intent.putExtra("is_init", "false");
                intent.putExtra("chat_will_popall_other_tag", "true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notification_sound_default(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notification_sound_default(Intent intent) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fresh request code per call keeps the intents of earlier notifications, with their
            // own extras, from being replaced; FLAG_CANCEL_CURRENT acts only on an earlier one
            // with the same code.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, pendt_rc, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // On Android 8 and later the notification goes to the channel with id lanlou, whose
            // settings decide the sound; the older branch requests the default sound itself.
            NotificationCompat.Builder b = new NotificationCompat.Builder(mContext, "lanlou");
            b.setSmallIcon(R.mipmap.noti)
                    .setContentTitle("ServiceMain您有一条新的消息")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            Notification notification = b.build();
            manager.notify(messageNotificationID, notification);
        } else {
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), pendt_rc, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setAutoCancel(true).setTicker("您有一条新的消息")
                    .setContentTitle("ServiceMain您有一条新的消息")
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.noti)
                    .setWhen(System.currentTimeMillis())
                    .build();
            manager.notify(messageNotificationID, notification);
        }
        // Both counters grow by one per notification, so each gets its own id and stays in the
        // shade; they restart at 1000 and 100 when the service is created again.
        pendt_rc++;
        messageNotificationID++;
    }

    public void notification_zhendong(Intent intent) {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Pattern: wait 300 ms, then vibrate 500 ms; repeat index -1 plays it once before the
        // usual notification is posted.
        long[] pattern = new long[]{300, 500};
        vibrator.vibrate(pattern, -1);
        notification_sound_default(intent);
    }

    /**
     * Registers this service for location updates every 300000 ms, five minutes, with GPS,
     * direction and indoor mode allowed; the null guard makes repeated calls, including the one
     * from onCreate, register only once.
     */
    void start_lc() {
        if (mLocationManager == null) {
            mLocationManager = TencentLocationManager.getInstance(ServiceMain.this);
            TencentLocationRequest request = TencentLocationRequest.create();
            request.setInterval(1000 * 60 * 5);
            request.setRequestLevel(3);
            request.setAllowGPS(true);
            request.setAllowDirection(true);
            request.setIndoorLocationMode(true);
            mLocationManager.requestLocationUpdates(request, ServiceMain.this);
        }
    }

    /**
     * Removes the listener and clears the manager so a later start_lc registers again.
     */
    void stop_lc() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(ServiceMain.this);
            mLocationManager = null;
        }
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // Failed fixes are dropped without touching the stored coordinates.
        if (error != TencentLocation.ERROR_OK) {
            return;
        }
        Log.e("lonlat", location.getLongitude() + "," + location.getLatitude());
        lat_str = location.getLatitude() + "";
        lon_str = location.getLongitude() + "";
        Intent intent = new Intent("update_lonlat");
        intent.putExtra("lon", lon_str);
        intent.putExtra("lat", lat_str);
        sendBroadcast(intent);
        String userCode = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"UserCode"}, "UserCode");
        // Coordinates are always broadcast as update_lonlat, but uploaded, signed and as which 2,
        // only when a user code is stored.
        if (userCode.equals("")) {
            return;
        }
        JSONObject mJsonObject = new JSONObject();
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        try {
            mJsonObject.put("timeStr", timestr);
            mJsonObject.put("from", "table");
            mJsonObject.put("sign", sign);
            mJsonObject.put("lon", lon_str);
            mJsonObject.put("lat", lat_str);
            mJsonObject.put("userCode", userCode);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("UserLonLat/Add"), mJsonObject, 2);
    }

    /**
     * Required by the listener interface; status changes are not acted on.
     */
    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }
}
