/*
 * Covers how a message from another user reaches a logged-in user while the background service is
 * running. The recorded service intent is started by hand, and the other side's messages are
 * posted through the backend. With no chat open, a message becomes one notification whose content
 * intent opens that chat. With the chat on top, the chat takes the message and nothing is
 * notified. Once the chat is paused, a message brings a single vibration and a notification. The
 * @After hook destroys the service, and MessageTestBase closes the screens.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.service.ServiceMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubbackend.Store;

/** the background notification socket turns a message into a notification that opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotifyTest extends MessageTestBase {

    /**
     * Null until startService runs, which is why stopService checks it.
     */
    private ServiceController<ServiceMain> service;
    private Store.User ann, bob;

    private void users() {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
    }

    /** Starts the service the tab screen asked for, as the system would, and waits for its socket. */
    private void startService() throws Exception {
        // The application's shadow records services started from any of its contexts, so no
        // activity handle is needed.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), start.getComponent().getClassName());
        // Calls onStartCommand with flags 0 and start id 1, as a first start by the system would.
        service = Robolectric.buildService(ServiceMain.class, start).create().startCommand(0, 1);
        // Waits until the backend has seen the service poll for ann, so that messages sent
        // afterwards meet a running poll.
        idleUntil(() -> backend.notifyPolled(ann.userCode), 10000);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aMessageWhileTheChatIsClosedBecomesANotificationThatOpensIt() throws Exception {
        users();
        follow(logIn("ann01", "secret1"), BaseTabActivity.class);
        startService();

        send(bob, ann, "在吗");
        idleUntil(() -> notifications().size() == 1, 10000);
        Notification n = notifications().getAllNotifications().get(0);
        // The expected title carries the service's class name in front of the message text.
        assertEquals("ServiceMain您有一条新的消息", n.extras.getString(Notification.EXTRA_TITLE));
        // The backend's pending count for ann falls to zero once the service has taken the notice.
        idleUntil(() -> backend.pendingNotices(ann.userCode) == 0, 5000);
        assertEquals(0, backend.pendingNotices(ann.userCode));

        // The intent saved inside the notification's PendingIntent is opened through open, so the
        // chat is closed after the test.
        ChatActivity chat = open(shadowOf(n.contentIntent).getSavedIntent(), ChatActivity.class);
        idleUntil(() -> chatRows(chat).getCount() == 1, 5000);
        assertEquals("小波", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("在吗", chatRow(chat, 0).get("message"));
    }

    @Test
    public void theOpenChatTakesItsMessagesAndVibratesOnceWithANoticeWhenItIsNotOnTop() throws Exception {
        users();
        send(bob, ann, "你好");
        // The chat opens with the one earlier message, and the service starts only afterwards.
        ChatActivity chat = chat("ann01", 1);
        startService();

        send(bob, ann, "在吗");
        idleUntil(() -> chatRows(chat).getCount() == 2 && backend.pendingNotices(ann.userCode) == 0, 10000);
        assertEquals(2, chatRows(chat).getCount());
        assertEquals(0, backend.pendingNotices(ann.userCode));
        // No notification is raised while the chat is on top.
        assertEquals(0, notifications().size());

        // Pauses the last opened screen, the chat, so it is no longer on top.
        screens.get(screens.size() - 1).pause();
        send(bob, ann, "人呢");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        idleUntil(() -> shadowOf(vibrator).isVibrating(), 10000);
        assertTrue(shadowOf(vibrator).isVibrating());
        // A repeat of -1 means the vibration pattern plays once.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        assertEquals(1, notifications().size());
    }
}
