/*
 * Signs a driver in and sets up push messaging before the sign-in is sent. onCreate registers
 * TokenReceiver for token broadcasts and recreates the notification channel. From Android 6.0 it
 * asks for storage permissions before initPushSdk runs; initPushSdk fetches a Huawei token on a
 * worker thread or registers MiPush, and getToken then picks the stored token by OS name for the
 * login and registration requests. A tag-1 login reply is saved to the FrontUser preferences and
 * the content-provider row, a start_socket broadcast is sent and the tab screen opens; two seconds
 * later the activity stack is popped and this screen finishes.
 */
package com.brivavan.nvdaijia.registerLogin;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.aaid.HmsInstanceId;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.BaseTabActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.OSUtils;
import com.brivavan.nvdaijia.common.xj_AM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private EditText et_id;
    private EditText et_pwd;
    private TextView tv_getpwd;
    private Button btn_dl;
    private TextView tv_zhuce;
    TextView tv_version;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver outlives the activity.
     */
    private TokenReceiver  token_receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_id = (EditText)this.findViewById(R.id.et_id);
        et_pwd = (EditText)this.findViewById(R.id.et_pwd);
        tv_getpwd = (TextView)this.findViewById(R.id.tv_getpwd);
        btn_dl = (Button)this.findViewById(R.id.btn_dl);
        tv_zhuce = (TextView)this.findViewById(R.id.tv_zhuce);
        tv_version = (TextView)this.findViewById(R.id.tv_version);
        tv_version.setText(MyCommon.getVersionName(mContext));
        tv_getpwd.setOnClickListener(this);
        btn_dl.setOnClickListener(this);
        tv_zhuce.setOnClickListener(this);

        token_receiver = new LoginActivity.TokenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("xiaomi_get_token_tag");
        intentFilter.addAction("huawei_get_token_tag");
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, token_receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        init_something();
        // Below Android 6.0 permissions are granted at install time, so the push SDK starts at
        // once; otherwise it waits on initPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }else {
            initPushSdk();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(token_receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_getpwd:
                Intent intent_check = new Intent(mContext, CheckIdActivity.class);
                startActivity(intent_check);
                break;

            case R.id.btn_dl:
                denglu_do(); break;

            case R.id.tv_zhuce:
                // regId is whatever token has arrived so far; if none has arrived, or the OS name
                // is not recognised, it is the empty string.
                String os_type = OSUtils.getOSName();
                String regId = getToken();
                Intent intent_zhuce = new Intent(mContext, RegisterActivity.class);
                intent_zhuce.putExtra("os",os_type);
                intent_zhuce.putExtra("regId",regId);
                startActivity(intent_zhuce); break;
        }
    }


    /**
     * Makes sure the provider table has a row. It queries every row and, only when the count is 0,
     * inserts a default row tagged with db_tag that holds userCode, an empty chat list "[]" and
     * empty chat fields; an existing row is left untouched.
     */
    private void init_database(String userCode){
        Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
        //查询数据
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        int count_cursor = cursor.getCount();
        if (count_cursor==0){//如果没有就插入一条
            //进行插入
            ContentValues values = new ContentValues();
            values.put("Tag",MyCommon.db_tag.toString());
            values.put("UserCode",userCode);
            values.put("Chat","[]");
            values.put("ChatCurrentUserCode","");
            values.put("ChatPageIsTop","");
            values.put("ChatType","");
            getContentResolver().insert(uri, values);
        }
        cursor.close();
    }

    /**
     * Writes only the UserCode column of the row addressed by db_tag and leaves the chat fields as
     * they are. It is called right after init_database, so an empty table has gained its row
     * before this write.
     */
    private void update_database(String userCode){
        ContentValues values = new ContentValues();
        values.put("UserCode",userCode);
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority + "/"
                + MyCommon.db_table_name),MyCommon.db_tag.intValue());
        getContentResolver().update(uri, values,null,null);
    }


    /**
     * Both fields are trimmed and must be non-empty. The request carries the sign pair for the
     * current timestamp, the OS name, the push token from getToken, an empty deviceToken and the
     * fixed osType Android.
     */
    private void denglu_do(){
        String id = et_id.getText().toString().trim();
        String pwd = et_pwd.getText().toString().trim();
        if (id.equals("")){
            show_msg("输入代驾号");
            return;
        }
        if (pwd.equals("")){
            show_msg("输入密码");
            return;
        }
        String os_type = OSUtils.getOSName();
        String regId = getToken();
        String timeStr = MyCommon.getTimestr();
        String signStr = MyCommon.getSign(timeStr);
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("timeStr",timeStr);
            jsonObject.put("sign",signStr);
            jsonObject.put("id",id);
            jsonObject.put("pwd",pwd);
            jsonObject.put("appOs",os_type);
            jsonObject.put("regId",regId);
            jsonObject.put("deviceToken","");
            jsonObject.put("osType","Android");
        }catch (Exception e){
            e.printStackTrace();
        }
        com_post_data_json(MyCommon.getHttpUrl("Login/SignIn"),jsonObject,1);
    }



    @Override
    protected void receive_data_json(Object o, int tag) {
        if (tag==1){
            try {
                JSONObject jo = (JSONObject) o;
                JSONObject user = jo.getJSONObject("user");
                // A reply missing any of these keys, or one of the user fields read below, throws
                // before commit, so nothing is stored and the screen stays open.
                int helpdrive_work_status = jo.getInt("helpDriveWorkStatus");
                int helpdrive_serve_status = jo.getInt("helpDriveServeStatus");
                String userCode = user.getString("userCode");
                int isHelpDrive = user.getInt("isHelpDrive");
                //存数据
                SharedPreferences session = getSharedPreferences("FrontUser",MODE_PRIVATE);
                SharedPreferences.Editor editor = session.edit();
                editor.putString("userCode",userCode);
                editor.putString("name",user.get("name").toString());
                editor.putString("headImg",user.get("headImg").toString());
                editor.putString("gender",user.get("gender").toString());
                editor.putString("id",user.get("id").toString());
                editor.putString("appOs",user.get("appOs").toString());
                editor.putString("regId",user.get("regId").toString());
                // Numbers are stored as strings, e.g. isHelpDrive 1 becomes "1".
                editor.putString("isHelpDrive",isHelpDrive+"");
                editor.putString("helpDriveWorkStatus",helpdrive_work_status+"");
                editor.putString("helpDriveServeStatus",helpdrive_serve_status+"");
                // commit writes synchronously, so the values are persisted before the broadcast
                // and the next screen starts.
                editor.commit();

                //判断数据库中是否存在数据并初始化。
                init_database(userCode);
                update_database(userCode);
                sendBroadcast(new Intent("start_socket"));
                Intent intent = new Intent(mContext, BaseTabActivity.class);
                intent.putExtra("notifyReceiveString","");
                startActivity(intent);
                // popAllActivity and finish are deferred by 2000 ms, so this screen is still alive
                // while the tab screen starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        xj_AM.getScreenManager().popAllActivity();
                        finish();
                    }
                },2000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies the token extra into the field that matches the action and ignores any other action.
     * A later broadcast replaces an earlier token, including one written by getHuaweiToken.
     */
    public class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("huawei_get_token_tag")){
                huawei_token =  bundle.getString("token");
                Log.e("huawei_token","token received");
            }
            if (intent.getAction().equals("xiaomi_get_token_tag")){
                xiaomi_token =  bundle.getString("token");
                Log.e("xiaomi_token","token received");
            }
        }
    }


    private void init_something(){
        // 适配 Android 8.0 设备的通知栏，必须设置 channelId 否则无法弹出通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A channel's importance, lights and vibration can't be changed once it exists, so
            // lanlou is deleted and recreated on each start to apply the settings below.
            manager.deleteNotificationChannel("lanlou");
            NotificationChannel channel = new NotificationChannel("lanlou", "通知", android.app.NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("通知描述");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Values alternate off and on durations in milliseconds, starting with a 100 ms wait
            // before the first 200 ms vibration.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(channel);
        }
    }


    /**
     * Huawei devices get an HMS token, while xiaomi and other both register with MiPush, and only
     * from the main process; any other OS name starts no push service.
     */
    private void initPushSdk() {
        Log.e("Device Name", OSUtils.getOSName());
        if (OSUtils.getOSName().equals("huawei")) {//华为判断
            getHuaweiToken();
        }
        //小米推送
        if (OSUtils.getOSName().equals("xiaomi")) {
            if (shouldInit()) {
                MiPushClient.registerPush(this, MyCommon.xiaomi_APP_ID, MyCommon.xiaomi_APP_KEY);
            }
        }

        if (OSUtils.getOSName().equals("other")) {
            if (shouldInit()) {
                MiPushClient.registerPush(this, MyCommon.xiaomi_APP_ID, MyCommon.xiaomi_APP_KEY);
            }
        }
    }



    private String huawei_token = "";
    private String xiaomi_token = "";

    /**
     * 获取华为token
     */
    private void getHuaweiToken(){
        // The token is requested on a separate thread and written straight to huawei_token with no
        // notification, so getToken returns the old value until it lands.
        new Thread() {
            @Override
            public void run() {
                try {
                    huawei_token = HmsInstanceId.getInstance(LoginActivity.this).getToken(MyCommon.huawei_appid, "HCM");
                    Log.e("huawei_token","token requested--");
                } catch (Exception e) {e.printStackTrace();
                }
            }
        }.start();
    }



    /**
     * True only when a running process has both this process id and the package name as its name,
     * i.e. when called from the app's main process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }



    /**
     * Registers MiPush unconditionally, without the OS-name and main-process checks that
     * initPushSdk applies.
     */
    public static void reInitPush(Context context) {
        MiPushClient.registerPush(context, MyCommon.xiaomi_APP_ID, MyCommon.xiaomi_APP_KEY);
    }


    /**
     * huawei maps to huawei_token, xiaomi and other both map to xiaomi_token, and any other name
     * gets the empty string. Each token stays empty until its source delivers one.
     */
    private String getToken() {
        if (OSUtils.getOSName().equals("huawei")) {
            return huawei_token;
        } else if (OSUtils.getOSName().equals("xiaomi")) {
            return xiaomi_token;
        }else if (OSUtils.getOSName().equals("other")) {
            return xiaomi_token;
        }else {
            return "";
        }
    }




    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * initPermission fills this with the permissions not yet granted and clears it first, so
     * repeated calls don't accumulate entries.
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Lets onRequestPermissionsResult ignore results for requests this screen did not make with
     * code 100.
     */
    private final int mRequestCode = 100;
    AlertDialog mPermissionDialog;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initPermission() {
        mPermissionList.clear();//清空没有通过的权限
        //逐个判断你要的权限是否已经通过
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);//添加还未授予的权限
            }
        }
        //申请权限
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // The request completes asynchronously, and push setup then continues only in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {//说明权限都已经通过
            initPushSdk();
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRequestCode == requestCode) {
            boolean hasPermissionDismiss = false;//有权限没有通过
            for (int i = 0; i < grantResults.length; i++) {
                // -1 is PackageManager.PERMISSION_DENIED. A single denial keeps initPushSdk from
                // running for this screen. An empty result array counts as no denial and still
                // starts push.
                if (grantResults[i] == -1) {
                    hasPermissionDismiss = true;
                }
            }
            if (!hasPermissionDismiss) {//权限已经都通过了
                initPushSdk();
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showPermissionDialog() {
        // Built once and reused. Both buttons cancel it first, and the positive one opens this
        // app's system details page, where permissions can be granted by hand.
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }
    //关闭dialog
    private void cancelPermissionDialog() {
        // Relies on showPermissionDialog having built the dialog; until then the field is null.
        mPermissionDialog.cancel();
    }
}
