/*
 * Follows orders through their states as the driver moves them on the driver's detail screen,
 * reached by logging in as the driver and opening the first waiting order. Each step taps a
 * button, answers its confirmation dialog and waits for the reloaded status. The tests then check
 * the backend's order, the driver's serve status and which buttons remain. One test places the
 * order through the customer's UI, so the customer's waiting screen can be seen reacting. The
 * others seed the order and cover prepaid orders, the driver giving an order back, and a refusal
 * after the customer has cancelled.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.find.WaitReceiptHelpDriveActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveCenterActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.mine.skill.SkillCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** the driver accepts, starts and ends an order on its detail screen; the customer's screens follow. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveServeOrderTest extends HelpDriveTestBase {

    @Test
    public void acceptsStartsAndEndsWhileTheCustomerWatches() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        // The customer's order and its waiting screen come first; the driver's login then replaces
        // the session, while that waiting screen stays alive.
        WaitReceiptHelpDriveActivity wait = placeOrder();
        Store.Order order = backend.store().orders.get(0);
        HelpDriveOrderInfoActivity info = waitingOrder(driver);

        confirm(info, R.id.btn_receipt, "确认接单吗？", "代驾状态：已接单");
        assertEquals(12, order.status);
        assertNotNull(order.receiveTime);
        // Accepting marks the driver busy (1); ending or giving back the order returns the status
        // to 0.
        assertEquals(1, driver.helpDriveServeStatus);
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_start).getVisibility());
        idleUntil(wait::isFinishing, 8000);   // the customer's waiting screen sees it and opens the order
        HelpDriveOrderInfoActivity customerSide = follow(wait, HelpDriveOrderInfoActivity.class);
        idleUntil(() -> text(customerSide, R.id.tv_status).length() > 0, 5000);
        assertEquals("代驾状态：已接单", text(customerSide, R.id.tv_status));
        assertEquals("小芳", text(customerSide, R.id.tv_serve));

        confirm(info, R.id.btn_start, "确认开始服务吗？", "代驾状态：服务中");
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_end).getVisibility());
        confirm(info, R.id.btn_end, "确认完成服务吗？", "代驾状态：待付款");
        assertEquals(14, order.status);
        assertNotNull(order.endTime);
        assertEquals(0, driver.helpDriveServeStatus);
        // Checked before openOrder, because openOrder logs the customer in and clears the
        // FrontUser preferences.
        assertEquals("0", MyCommon.get_sp(info, "FrontUser", "helpDriveServeStatus"));
        assertEquals(View.GONE, info.findViewById(R.id.btn_end).getVisibility());
        HelpDriveOrderInfoActivity paying = openOrder(order);   // the customer, back in: Mine › 代驾订单
        assertEquals("代驾状态：待付款", text(paying, R.id.tv_status));
        assertEquals(View.VISIBLE, paying.findViewById(R.id.btn_pay).getVisibility());
    }

    @Test
    public void aPrepaidOrderIsPaidWhenItEnds() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        Store.Order order = order(driver, 11);
        order.isBeforehandPay = 1;
        HelpDriveOrderInfoActivity info = waitingOrder(driver);
        confirm(info, R.id.btn_receipt, "确认接单吗？", "代驾状态：已接单");
        confirm(info, R.id.btn_start, "确认开始服务吗？", "代驾状态：服务中");
        // A prepaid order goes straight to 已付款 (15) when it ends, instead of 待付款 (14).
        confirm(info, R.id.btn_end, "确认完成服务吗？", "代驾状态：已付款");
        assertEquals(15, order.status);
    }

    @Test
    public void theDriverGivesBackAReceivedOrder() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        order(driver, 11);
        HelpDriveOrderInfoActivity info = waitingOrder(driver);
        confirm(info, R.id.btn_receipt, "确认接单吗？", "代驾状态：已接单");
        confirm(info, R.id.btn_cancel_serve, "确认取消订单吗？", "代驾状态：已取消（女代驾）");
        // 18 is the driver-cancelled status; the order stays in the backend's list.
        assertEquals(18, backend.store().orders.get(0).status);
        assertEquals(0, driver.helpDriveServeStatus);
        assertEquals(View.GONE, info.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void refusesToAcceptAnOrderTheCustomerHasCancelled() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        Store.Order order = order(driver, 11);
        HelpDriveOrderInfoActivity info = waitingOrder(driver);
        // The backend's record changes under the store's lock while the screen still offers
        // acceptance, so the accept request must be refused.
        synchronized (backend.store()) {   // meanwhile the customer cancels
            order.status = 17;
        }
        tap(info, R.id.btn_receipt);
        assertEquals("订单状态已变更", toastAfter(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick()));
        assertEquals(17, order.status);
        // The refused acceptance must not mark the driver busy.
        assertEquals(0, driver.helpDriveServeStatus);
    }

    /** The driver logged in: Mine › 技能 › 代驾订单 › 待接订单 › the first row. */
    private HelpDriveOrderInfoActivity waitingOrder(Store.User driver) throws InterruptedException {
        SkillCenterActivity skill = skillCenter(tabsAs(driver));
        tap(skill, R.id.rl_help_drive);
        HelpDriveCenterActivity center = follow(skill, HelpDriveCenterActivity.class);
        tap(center, R.id.rl_waitReceipt_order);
        HelpDriveWaitReceiptOrderActivity waits = follow(center, HelpDriveWaitReceiptOrderActivity.class);
        ListView list = ((PullToRefreshListView) waits.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // Each test seeds or places exactly one order, so the single row is the waiting order.
        idleUntil(() -> rowCount(list) == 1, 5000);
        // Rows are built by the adapter, so clicking the row's ll_out view runs the listener the
        // adapter attached to it.
        row(list, 0).findViewById(R.id.ll_out).performClick();
        HelpDriveOrderInfoActivity info = follow(waits, HelpDriveOrderInfoActivity.class);
        // The detail's status text stays empty until its request is answered.
        idleUntil(() -> text(info, R.id.tv_status).length() > 0, 5000);
        return info;
    }

    /** Taps the button, answers 确定 to its question and waits for the reloaded status. */
    private static void confirm(HelpDriveOrderInfoActivity info, int button, String question, String status)
            throws InterruptedException {
        tap(info, button);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each action asks its own question, so checking the question confirms which button was
        // tapped.
        assertEquals(question, text(dialog, R.id.tv_dialog_message));
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // Waits for the exact status, since the screen reloads only after the action's answer.
        idleUntil(() -> text(info, R.id.tv_status).equals(status), 5000);
        assertEquals(status, text(info, R.id.tv_status));
    }
}
