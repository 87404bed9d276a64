// Stand-in for Huawei HMS push: hands out a push token made once per install and app id.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Blocking call, so it refuses the main thread, as does an empty scope. There is no push
     * server here: the token is made on first request for the app id (whatever the app is
     * deployed with) and kept in preferences.
     */
    public String getToken(String appId, String scope) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getToken must not be called on the main thread");
        }
        if (TextUtils.isEmpty(scope)) {
            throw new IllegalArgumentException("scope is empty");
        }
        SharedPreferences sp = context.getSharedPreferences("stub_hms_push", Context.MODE_PRIVATE);
        String key = "token_" + appId + "_" + scope;
        String token = sp.getString(key, "");
        if (token.equals("")) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, token).apply();
        }
        return token;
    }
}
