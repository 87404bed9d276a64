// Stand-in for the Xiaomi push SDK: the receiver base class that turns push broadcasts into callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives ACTION_RECEIVE_MESSAGE broadcasts sent to the app's own package. The extra "mipush_type"
 * says what arrived:
 * "register" / "command": extras "command", "arguments" (String ArrayList), "result_code" (long),
 * "reason" -> onReceiveRegisterResult + onCommandResult / onCommandResult;
 * "passthrough" / "arrived" / "clicked": extras "topic", "alias", "content", "title",
 * "description" -> onReceivePassThroughMessage / onNotificationMessageArrived / onNotificationMessageClicked;
 * "permissions": extra "permissions" (String array) the SDK lacks -> onRequirePermissions.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("mipush_type");
        if (type == null) {
            return;
        }
        switch (type) {
            case "register":
            case "command": {
                ArrayList<String> arguments = intent.getStringArrayListExtra("arguments");
                MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra("command"),
                        arguments != null ? arguments : new ArrayList<String>(),
                        intent.getLongExtra("result_code", 0L), intent.getStringExtra("reason"));
                if (type.equals("register")) {
                    onReceiveRegisterResult(context, message);
                }
                onCommandResult(context, message);
                break;
            }
            case "passthrough":
                onReceivePassThroughMessage(context, toMessage(intent));
                break;
            case "arrived":
                onNotificationMessageArrived(context, toMessage(intent));
                break;
            case "clicked":
                onNotificationMessageClicked(context, toMessage(intent));
                break;
            case "permissions":
                onRequirePermissions(context, intent.getStringArrayExtra("permissions"));
                break;
            default:
                break;
        }
    }

    private static MiPushMessage toMessage(Intent intent) {
        return new MiPushMessage(intent.getStringExtra("topic"), intent.getStringExtra("alias"),
                intent.getStringExtra("content"), intent.getStringExtra("title"),
                intent.getStringExtra("description"));
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
