/*
 * Checks the new-order alert path. The driver logs in, the service that the tabs screen starts is
 * created by hand from that same intent, and the test waits until the service polls the stub
 * backend's notification channel. A waiting order plus a notice for the driver must then produce
 * both a system notification and a ring, recorded in a file that the backend names. Opening the
 * notification's intent changes that file and lists the waiting order. The service is destroyed in
 * every case, even when an assertion fails.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.service.ServiceMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubbackend.Store;

/** a new order's notice on the notification socket rings and notifies; the tap opens the waiting orders. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveNewOrderAlertTest extends HelpDriveTestBase {

    @Test
    public void aNewOrderRingsAndItsNotificationOpensTheWaitingOrders() throws Exception {
        AtomicInteger plays = new AtomicInteger();
        // Robolectric asks this provider for each data source the media player opens, so the
        // counter records each ring; each source is described as 1000 ms long and ready without
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            plays.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        BaseTabActivity tabs = tabsAs(driver);
        // Robolectric does not run started services by itself, so the test builds ServiceMain from
        // the intent the tabs screen started.
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, shadowOf(tabs).getNextStartedService()).create();
        try {
            // The notice is sent only once the service is polling for this driver, so the service
            // is already listening when it arrives.
            idleUntil(() -> backend.notifyPolled(driver.userCode), 10000);
            order(driver, 11);   // what Order/AddHelpDrive tells the driver
            String fileName = backend.notifyUser(driver.userCode, new JSONObject().put("notifyType", "orderHelpDrive")
                    .put("userCodeSend", customer.userCode).put("userCodeReceive", driver.userCode).put("orderStatus", "waitReceiptOrder"));
            Context app = RuntimeEnvironment.getApplication();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty() && plays.get() > 0, 10000);
            File ring = new File(app.getFilesDir(), "nvdaijia/" + fileName);
            assertTrue(read(ring).startsWith("0-"));

            Notification notice = shadowOf(notifications).getAllNotifications().get(0);
            Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
            assertEquals(HelpDriveWaitReceiptOrderActivity.class.getName(), tapped.getComponent().getClassName());
            // Building the activity from the notification's saved intent does what a tap on the
            // notification would do, and opening it must rewrite the ring file.
            HelpDriveWaitReceiptOrderActivity waits = Robolectric.buildActivity(HelpDriveWaitReceiptOrderActivity.class, tapped).setup().get();
            assertEquals("1-0", read(ring));   // the ring stops
            ListView list = ((PullToRefreshListView) waits.findViewById(R.id.pull_refresh_list)).getRefreshableView();
            idleUntil(() -> rowCount(list) == 1, 5000);
            assertEquals("待接单", text(row(list, 0), R.id.tv_status));
        } finally {
            service.destroy();
        }
    }

    /**
     * Reads the whole file as a string in the platform's default charset.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
