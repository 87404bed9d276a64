/*
 * Runs the helper's side of an insurance order, switching sessions with tabsAs and tabs while
 * working on the same seeded store order. info opens the detail directly with the order's code.
 * confirm answers each question dialog and waits for the reloaded status, so each status move is
 * checked on screen and in the store. Other tests cover the helper centre's counts and lists, the
 * notice the background service raises for a new order, a customer cancel that lands before an
 * acceptance, and a helper giving back an accepted order.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.brivavan.nvdaijia.find.WaitReceiptHelpInsureActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureCenterActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderInfoActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.service.ServiceMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/**
 * an insurance order's detail (HelpInsureOrderInfoActivity, started with its orderCode extra) for
 * the customer and the helper; a new order's notice; 保险订单 (HelpInsureCenterActivity; nothing
 * in the app opens it, it reads no extras) › 待接订单 / 我的订单.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpInsureServeTest extends HelpInsureTestBase {

    @Test
    public void theCustomerPrepaysAndTheHelperServesUntilPaid() throws Exception {
        Store.User helper = helper("insure01", "小美");
        Store.Order order = insureOrder(helper, 11);
        tabsAs(helper);
        // Status 11 reads as waiting for acceptance, and accepting it stores a receive time.
        HelpInsureOrderInfoActivity serve = info(order);
        assertEquals("待接单", text(serve, R.id.tv_status));
        assertEquals("¥100.00", text(serve, R.id.tv_xiaoji));
        confirm(serve, R.id.btn_receipt, "确认接单吗？", "已接单");
        assertNotNull(order.receiveTime);

        // tabs() logs back in as the customer, whose view of the same order names the helper and
        // offers prepayment.
        tabs();
        HelpInsureOrderInfoActivity mine = info(order);
        assertEquals("小美", text(mine, R.id.tv_serve));
        PayTask.paidForTests = true;
        tap(mine, R.id.btn_pay_beforehand);
        // A successful prepayment sets isBeforehandPay to 1 and records a consumption of the full
        // price of 100.
        assertEquals("付款成功", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        assertEquals(1, order.isBeforehandPay);
        assertEquals(100, backend.store().consumptions.get(0).price, 0);

        tabsAs(helper);
        serve = info(order);
        // With the order prepaid, ending the service goes straight to paid status 15 with an end
        // time, and the end button is hidden.
        confirm(serve, R.id.btn_start, "确认开始服务吗？", "服务中");
        confirm(serve, R.id.btn_end, "确认完成服务吗？", "已付款");
        assertEquals(15, order.status);
        assertNotNull(order.endTime);
        assertEquals(View.GONE, serve.findViewById(R.id.btn_end).getVisibility());
    }

    @Test
    public void theHelpersCentreCountsListsAndOpensTheirOrders() throws Exception {
        Store.User helper = helper("insure01", "小美");
        // This helper has one order at 11 and one at 13; the other helper's order and the drive
        // order must add nothing, so both counters read 1.
        Store.Order waiting = insureOrder(helper, 11);
        insureOrder(helper, 13);
        insureOrder(helper("insure02", "小丽"), 11);
        order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 11);
        tabsAs(helper);
        HelpInsureCenterActivity center = Robolectric.buildActivity(HelpInsureCenterActivity.class).setup().get();
        idleUntil(() -> answered(center), 5000);
        assertEquals("1", text(center, R.id.tv_wait_insure_order));
        assertEquals("1", text(center, R.id.tv_new_insure_order));

        tap(center, R.id.rl_waitReceipt_order);
        HelpInsureWaitReceiptOrderActivity waits = follow(center, HelpInsureWaitReceiptOrderActivity.class);
        ListView list = list(waits);
        idleUntil(() -> rowCount(list) > 0, 5000);
        // The waiting list holds only this helper's status 11 order.
        assertEquals(1, rowCount(list));
        assertEquals("身份证号：110101199001011234", text(row(list, 0), R.id.tv_idcard));
        row(list, 0).findViewById(R.id.ll_out).performClick();
        HelpInsureOrderInfoActivity info = shown(follow(waits, HelpInsureOrderInfoActivity.class));
        confirm(info, R.id.btn_receipt, "确认接单吗？", "已接单");
        // Accepting from the detail opened off the waiting list moves the order to 12.
        assertEquals(12, waiting.status);

        tap(center, R.id.rl_helpInsure_order);
        ListView mine = list(follow(center, HelpInsureOrderActivity.class));
        idleUntil(() -> rowCount(mine) > 0, 5000);
        // My orders lists both of the helper's orders, with the one just accepted in row 1 showing
        // the helper's name.
        assertEquals(2, rowCount(mine));
        assertEquals("已接单", text(row(mine, 1), R.id.tv_status));
        assertEquals("保女郎:小美", text(row(mine, 1), R.id.tv_help_insure));
    }

    @Test
    public void aNewOrdersNoticeOpensTheWaitingInsuranceOrders() throws Exception {
        Store.User helper = helper("insure01", "小美");
        BaseTabActivity tabs = tabsAs(helper);
        // The service is built from the intent the tabs screen started; it is destroyed in finally
        // so it cannot outlive a failed assertion.
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, shadowOf(tabs).getNextStartedService()).create();
        try {
            // The test waits for the service's first poll for the helper before queuing the
            // new-order notice.
            idleUntil(() -> backend.notifyPolled(helper.userCode), 10000);
            backend.notifyUser(helper.userCode, new JSONObject().put("notifyType", "orderHelpInsure")   // as Order/AddHelpInsure does
                    .put("userCodeSend", customer.userCode).put("userCodeReceive", helper.userCode).put("orderStatus", "waitReceiptOrder"));
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000);
            // Tapping the notification must open the helper's list of orders waiting for
            // acceptance.
            Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
            assertEquals(HelpInsureWaitReceiptOrderActivity.class.getName(), tapped.getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void refusesToAcceptAnOrderTheCustomerCancelledWhileWaiting() throws Exception {
        Store.User helper = helper("insure01", "小美");
        Store.Order order = insureOrder(helper, 11);
        tabsAs(helper);
        // The helper's detail is loaded while the order is still at 11, so its accept button stays
        // offered after the cancel.
        HelpInsureOrderInfoActivity info = info(order);

        // meanwhile the customer's waiting screen (started as AddHelpInsureActivity starts it) › back › 确定
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WaitReceiptHelpInsureActivity.class).putExtra("orderCode", order.orderCode);
        WaitReceiptHelpInsureActivity wait = Robolectric.buildActivity(WaitReceiptHelpInsureActivity.class, it).setup().get();
        // Going back from the waiting screen asks to cancel, and confirming moves the order to 17.
        tap(wait, R.id.ib_back);
        assertEquals("确认取消订单吗？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(wait::isFinishing, 5000);
        assertEquals(17, order.status);

        // Accepting from the stale detail is refused with a toast, and the status stays 17.
        tap(info, R.id.btn_receipt);
        assertEquals("订单状态已变更", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick()));
        assertEquals(17, order.status);
    }

    @Test
    public void theHelperGivesBackAReceivedOrder() throws Exception {
        Store.User helper = helper("insure01", "小美");
        Store.Order order = insureOrder(helper, 12);
        tabsAs(helper);
        HelpInsureOrderInfoActivity info = info(order);
        // Giving back an accepted order at 12 sets the helper-cancelled status 18 and hides the
        // start button.
        confirm(info, R.id.btn_cancel_serve, "确认取消订单吗？", "已取消（保女郎）");
        assertEquals(18, order.status);
        assertEquals(View.GONE, info.findViewById(R.id.btn_start).getVisibility());
    }
}
