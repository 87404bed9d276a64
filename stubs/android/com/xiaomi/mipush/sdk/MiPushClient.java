// Stand-in for the Xiaomi push SDK: registration hands out a per-install id through the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {

    private MiPushClient() {
    }

    /**
     * There is no push server here: the registration id is made once per install and app id and
     * kept in preferences, whatever ids the app is deployed with. The result reaches the app's
     * PushMessageReceiver as a "register" command, result 0 with the id as argument.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences sp = app.getSharedPreferences("stub_mipush", Context.MODE_PRIVATE);
        String regId = sp.getString("regId_" + appId, "");
        if (regId.equals("")) {
            regId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("regId_" + appId, regId).apply();
        }
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(regId);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(app.getPackageName());
        intent.putExtra("mipush_type", "register");
        intent.putExtra("command", "register");
        intent.putExtra("result_code", 0L);
        intent.putStringArrayListExtra("arguments", arguments);
        app.sendBroadcast(intent);
    }
}
