package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderActivity;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;
import com.brivavan.nvdaijia.pushService.HmsPushService;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;
import com.brivavan.nvdaijia.webrtc.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

import stubbackend.Store;

/** push tokens (login, settings refresh, MiPush's permission request) and push messages and their taps. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** As the Xiaomi SDK hands something to the app's PushMessageReceiver. */
    private void miPush(String type, String extra, Object value) {
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()).putExtra("mipush_type", type);
        if (value instanceof String[]) {
            intent.putExtra(extra, (String[]) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The one notification on screen, with this title. */
    private Notification onlyNotification(String title) {
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        return n;
    }

    /** Taps the notification: the launcher gets its intent and the tabs open what it names; returns that. */
    private Intent tap(Notification n) {
        notifications.cancelAll();
        Intent saved = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(xj_SplashActivity.class.getName(), saved.getComponent().getClassName());
        BaseTabActivity tabs = follow(Robolectric.buildActivity(xj_SplashActivity.class, saved).setup().get(), BaseTabActivity.class);
        return shadowOf(tabs).getNextStartedActivity();
    }

    @Test
    public void settingsRefreshSendsTheHuaweiTokenWithUpdateRegId() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        Store.User user = backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = follow(logIn("driver01", "secret1"), BaseTabActivity.class);
        assertEquals("", user.regId);
        tap(tabs, R.id.four_layout);
        tap(tabs, R.id.rl_setup);
        SetupCenterActivity setup = followWhenStarted(tabs, SetupCenterActivity.class);
        TextView label = setup.findViewById(R.id.tv_regId);
        assertEquals("未知", label.getText().toString());

        // the user allows storage now, then asks for the push parameters to be updated
        shadowOf(app).grantPermissions(STORAGE);
        setup.onRequestPermissionsResult(100, STORAGE, GRANTED);
        tap(setup, R.id.rl_regId);
        SessionTest.shownCustomDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> !MyCommon.get_sp(setup, "FrontUser", "regId").equals(""), 5000);

        assertEquals("已获取", label.getText().toString());
        assertEquals("huawei", user.appOs);
        assertFalse(user.regId.isEmpty());
        assertEquals(user.regId, MyCommon.get_sp(setup, "FrontUser", "regId"));
    }

    @Test
    public void whenMiPushAsksForPermissionsTheGrantRegistersAndLoginSendsTheToken() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        Store.User user = backend.addUser("driver01", "secret1", "小王");
        LoginActivity login = follow(Robolectric.buildActivity(xj_SplashActivity.class).setup().get(), LoginActivity.class);
        miPush("permissions", "permissions", STORAGE);
        PermissionActivity ask = follow(login, PermissionActivity.class);
        shadowOf(app).grantPermissions(STORAGE);
        ask.onRequestPermissionsResult(1, STORAGE, GRANTED);
        assertTrue(ask.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        miPush("permissions", "permissions", STORAGE);   // asked again once granted: the screen closes at once
        assertTrue(follow(login, PermissionActivity.class).isFinishing());

        type(login, R.id.et_id, "driver01");
        type(login, R.id.et_pwd, "secret1");
        tap(login, R.id.btn_dl);
        idleUntil(() -> !MyCommon.get_sp(login, "FrontUser", "userCode").equals(""), 5000);
        assertEquals("xiaomi", user.appOs);
        assertFalse("no token was sent with the login", user.regId.isEmpty());
        assertEquals(user.regId, MyCommon.get_sp(login, "FrontUser", "regId"));
    }

    @Test
    public void aHuaweiChatPushOpensTheChatWhenTapped() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        logIn("driver01", "secret1");
        String data = "{\"notifyType\":\"chatMessage\",\"userCodeSend\":\"U7\",\"userCodeReceive\":\"" + me.userCode
                + "\",\"message\":\"你好\",\"messageType\":\"text\",\"fileName\":\"n1\"}";
        Robolectric.buildService(HmsPushService.class,
                new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtra("data", data)).create().startCommand(0, 1);

        Notification n = onlyNotification("Hms您有一条新的消息");
        assertEquals(data, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notifyReceiveString"));
        Intent chat = tap(n);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("U7", chat.getStringExtra("userCodeClient"));
    }

    @Test
    public void miPushNoticesRouteToTheirScreensOnlyWhenLoggedIn() throws Exception {
        String group = "{\"notifyType\":\"groupChatMessage\",\"groupCode\":\"G5\",\"fileName\":\"n2\"}";
        miPush("arrived", "content", group);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Store.User me = backend.addUser("driver01", "secret1", "小王");
        logIn("driver01", "secret1");
        miPush("arrived", "content", group);
        Intent groupChat = tap(onlyNotification("MiPush您有一条新的消息"));
        assertEquals(GroupChatActivity.class.getName(), groupChat.getComponent().getClassName());
        assertEquals("G5", groupChat.getStringExtra("groupCode"));

        miPush("arrived", "content", "{\"notifyType\":\"orderHelpDrive\",\"orderStatus\":\"waitReceiptOrder\",\"fileName\":\"n3\"}");
        Intent orders = tap(onlyNotification("MiPush您有一条新的消息"));
        assertEquals(HelpDriveWaitReceiptOrderActivity.class.getName(), orders.getComponent().getClassName());
        miPush("arrived", "content", "{\"notifyType\":\"orderHelpInsure\",\"orderStatus\":\"hadOrder\",\"fileName\":\"n5\"}");
        Intent insureOrders = tap(onlyNotification("MiPush您有一条新的消息"));
        assertEquals(HelpInsureOrderActivity.class.getName(), insureOrders.getComponent().getClassName());

        // a call rings until its notice is tapped; the call screen gets the caller as the other side
        miPush("arrived", "content", "{\"notifyType\":\"chatMessage\",\"userCodeSend\":\"U7\",\"userCodeReceive\":\""
                + me.userCode + "\",\"message\":\"call-1\",\"messageType\":\"video\",\"fileName\":\"n4\"}");
        Intent call = tap(onlyNotification("MiPush您有一条新的消息"));
        assertEquals(VideoActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(me.userCode, call.getStringExtra("userCodeSend"));
        assertEquals("U7", call.getStringExtra("userCodeReceive"));
        assertEquals("call-1", call.getStringExtra("callerId"));
        File ring = new File(app.getFilesDir(), "nvdaijia/n4");
        assertEquals("1-0", new String(Files.readAllBytes(ring.toPath()), "UTF-8"));

        miPush("passthrough", "content", "{}");
        PendingIntent fullScreen = shadowOf(notifications).getAllNotifications().get(0).fullScreenIntent;
        assertNotNull(fullScreen);
        assertEquals(VideoCallActivity.class.getName(), shadowOf(fullScreen).getSavedIntent().getComponent().getClassName());
    }
}
