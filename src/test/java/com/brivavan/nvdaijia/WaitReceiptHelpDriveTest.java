/*
 * Checks the customer's waiting screen after a help-drive order: while the order is open the
 * screen must keep waiting, once the backend marks it accepted it must open the order details, and
 * the back button must ask before it cancels. Order states are read and set straight on the stub
 * backend: 11 while waiting, 12 once accepted and 17 once cancelled, as the assertions show.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.brivavan.nvdaijia.find.WaitReceiptHelpDriveActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** after ordering, the customer waits (polling every 3 s) until the driver accepts, or cancels. */
@RunWith(RobolectricTestRunner.class)
public class WaitReceiptHelpDriveTest extends HelpDriveTestBase {

    @Test
    public void waitsUntilTheDriverAcceptsThenOpensTheOrder() throws Exception {
        driver("driver01", "小芳", "女", 39, 5, 5, 100);
        WaitReceiptHelpDriveActivity wait = placeOrder();
        idleUntil(() -> false, 1000);   // the first poll: still waiting
        assertFalse(wait.isFinishing());

        // The order just placed is the backend's only one, hence index 0.
        Store.Order order = backend.store().orders.get(0);
        synchronized (backend.store()) {   // the driver accepts (the driver's screens are another issue's)
            order.status = 12;
            order.receiveTime = "2024-05-01 09:35:00";
        }
        // 8 s gives the screen time for at least one more 3 s poll, and a bit more, after the
        // status turns 12.
        idleUntil(wait::isFinishing, 8000);
        HelpDriveOrderInfoActivity info = follow(wait, HelpDriveOrderInfoActivity.class);
        // The details screen loads the order on its own, so its status is awaited before the texts
        // are compared.
        idleUntil(() -> text(info, R.id.tv_status).length() > 0, 5000);
        assertEquals("代驾状态：已接单", text(info, R.id.tv_status));
        assertEquals("小芳", text(info, R.id.tv_serve));
    }

    @Test
    public void backAsksBeforeItCancelsTheOrder() throws Exception {
        driver("driver01", "小芳", "女", 39, 5, 5, 100);
        WaitReceiptHelpDriveActivity wait = placeOrder();
        tap(wait, R.id.ib_back);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认取消订单吗？", text(ask.getWindow().getDecorView(), R.id.tv_dialog_message));
        // Declining must leave both the screen and the order as they were; the half-second wait
        // below gives a cancel sent by mistake time to arrive.
        ask.findViewById(R.id.btn_dialog_cancel).performClick();
        idleUntil(() -> false, 500);
        assertFalse(wait.isFinishing());
        assertEquals(11, backend.store().orders.get(0).status);

        tap(wait, R.id.ib_back);
        // Confirming sends the cancel; the screen then finishes and the backend order reads 17.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(wait::isFinishing, 5000);
        assertEquals(17, backend.store().orders.get(0).status);
    }
}
