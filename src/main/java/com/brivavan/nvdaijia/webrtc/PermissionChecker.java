/*
 * Checks runtime permissions and asks the system only for those not yet granted, then reports
 * through a two-method callback. verifyPermissions answers at once when nothing is missing.
 * Otherwise it keeps the callback in one field until the hosting Activity forwards its
 * onRequestPermissionsResult here, which then sorts each permission into granted or denied. Only
 * one pending request is tracked, so a second verifyPermissions before the result arrives replaces
 * the first callback.
 */
package com.brivavan.nvdaijia.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * 运行时权限：全部已授权直接回调，否则向系统申请，结果在 onRequestPermissionsResult 里回调
 */
public class PermissionChecker {
    /**
     * onRequestPermissionsResult ignores any result code other than this one.
     */
    private static final int REQUEST_MULTIPLE_PERMISSION = 100;
    private VerifyPermissionsCallback callbackMultiple;

    public void verifyPermissions(Activity activity, String[] permissions, VerifyPermissionsCallback callback) {
        String[] denied = getDeniedPermissions(activity, permissions);
        if (denied.length > 0) {
            // 记住回调，等系统返回结果
            callbackMultiple = callback;
            ActivityCompat.requestPermissions(activity, denied, REQUEST_MULTIPLE_PERMISSION);
        } else {
            callback.onPermissionAllGranted();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_MULTIPLE_PERMISSION || callbackMultiple == null) {
            return;
        }
        // The callback is cleared before it runs, so a repeated result for the same request finds
        // null and returns.
        VerifyPermissionsCallback callback = callbackMultiple;
        callbackMultiple = null;
        // 申请被打断时 grantResults 为空，按未授权处理
        ArrayList<String> denied = new ArrayList<String>();
        // Example: permissions [CAMERA, RECORD_AUDIO] with grantResults [GRANTED] reports
        // RECORD_AUDIO denied. If permissions itself comes back empty, nothing is added and all
        // granted is reported.
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.size() > 0) {
            callback.onPermissionDeny(denied.toArray(new String[0]));
        } else {
            callback.onPermissionAllGranted();
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return getDeniedPermissions(context, permissions).length == 0;
    }

    private static String[] getDeniedPermissions(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    public interface VerifyPermissionsCallback {
        void onPermissionAllGranted();

        void onPermissionDeny(String[] permissions);
    }
}
