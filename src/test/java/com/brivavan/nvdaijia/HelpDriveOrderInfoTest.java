/*
 * Opens single orders on the customer's detail screen through Mine › 代驾订单, with each order seeded
 * straight into the backend at a chosen status. Each test checks which status text and buttons the
 * customer sees, then drives one action. The actions are prepaying without a successful payment,
 * paying with one, cancelling, and cancelling after the backend status has moved on. Payment
 * success is switched by PayTask.paidForTests, which the base class resets after each test.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;
import com.brivavan.nvdaijia.mine.pay.PayResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** the order detail, customer side: the driver, the times, and the buttons of each status. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveOrderInfoTest extends HelpDriveTestBase {

    @Test
    public void showsTheReceivedOrderWithItsDriverAndPrepayingFailsUnpaid() throws Exception {
        Store.Order order = order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 12);
        order.receiveTime = "2024-05-01 09:35:00";
        HelpDriveOrderInfoActivity info = openOrder(order);
        assertEquals("代驾状态：已接单", text(info, R.id.tv_status));
        assertEquals("小李", text(info, R.id.tv_user));
        assertEquals("小芳", text(info, R.id.tv_serve));
        // The receive time is shown without its seconds.
        assertEquals("2024-05-01 09:35", text(info, R.id.tv_receive_time));
        assertEquals("达到地：北京西站", text(info, R.id.tv_nameEnd));
        // The seeded price of 49 is shown with two decimals.
        assertEquals("¥49.00", text(info, R.id.tv_xiaoji));
        assertEquals(View.GONE, info.findViewById(R.id.ll_serve_bottom).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_cancel_customer).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.btn_pay).getVisibility());

        tap(info, R.id.btn_pay_beforehand);
        // Item 0 of the payment choice is taken; with paidForTests left false the payment fails
        // and the order stays not prepaid.
        assertEquals("支付失败", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        assertEquals(0, order.isBeforehandPay);
    }

    @Test
    public void paysAnOrderWaitingForPaymentWhenAlipayAnswersPaid() throws Exception {
        Store.Order order = order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 14);
        HelpDriveOrderInfoActivity info = openOrder(order);
        assertEquals("代驾状态：待付款", text(info, R.id.tv_status));
        assertEquals(View.GONE, info.findViewById(R.id.btn_cancel_customer).getVisibility());
        // Makes the payment report success, so paying leads on to the result screen.
        PayTask.paidForTests = true;
        tap(info, R.id.btn_pay);
        assertEquals("付款成功", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        assertEquals(PayResultActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelsAWaitingOrder() throws Exception {
        Store.Order order = order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 11);
        HelpDriveOrderInfoActivity info = openOrder(order);
        assertEquals(View.GONE, info.findViewById(R.id.ll_serve_part).getVisibility());
        // A waiting order offers the customer's cancel button, which is confirmed through the
        // dialog's OK.
        tap(info, R.id.btn_cancel_customer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> text(info, R.id.tv_status).equals("代驾状态：已取消（用户）"), 5000);
        assertEquals("代驾状态：已取消（用户）", text(info, R.id.tv_status));
        // 17 is the user-cancelled status in the backend.
        assertEquals(17, order.status);
        assertEquals(View.GONE, info.findViewById(R.id.btn_cancel_customer).getVisibility());
    }

    @Test
    public void refusesToCancelOnceTheDriverHasStarted() throws Exception {
        Store.Order order = order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 12);
        HelpDriveOrderInfoActivity info = openOrder(order);
        // The backend's record moves to 13 under the store's lock while the screen still shows the
        // accepted status, so the cancel request must be refused and leave 13 alone.
        synchronized (backend.store()) {   // meanwhile the driver starts the service
            order.status = 13;
        }
        tap(info, R.id.btn_cancel_customer);
        assertEquals("订单状态已变更", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick()));
        assertEquals(13, order.status);
    }
}
