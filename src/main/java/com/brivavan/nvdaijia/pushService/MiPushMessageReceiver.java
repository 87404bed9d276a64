/*
 * Handles callbacks from the Xiaomi push SDK. Command and registration results cache the returned
 * ids and broadcast the registration token. A permission request opens a permission screen. An
 * arriving notification message is parsed as JSON to decide whether to loop a sound, and then a
 * notification is posted that opens the splash screen with the raw content. Each looping sound is
 * driven by a small state file under the app's files directory that holds "tag-count". A
 * background thread replays an asset every three seconds while the tag is 0 and writes "1-0" after
 * the sixth play. The one MediaPlayer field is shared by play, stop, releasePlayer and those
 * threads.
 */
package com.brivavan.nvdaijia.pushService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.brivavan.nvdaijia.PermissionActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.VideoCallActivity;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.OSUtils;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.xj_SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {

    /**
     * Written from successful command results and message metadata; mRegId is also the value
     * carried by the token broadcast.
     */
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mTopic;

    /**
     * Filled from the first and second arguments of a successful accept-time command.
     */
    private String mStartTime;
    private String mEndTime;

    /**
     * Created lazily by play and reused across calls; releasePlayer sets it back to null so the
     * next play builds a fresh instance.
     */
    private MediaPlayer player;

    /**
     * reset drops any previous source so the same instance can take a new asset. prepare is
     * synchronous, so start begins playback before this returns. The descriptor is closed in
     * finally whether or not playback started. Only IOException is caught here; other player
     * exceptions reach the caller.
     */
    public void play(AssetFileDescriptor fd) {
        try {
            if (player == null) {
                player = new MediaPlayer();
            }
            player.reset();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();
        } catch (IOException e) {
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
     * Halts playback only when something is playing; the player is kept for reuse and is not
     * released here.
     */
    public void stop() {
        if(player != null && player.isPlaying()) {
            player.stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Replaces the whole file with the string's bytes in the platform default charset. Any
     * exception is printed and swallowed, so callers never see a failure despite the throws
     * clause.
     */
    public void writeFileSdcardFile(String fileName,String write_str) throws IOException{
        try{
            FileOutputStream fout = new FileOutputStream(fileName);
            byte [] bytes = write_str.getBytes();
            fout.write(bytes);
            fout.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sizes one buffer from available() and fills it with a single read. It returns "" when the
     * file is missing or any error occurs; for a file holding "0-3" it returns "0-3".
     */
    public String readFileSdcardFile(String fileName) throws IOException{
        String res="";
        try{
            FileInputStream fin = new FileInputStream(fileName);
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer);
            fin.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Both paths are canonicalized, so ".." segments and symlinks are resolved before the prefix
     * check. Requiring base plus a separator means the target must lie strictly below dir:
     * "a/../b" passes as dir/b, "../x" fails, and a name resolving to dir itself fails. Any
     * IOException counts as outside.
     */
    private static boolean isInDirectory(String dir, String fileName) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ensures filename holds exactly content and clears other entries from the directory first. It
     * refuses names that resolve outside path.
     */
    void out_write(String path,String filename,String content){
        if(!isInDirectory(path,filename)){
            return;
        }
        File directory = new File(path);
        File[] files = directory.listFiles();
        // Other entries are deleted only when more than one is listed. For example, if the
        // directory holds just a.txt, a write to b.txt keeps a.txt, and the next write to b.txt
        // deletes it. listFiles returns null when the directory does not exist yet, which the null
        // check covers.
        if(files!=null&& files.length>1){
            for (File file:files){
                if(!file.getName().equals(filename)){
                    file.delete();
                }
            }
        }



        File dirFIle = new File(path);
        Log.e("path",path);
        // mkdirs runs after the cleanup, so on the first call the listing above finds nothing.
        if(!dirFIle.exists()){
            dirFIle.mkdirs();
        }

        File file = new File(path+File.separator+filename);
        if(!file.exists()){
            try{
                writeFileSdcardFile(path+File.separator+filename,"");
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        try{
            // This overwrite replaces the prior "tag-count" state entirely rather than appending.
            writeFileSdcardFile(path+File.separator+filename,content);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the number before the first "-". Any failure yields 1, including a missing file,
     * where "" fails to parse. Because 1 is not 0, a missing or unreadable state file ends the
     * voice loops below.
     */
    int read_tag(String filename){
        int res;
        try{
            String read_str = readFileSdcardFile(filename);
            String[] tmp = read_str.split("-");
            res = Integer.parseInt(tmp[0]);
        }
        catch(Exception e){
            e.printStackTrace();
            res = 1;
        }
        return res;
    }

    /**
     * Returns the number after the first "-". Any failure yields 0; for example "0" with no dash
     * throws an index error and gives 0.
     */
    int read_count(String filename){
        int res;
        try{
            String read_str = readFileSdcardFile(filename);
            String[] tmp = read_str.split("-");
            res = Integer.parseInt(tmp[1]);
        }
        catch (Exception e){
            e.printStackTrace();
            res = 0;
        }
        return res;
    }

    /**
     * Resetting the file to "0-0" before the thread starts makes the loop run at least once.
     * Trace: the count goes 1, 2, … 6. At 6 it exceeds 5, "1-0" is written, and after the sleep
     * read_tag returns 1 and the loop ends. That gives at most six plays about three seconds
     * apart, unless the tag in the file changes sooner.
     */
    void startVoiceForOrder(final String fileName,final String orderStatus,final Context context){
        String dir = context.getFilesDir().getAbsolutePath()+"/nvdaijia";
        if(!isInDirectory(dir,fileName)){
            return;
        }
        final String saveFilePath = dir;
        out_write(dir,fileName,"0-0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (read_tag(saveFilePath+File.separator+fileName)==0){
                    try {
                        // A status matching neither value plays nothing but still advances the
                        // count, so the loop still ends after six passes.
                        if(orderStatus.equals("waitReceiptOrder")){
                            play(context.getAssets().openFd("audio/service.mp3"));
                        }
                        if(orderStatus.equals("hadOrder")){
                            play(context.getAssets().openFd("audio/business.mp3"));
                        }
                        int tmp_count=read_count(saveFilePath+File.separator+fileName);
                        out_write(saveFilePath,fileName,"0-"+(tmp_count+1));
                        if (read_count(saveFilePath+File.separator+fileName)>5){
                            out_write(saveFilePath,fileName,"1-0");
                        }
                        // play returns once playback starts, so this sleep sets the spacing. An
                        // asset longer than three seconds is cut off by the next play's reset.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                releasePlayer();
            }
        }).start();
    }

    /**
     * Works like startVoiceForOrder but always rings the phone asset, for at most six rings.
     */
    void startVoiceForAV(String fileName,final Context context){
        String dir = context.getFilesDir().getAbsolutePath()+"/nvdaijia";
        if(!isInDirectory(dir,fileName)){
            return;
        }
        final String saveFilePath = dir;
        final String saveFileName = fileName;
        out_write(dir,saveFileName,"0-0");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (read_tag(saveFilePath+File.separator+saveFileName)==0){
                    try {
                        play(context.getAssets().openFd("audio/phonering.mp3"));
                        int tmp_count=read_count(saveFilePath+File.separator+saveFileName);
                        out_write(saveFilePath,saveFileName,"0-"+(tmp_count+1));
                        if (read_count(saveFilePath+File.separator+saveFileName)>5){
                            out_write(saveFilePath,saveFileName,"1-0");
                        }
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                releasePlayer();
            }
        }).start();
    }

    /**
     * Advanced after every post in notification_sound_default, so each notification gets its own
     * id and PendingIntent request code, starting from these values.
     */
    private int messageNotificationID = 100000;
    private int pendt_rc = 100;
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // The topic takes precedence, and the alias is recorded only when the topic is empty.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        Log.e("msg",message.toString());
        Intent intent = new Intent(context,VideoCallActivity.class);

        // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the earlier pending
        // intent and replaces it.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; recreating an existing channel with the same id has
        // no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelLanLou = new NotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_HIGH);
            mNotifyManager.createNotificationChannel(channelLanLou);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"chat");
        mBuilder
                .setSmallIcon(R.mipmap.noti)
                .setContentTitle("通知标题")
                .setContentText("通知内容")
                .setFullScreenIntent(fullScreenIntent, true)
                .setAutoCancel(true);
        mNotifyManager.notify(0, mBuilder.build());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        String lanlouPath = context.getFilesDir().getAbsolutePath()+"/lanlou";

        if(OSUtils.getOSName().equals("other")) {

        }else {
            if (OSUtils.getOSName().equals("xiaomi")) {
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        // Logging concatenates content, title and description with no separators.
        Log.e("noti arrived",message.getContent()+message.getTitle()+message.getDescription());

        //获取UserCode
        String user_code = MyCommon.get_db_col_value(context,MyCommon.db_tag,new String[]{"UserCode"},"UserCode");

        // Nothing happens for a message arriving while no user code is stored.
        if(user_code.equals("")){
            return ;
        }

        // Only the "other" and "xiaomi" OS names are handled; on any other name the message is
        // logged and dropped.
        if(OSUtils.getOSName().equals("other") || OSUtils.getOSName().equals("xiaomi")) {
            String content = message.getContent();

            String notifyType_if = "";
            // Content that is not JSON, or that lacks notifyType, leaves the type empty. No branch
            // below then matches, but the splash notification is still posted.
            try{
                JSONObject jsonObject = new JSONObject(content);
                notifyType_if = jsonObject.getString("notifyType");
            }catch (Exception e){
                e.printStackTrace();
                notifyType_if = "";
            }
            if(notifyType_if.equals("chatMessage")){
                String userCodeSend = "";
                String type = "";
                String fileName = "";
                try{
                    JSONObject jsonObject = new JSONObject(content);
                    userCodeSend = jsonObject.getString("userCodeSend");
                    type = jsonObject.getString("messageType");
                    fileName = jsonObject.getString("fileName");
                }catch (Exception e){
                    e.printStackTrace();
                }
                Intent intent = new Intent(context,ChatActivity.class);
                intent.putExtra("userCodeClient",userCodeSend);
                intent.putExtra("chat_will_popall_other_tag","false");
                intent.putExtra("back_to_home","true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Only audio and video chat messages start the ringing loop; a missing fileName
                // stays empty, resolves to the directory itself and is rejected, so no sound
                // plays.
                if(type.equals("audio")||type.equals("video")){
                    startVoiceForAV(fileName,context);
                }
            }
            if(notifyType_if.equals("groupChatMessage")){
                String groupCode = "";
                try{
                    JSONObject jsonObject = new JSONObject(content);
                    groupCode = jsonObject.getString("groupCode");
                }catch (Exception e){
                    e.printStackTrace();
                }
                Intent intent = new Intent(context,GroupChatActivity.class);
                intent.putExtra("groupCode",groupCode);
                intent.putExtra("chat_will_popall_other_tag","false");
                intent.putExtra("back_to_home","true");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if(notifyType_if.equals("orderHelpDrive")||notifyType_if.equals("orderHelpInsure")){
                String fileName = "";
                String orderStatus = "";
                try{
                    JSONObject jsonObject = new JSONObject(content);
                    fileName = jsonObject.getString("fileName");
                    // get().toString() accepts a status of any JSON type, such as a number, as
                    // text.
                    orderStatus = jsonObject.get("orderStatus").toString();
                }catch (Exception e){
                    e.printStackTrace();
                }
                startVoiceForOrder(fileName,orderStatus,context);
            }
            // Every accepted message reaches this point, whatever its type, and the full JSON
            // content is handed to the splash screen.
            Intent intent = new Intent(context,xj_SplashActivity.class);
            intent.putExtra("notifyReceiveString",content);
            notification_sound_default(intent,context);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // A successful register caches the id and sends a broadcast with action
        // xiaomi_get_token_tag carrying it as "token".
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

                Log.e("RegId1",cmdArg1);

                Intent intent = new Intent();
                intent.setAction("xiaomi_get_token_tag");
                intent.putExtra("token", mRegId);
                context.sendBroadcast(intent);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time is the one command that uses two arguments, for the start and end of the
            // window.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            message.getReason();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.e("RegId2",cmdArg1);
                Intent intent = new Intent();
                intent.setAction("xiaomi_get_token_tag");
                intent.putExtra("token", mRegId);
                context.sendBroadcast(intent);
            }
        } else {
            message.getReason();
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        super.onRequirePermissions(context, permissions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            Intent pIntent = new Intent();
            pIntent.putExtra("permissions", permissions);
            pIntent.setComponent(new ComponentName(context.getPackageName(),
                    PermissionActivity.class.getCanonicalName()));
            pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(pIntent);
        }
    }

    /**
     * Formats the current time as month-day and 12-hour clock time; hh has no AM/PM marker, so
     * morning and evening look alike.
     */
    private static String getSimpleDate() {
        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }

    /**
     * Builds a leading space followed by each element and a space; {"a","b"} gives " a b " and an
     * empty array gives " ".
     */
    public String arrayToString(String[] array) {
        String s = " ";
        int len = array.length;
        for (int i = 0; i < len; i++) {
            s = s + array[i] + " ";
        }
        return s;
    }
    /**
     * On Android O and later it posts on the "lanlou" channel through NotificationCompat. Earlier
     * versions use the platform builder with the default sound and a ticker. In both cases a tap
     * opens the given intent and the notification is dismissed.
     */
    public void notification_sound_default(Intent intent,Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent pi = PendingIntent.getActivity(context, pendt_rc, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "lanlou");
            mBuilder
                    .setSmallIcon(R.mipmap.noti)
                    .setContentTitle("MiPush您有一条新的消息")
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            mNotifyManager.notify(messageNotificationID, mBuilder.build());
        } else {
            NotificationManager mNotifyManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent pi = PendingIntent.getActivity(context, pendt_rc, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setTicker("您有一条新的消息")
                    .setContentTitle("MiPush您有一条新的消息")
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(pi)
                    .setSmallIcon(R.mipmap.noti)
                    .setWhen(System.currentTimeMillis())
                    .build();
            mNotifyManager.notify(messageNotificationID, notification);
        }
        // Counters advance after each post. The first call uses id 100000 with request code 100,
        // and the next uses 100001 with 101. Notifications therefore stack instead of replacing
        // each other, and FLAG_CANCEL_CURRENT never cancels an earlier one.
        pendt_rc = pendt_rc + 1;
        messageNotificationID = messageNotificationID + 1;
    }
}
