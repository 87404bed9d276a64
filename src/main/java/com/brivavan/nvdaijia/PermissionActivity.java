/*
 * Requests a permission list passed in the launching intent and then closes itself; when at least
 * one permission comes back granted, it re-initialises push through LoginActivity.reInitPush.
 */
package com.brivavan.nvdaijia;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.brivavan.nvdaijia.registerLogin.LoginActivity;

public class PermissionActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // 有任一权限未授予时申请全部权限
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            // On API 23 and above, the first ungranted entry triggers a request for the whole
            // array and returns, keeping the activity open until the result arrives; otherwise the
            // activity finishes at once.
            for (int i = 0; i < permissions.length; i++) {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    return;
                }
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            boolean result = false;
            // result becomes true if any single permission is granted, so a mix of granted and
            // denied results still calls reInitPush.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                }
            }

            if (result) {
                Log.w("PermissionActivity", "Permissions granted:");
                LoginActivity.reInitPush(this);
            }

            finish();
        }
    }
}
