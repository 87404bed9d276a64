/*
 * Holds app-wide settings and helpers used by pages, services and providers. It covers server
 * hosts and ports, push keys, and local-database constants, plus MD5 signing, SharedPreferences
 * and ContentResolver access to the single FrontData row, and org.json to Map conversion. It also
 * includes socket reply reading, date and version formatting, input checks and process or service
 * state queries. Nearly everything is static; only the selected color and size ids live on a
 * lazily created shared instance.
 */
package com.brivavan.nvdaijia.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 公共参数与工具方法：服务器地址、签名、SharedPreferences、本地数据库、json 转换、日期格式等。
 * 地址与端口是字段（MyCommon.getServerHost），默认指向本机，测试时改成替代服务器的端口。
 */
public class MyCommon {

    // 接口与图片地址（getHttpUrl = getHttpHost + "Controller/Action"，图片 = getImgHost + 相对路径）
    public static String getHttpHost = "http://127.0.0.1:8080/";
    public static String getImgHost = "http://127.0.0.1:8080/";
    // 通知 socket（ServiceMain）
    public static String getServerHost = "127.0.0.1";
    public static int getServerPort = 9501;
    // 聊天 socket（ChatActivity、GroupChatActivity）
    public static String getChatHost = "127.0.0.1";
    public static int getChatPort = 9502;

    // 推送参数，随部署配置
    public static String xiaomi_APP_ID = "";
    public static String xiaomi_APP_KEY = "";
    public static String huawei_appid = "";

    // 本地数据库：只有一行，Id 与 Tag 都是 db_tag
    public static Integer db_tag = 1;
    public static String db_authority = "com.brivavan.nvdaijia.provider";
    public static String db_database_name = "nvdaijia.db";
    public static int db_database_version = 1;
    public static String db_table_name = "FrontData";

    private static MyCommon instance;
    // 颜色、尺码的选中 id，"" 为未选
    private String ys_id = "";
    private String cm_id = "";

    /**
     * Synchronized so two threads calling at once cannot create two instances with separate
     * selection state.
     */
    public static synchronized MyCommon sharedInstance() {
        if (instance == null) {
            instance = new MyCommon();
        }
        return instance;
    }

    public void set_ys_id(String id) {
        ys_id = id;
    }

    public String get_ys_id() {
        return ys_id;
    }

    public void set_cm_id(String id) {
        cm_id = id;
    }

    public String get_cm_id() {
        return cm_id;
    }

    /**
     * The host must end with "/"; getHttpUrl("User/Login") gives getHttpHost + "User/Login".
     */
    public static String getHttpUrl(String path) {
        return getHttpHost + path;
    }

    // 请求时间戳，也用作本地消息的 createTime
    public static String getTimestr() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; it uses the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // 签名：时间戳的 MD5（32 位小写），服务器端同样校验
    public static String getSign(String timeStr) {
        return md5(timeStr);
    }

    /**
     * Same MD5 as getSign, applied to any parameter string instead of a timestamp.
     */
    public static String getSign2(String param) {
        return md5(param);
    }

    /**
     * Each of the 16 digest bytes is masked with 0xff to 0-255 and printed as two hex digits,
     * giving 32 characters, so byte -1 becomes "ff". Any failure yields "".
     */
    private static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 扩展名（不带点）："p/x.jpg" -> "jpg"
    public static String getExtensionName(String path) {
        // A trailing dot gives "" ("a." -> ""), as does a path with no dot or null.
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > -1 && dot < path.length() - 1) {
                return path.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Mode 0 is MODE_PRIVATE; a missing file or key reads as "", which callers treat as "not set".
     */
    public static String get_sp(Context context, String file, String key) {
        return context.getSharedPreferences(file, 0).getString(key, "");
    }

    public static void clear_sp(Context context, String file) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, 0).edit();
        editor.clear();
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }

    // json 数组 -> 可修改的 Map 列表，值保持 org.json 的类型（JSONObject、JSONArray、Integer ...）
    public static List getlistForJson(String jsonStr) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(getMapForJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Invalid JSON gives an empty map, and JSON null stays JSONObject.NULL, which is why the flow
     * layouts check for it.
     */
    public static Map getMapForJson(String jsonStr) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jsonObject.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    // 从 socket 读一条 json 应答：读到的字节拼起来直到成为一个完整的 json 对象，
    // 所以分几次到达或长于 buffer 的应答也是完整的。流结束时 read 返回 -1，Arrays.copyOf 抛异常。
    public static String readJsonReply(InputStream in, byte[] buffer) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (true) {
            int length = in.read(buffer);
            received.write(Arrays.copyOf(buffer, length));
            String reply = new String(received.toByteArray()).trim();
            try {
                new JSONObject(reply);
                return reply;
            } catch (JSONException e) {
                // 还不完整，继续读
            }
        }
    }

    // dp -> px 的比例
    public static float getScreenRate(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidthPX(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // 服务器时间（yyyy-MM-dd HH:mm:ss，或带 T）显示到分钟
    public static String dealDateFormatMin(String time) {
        return dealDate(time, "yyyy-MM-dd HH:mm");
    }

    public static String dealDateFormat(String time) {
        return dealDate(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Input is read as yyyy-MM-dd HH:mm:ss after replacing T with a space; trailing text such as
     * fractions is ignored by parse. Unparseable input, including null, is returned unchanged.
     */
    private static String dealDate(String time, String format) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.replace('T', ' '));
            return new SimpleDateFormat(format).format(date);
        } catch (Exception e) {
            return time;
        }
    }

    // 本地数据库中第 tag 行某一列的值，没有时返回 ""
    public static String get_db_col_value(Context context, Integer tag, String[] projection, String column) {
        String value = "";
        Uri uri = Uri.parse("content://" + db_authority + "/" + db_table_name + "/" + tag);
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String v = cursor.getString(cursor.getColumnIndex(column));
                if (v != null) {
                    value = v;
                }
            }
            cursor.close();
        }
        return value;
    }

    // 退出登录：清空第 tag 行（列都是 NOT NULL，写空字符串）
    public static void set_db_col_empty(Context context, Integer tag) {
        ContentValues values = new ContentValues();
        values.put("UserCode", "");
        values.put("ChatCurrentUserCode", "");
        values.put("ChatPageIsTop", "");
        values.put("ChatType", "");
        values.put("Chat", "");
        Uri uri = Uri.parse("content://" + db_authority + "/" + db_table_name + "/" + tag);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Accepts 11 digits starting with 1 and then 3-9; "13000000000" passes, while "12000000000"
     * and 10-digit strings fail.
     */
    public static boolean isMobile(String str) {
        return str != null && Pattern.matches("^1[3-9]\\d{9}$", str);
    }

    /**
     * ASCII letters and digits only; "+" requires at least one character, so "" is false.
     */
    public static boolean isLetterDigit(String str) {
        return str != null && Pattern.matches("^[a-zA-Z0-9]+$", str);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isServiceWork(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 running services are examined; on recent Android versions the list holds
        // only this app's own services.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo info : list) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isProcessWork(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only at exactly IMPORTANCE_FOREGROUND; a visible but not focused app returns false.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    // 版本比较：newVersion 大于 oldVersion 返回 1，相等 0，小于 -1
    public static int checkVersionNameDaxiao(String newVersion, String oldVersion) {
        String[] a = newVersion.split("\\.");
        String[] b = oldVersion.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Always two decimals with DecimalFormat's default half-even rounding: 2 -> "2.00", 3.14159 ->
     * "3.14".
     */
    public static String formatTwo(double d) {
        return new DecimalFormat("0.00").format(d);
    }

    // 状态栏颜色，占位 view 同色
    public static void setStatusBarBgColor(View view, Activity activity, Context context, int colorRes) {
        int color = context.getResources().getColor(colorRes);
        // setStatusBarColor needs API 21 or higher; the optional view gets the same color so a
        // placeholder under a transparent bar matches.
        activity.getWindow().setStatusBarColor(color);
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }
}
