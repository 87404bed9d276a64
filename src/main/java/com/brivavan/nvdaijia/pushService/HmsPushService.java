/*
 * Handles push messages for the app. onNewToken forwards each new token to the app's own receivers
 * as a broadcast. onMessageReceived logs the message, then stops unless a user code is stored
 * locally. Otherwise it reads notifyType from the data payload, starts a repeating sound for chat
 * audio or video messages and for order messages, and posts a notification that opens the splash
 * screen with the raw payload. The repeating sounds run on background threads that share one
 * MediaPlayer and coordinate through a small "tag-count" file under the app's files directory.
 */
package com.brivavan.nvdaijia.pushService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.xj_SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 华为推送消息服务
 */

public class HmsPushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // 获取token
        Log.e("onNewToken", token+"--");
        // setPackage limits delivery of this broadcast to receivers inside this app that listen
        // for the action string.
        Intent intent = new Intent();
        intent.setAction("huawei_get_token_tag");
        intent.setPackage(getPackageName());
        intent.putExtra("token",token);
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.e("99999","999999999999999");
        Log.e("1111",message.getData()+"---"+(message.getNotification() != null ? message.getNotification().getBody() : null));
        // 获取消息内容
        //1.数据消息
        if (message.getData().length()>0) {
            Log.e("Message", "Message data payload: " + message.getData());
        }

        //2.通知消息
        if (message.getNotification() != null) {
            Log.e( "Notification", "Message Notification Body: " + message.getNotification().getBody());
        }

        //处理消息
        Log.e("arrived--",message.getData());

        //自定义初始化
        String MineCodeLocal = MyCommon.get_db_col_value(getApplicationContext(), MyCommon.db_tag, new String[]{"UserCode"}, "UserCode");
        // With no stored user code the message ends here after logging: no sound and no
        // notification.
        if(MineCodeLocal.equals("")){
            return;
        }

        Context context = getApplicationContext();

        // Messages whose data payload is empty get no sound and no notification here.
        if (message.getData().length() > 0) {
            String notyfi_msg = message.getData();


            //消息类型
            String notifyType_value = "";
            // If the payload is not JSON or lacks notifyType, the type stays "", no branch below
            // matches, and the notification is still posted.
            try {
                JSONObject NotifyType = new JSONObject(notyfi_msg);
                notifyType_value = NotifyType.getString("notifyType");
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (notifyType_value.equals("chatMessage")) {
                //用户聊天
                String userCodeSend_value = "";
                String messageType_value = "";
                String fileName_value = "";
                // The first missing key stops the reads, leaving it and the later values as "". A
                // missing fileName therefore reaches startVoiceForAV as "", where isInsideFolder
                // rejects it and no ring plays.
                try {
                    JSONObject messageData = new JSONObject(notyfi_msg);
                    userCodeSend_value = messageData.getString("userCodeSend");
                    messageType_value = messageData.getString("messageType");
                    fileName_value = messageData.getString("fileName");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                Intent newintent = new Intent(context, ChatActivity.class);
                newintent.putExtra("userCodeClient", userCodeSend_value);
                newintent.putExtra("chat_will_popall_other_tag", "false");
                newintent.putExtra("back_to_home", "true");
                newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                // Only audio and video chat messages ring; other message types get just the
                // notification.
                if(messageType_value.equals("audio") || messageType_value.equals("video")){
                    startVoiceForAV(fileName_value);
                }

            }//End//用户聊天

            if (notifyType_value.equals("groupChatMessage")) {
                //群组聊天
                String groupCode_value = "";
                try {
                    JSONObject messageData = new JSONObject(notyfi_msg);
                    groupCode_value = messageData.getString("groupCode");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Intent newintent = new Intent(context, GroupChatActivity.class);
                newintent.putExtra("groupCode", groupCode_value);
                newintent.putExtra("chat_will_popall_other_tag", "false");
                newintent.putExtra("back_to_home", "true");
                newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }//End//群组聊天

            if (notifyType_value.equals("orderHelpDrive") || notifyType_value.equals("orderHelpInsure")) {
                String fileName = "";
                String orderStatus = "";
                try {
                    JSONObject messageData = new JSONObject(notyfi_msg);
                    fileName = messageData.getString("fileName");
                    // get().toString() accepts a status sent as either a number or a string.
                    orderStatus = messageData.get("orderStatus").toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                startVoiceForOrder(fileName, orderStatus);
            }


            //通知栏
            Intent intent = new Intent(context, xj_SplashActivity.class);
            intent.putExtra("notifyReceiveString", notyfi_msg);
            notification_sound_default(intent, context);


        }//有消息内容/End/
    }
    //==================收到消息==================

    private int messageNotificationID = 10;//通知栏id
    /**
     * Request code for the next PendingIntent. Like messageNotificationID, it grows by one per
     * notification.
     */
    private int pendt_rc = 100;
    //创建 MediaPlayer对象
    private MediaPlayer player =new MediaPlayer();
    /**
     * 播放音频文件，例如 play(getAssets().openFd("xxx.xxx"));
     */
    public void play(AssetFileDescriptor fd){
        try {
            // reset() returns the shared player to idle and cuts off any clip still playing, so
            // each call can load a new source.
            player.reset();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            // start() does not block; the ring loops pace themselves with their own sleep.
            player.start();
        } catch (IOException | IllegalStateException e) {
            // A player released in onDestroy throws here; a ring loop then counts on silently.
            e.printStackTrace();
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 停止音乐的播放
     */
    public void stop(){
        if(player.isPlaying()){
            player.stop();
        }
    }
    /**
     *
     * 写到指定文件，覆盖文件原有内容
     * @param filePath
     *            存储的文件
     * @param message
     *            存储的内容
     * @throws IOException
     */
    public void writeFileSdcardFile(String filePath, String message)
            throws IOException {
        try {
            // Replaces the whole file with message in the platform default charset; any failure is
            // printed, not thrown.
            FileOutputStream fout = new FileOutputStream(filePath);
            byte[] bytes = message.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     *
     * 读取指定文件
     * @param filePath
     *            读取该文件的内容信息
     * @return
     * @throws IOException
     */
    public String readFileSdcardFile(String filePath) throws IOException {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(filePath);
            // The buffer is sized from available() and filled by a single read. A missing or
            // unreadable file yields "".
            int lenght = fin.available();
            byte[] buffer = new byte[lenght];
            fin.read(buffer);
            res = new String(buffer);

            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
    //文件名+标识
    void out_write(final String filepath, String file_name, String msg){
        // Returns before any delete or write when file_name would resolve outside filepath.
        if (!isInsideFolder(filepath, file_name)) {
            return;
        }
        //目录下有多个文件时，删除除 file_name 以外的文件
        File file = new File(filepath);
        File[] files = file.listFiles();
        // Pruning runs only when more than one entry exists, so one older file can remain beside
        // the new one until the next call. Each ring-loop pass calls this method, so a concurrent
        // loop's file gets deleted. That loop then reads the default tag 1 and stops.
        if(files!=null && files.length>1){
            for(File ls:files){
                if(!ls.getName().equals(file_name)){
                    ls.delete();
                }
            }
        }

        final File newfile = new File(filepath);
        Log.e("path",filepath);
        if (!newfile.exists()) {
            newfile.mkdirs();
        }
        // The file is created empty first and then overwritten with msg; each write replaces the
        // full contents.
        final File temp_file = new File(filepath + File.separator + file_name);
        boolean b5 = temp_file.exists();
        if (!b5) {
            try {
                writeFileSdcardFile(filepath + File.separator + file_name, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            writeFileSdcardFile(filepath + File.separator + file_name, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isInsideFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and links before the comparison. With folder
            // /d/nvdaijia, "x.mp3" gives /d/nvdaijia/x.mp3 and passes, and "../x" gives /d/x and
            // fails. "" gives the folder itself, which lacks the trailing separator and fails.
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The state file holds "tag-count", and tag 0 means keep ringing. A missing, empty or
     * malformed file gives 1, which ends the loop.
     */
    int read_tag(String path){
        int tag = 1;
        try{
            String unstr = readFileSdcardFile(path);
            String[] arr = unstr.split("-");
            tag = Integer.parseInt(arr[0]);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return tag;
    }

    /**
     * Returns the number after the dash, so "0-3" gives 3. It defaults to 0 when that part cannot
     * be parsed.
     */
    int read_count(String path){
        int count = 0;
        try{
            String unstr = readFileSdcardFile(path);
            String[] arr = unstr.split("-");
            count = Integer.parseInt(arr[1]);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return count;
    }


    /**
     * 方法名称：startVoiceForOrder
     * 按订单状态循环播放提示音
     */
    void startVoiceForOrder(String fileName,String orderStatus){

        String filepath = getFilesDir().getAbsolutePath()+"/nvdaijia";
        String file_name = fileName;
        if (!isInsideFolder(filepath, file_name)) {
            return;
        }
        // Writing "0-0" arms the loop below. Another message with the same fileName writes "0-0"
        // again, which restarts the count of a loop already polling that file.
        out_write(filepath, file_name, "0-0");

        new Thread(new Runnable(){
            @Override
            public void run() {
                // After "0-0", the passes write "0-1" through "0-6". The sixth pass sees a count
                // above 5 and writes "1-0", so the next check exits. That gives at most six
                // sounds, about 3 s apart.
                while (read_tag(filepath + File.separator + file_name)==0) {
                    try {
                        // Any other status still runs the six passes but plays nothing.
                        if(orderStatus.equals("waitReceiptOrder")){
                            play(getAssets().openFd("audio/service.mp3"));
                        }
                        if(orderStatus.equals("hadOrder")){
                            play(getAssets().openFd("audio/business.mp3"));
                        }

                        int count = read_count(filepath + File.separator + file_name);
                        out_write(filepath,file_name,"0-"+(count+1));
                        if(read_count(filepath + File.separator + file_name)>5){
                            out_write(filepath,file_name,"1-"+0);
                        }
                        // The sleep starts once play() returns, so a clip longer than 3 s is cut
                        // off by the next reset().
                        Thread.sleep(3000);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * 方法名称：startVoiceForAV
     * 循环播放音视频来电铃声
     */
    void startVoiceForAV(String fileName){

        String filepath = getFilesDir().getAbsolutePath()+"/nvdaijia";
        String file_name = fileName;
        if (!isInsideFolder(filepath, file_name)) {
            return;
        }
        out_write(filepath, file_name, "0-0");

        new Thread(new Runnable(){
            @Override
            public void run() {
                while (read_tag(filepath + File.separator + file_name)==0) {
                    try {
                        // Same six-pass cycle as startVoiceForOrder, but always with the ring
                        // tone.
                        play(getAssets().openFd("audio/phonering.mp3"));
                        int count = read_count(filepath + File.separator + file_name);
                        out_write(filepath,file_name,"0-"+(count+1));
                        if(read_count(filepath + File.separator + file_name)>5){
                            out_write(filepath,file_name,"1-"+0);
                        }
                        Thread.sleep(3000);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * 通知栏-点击通知跳转到指定页面
     */
    public void notification_sound_default(Intent intent, final Context context) {


        // On API 26 and above the notification is built through NotificationCompat on the "lanlou"
        // channel. Below 26, the default sound is set on the notification itself.
        if(android.os.Build.VERSION.SDK_INT>=26){
            final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so each
            // notification carries its own payload extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), pendt_rc, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "lanlou");

            builder.setSmallIcon(R.mipmap.noti) //设置通知图标
                    .setContentTitle("Hms您有一条新的消息") //设置通知标题
                    .setContentIntent(pendingIntent)    //设置通知栏点击意图
                    .setAutoCancel(true);//用户点击后自动消失
            notificationManager.notify(messageNotificationID,builder.build());
        }else{
            NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            PendingIntent sender = PendingIntent.getActivity(context, pendt_rc, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true)//点击后销毁
                    .setTicker("Hms您有一条新的消息")
                    .setContentTitle("Hms您有一条新的消息")
                    .setDefaults(Notification.DEFAULT_SOUND)//设置为默认声音
                    .setContentIntent(sender)
                    .setSmallIcon(R.mipmap.noti)
                    .setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            manager.notify(messageNotificationID, notification);
        }

        // The first notification uses id 10 and request code 100, and the next uses 11 and 101.
        // Earlier notifications therefore stay in the tray rather than being replaced. The
        // counters restart with each new service instance.
        pendt_rc++;
        messageNotificationID++;

    }

    @Override
    public void onMessageSent(String msgId) {
        // 获取消息发送状态
        super.onMessageSent(msgId);

    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        // 获取消息发送状态
        super.onSendError(msgId, exception);
    }

    @Override
    public void onDestroy() {
        // Frees the single player that every ring thread shares.
        player.release();
        super.onDestroy();
    }
}
