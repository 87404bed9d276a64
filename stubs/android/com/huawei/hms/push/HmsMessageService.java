// Stand-in for Huawei HMS push: the service base class that turns push intents into callbacks.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with action com.huawei.push.action.MESSAGING_EVENT. Extras: "token" -> onNewToken;
 * "data" and/or "notification_body" -> onMessageReceived.
 */
public class HmsMessageService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                onNewToken(token);
            }
            String data = intent.getStringExtra("data");
            String body = intent.getStringExtra("notification_body");
            if (data != null || body != null) {
                onMessageReceived(new RemoteMessage(data,
                        body != null ? new RemoteMessage.Notification(body) : null));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
