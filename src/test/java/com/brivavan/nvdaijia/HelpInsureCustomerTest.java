/*
 * Runs the customer's side of an insurance order under Robolectric against the backend store. It
 * covers choosing an approved helper on the buying form, the form's checks, the wait for
 * acceptance, and the order centre's list, detail and payment. Helpers and orders are seeded
 * straight into the store through HelpInsureTestBase, and the tests play the helper's part by
 * changing order fields there. Screens are reached by tapping and following the started intent, so
 * each step needs the screen before it. buyInsurance and pickHelper hold the listing and selection
 * steps the first two tests share.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.brivavan.nvdaijia.find.AddHelpInsureActivity;
import com.brivavan.nvdaijia.find.FindHelpInsureActivity;
import com.brivavan.nvdaijia.find.SelectUserForHelpInsureActivity;
import com.brivavan.nvdaijia.find.WaitReceiptHelpInsureActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderInfoActivity;
import com.brivavan.nvdaijia.mine.order.CustomerHelpDriveOrderActivity;
import com.brivavan.nvdaijia.mine.order.CustomerHelpInsureOrderActivity;
import com.brivavan.nvdaijia.mine.order.CustomerOrderCenterActivity;
import com.brivavan.nvdaijia.mine.pay.PayResultActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubbackend.Store;

/**
 * 保女郎 (FindHelpInsureActivity; nothing in the app opens it, it reads no extras) › 买保险 with a
 * helper picked, the order waits until accepted; 订单 (CustomerOrderCenterActivity, no extras) › 之保险,
 * an order waiting for payment paid through Alipay.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpInsureCustomerTest extends HelpInsureTestBase {

    /**
     * Each pair is a tile to tap and the image view that shows its picked picture; the buying form
     * needs all four, the ID front and back and the two driverimg pictures.
     */
    private static final int[][] TILES = {{R.id.ll_idcard_front, R.id.iv_idcard_front}, {R.id.ll_idcard_back, R.id.iv_idcard_back},
            {R.id.ll_driverimg_front, R.id.iv_driverimg_front}, {R.id.ll_driverimg_back, R.id.iv_driverimg_back}};

    @Test
    public void buysInsuranceFromAListedHelperAndWaitsUntilAccepted() throws Exception {
        // There are two approved helpers, plus one user at auditStatus 0 whom the helper list must
        // leave out.
        helper("insure01", "小美");
        Store.User helper = helper("insure02", "小丽");
        backend.addUser("insure03", "secret1", "小红").helpInsure = new JSONObject().put("auditStatus", 0);
        // The first listed helper is checked, but the second is picked, so the order must go to
        // the chosen helper.
        AddHelpInsureActivity add = buyInsurance("小美");
        pickHelper(add, "insure02", "小丽");
        type(add, R.id.et_idcard, "110101199001011234");
        for (int[] tile : TILES) {
            pickPicture(add, tile[0], tile[1]);
        }
        // Submitting creates the order and finishes the form, which starts the waiting screen.
        tap(add, R.id.btn_submit);
        idleUntil(add::isFinishing, 5000);
        WaitReceiptHelpInsureActivity wait = follow(add, WaitReceiptHelpInsureActivity.class);
        // The order is the store's only one; it goes to the picked helper at status 11, and that
        // helper has one pending notice.
        Store.Order order = backend.store().orders.get(0);
        assertEquals("helpInsure", order.type);
        assertEquals(helper.userCode, order.serveUserCode);
        assertEquals(11, order.status);
        assertNotNull(backend.store().file(order.driverImgBack));
        assertEquals(1, backend.pendingNotices(helper.userCode));

        // A condition that never holds just lets one second pass, so the waiting screen polls once
        // and still sees status 11.
        idleUntil(() -> false, 1000);   // the first poll: still waiting
        assertFalse(wait.isFinishing());
        // Status 12 plus a receive time stands for the helper's acceptance; both change while the
        // store's monitor is held.
        synchronized (backend.store()) {   // the helper accepts
            order.status = 12;
            order.receiveTime = "2024-05-01 09:35:00";
        }
        // On the next poll that sees the acceptance, the waiting screen finishes and opens the
        // detail; the limit here is longer than the usual five seconds.
        idleUntil(wait::isFinishing, 8000);
        HelpInsureOrderInfoActivity info = shown(follow(wait, HelpInsureOrderInfoActivity.class));
        assertEquals("已接单", text(info, R.id.tv_status));
        assertEquals("110101199001011234", text(info, R.id.tv_idCard));
        assertEquals("小丽", text(info, R.id.tv_serve));
        // An accepted order offers the prepayment button.
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_pay_beforehand).getVisibility());
    }

    @Test
    public void theFormAsksForAHelperOtherThanYouAndForEachPaper() throws Exception {
        helper("insure01", "小美");
        // Making the customer an approved helper puts them first in the helper list, since they
        // joined before the seeded helper.
        customer.helpInsure = new JSONObject().put("auditStatus", 1);   // the customer is a helper too
        AddHelpInsureActivity add = buyInsurance("小李");
        // The checks run in order: a helper is chosen, the helper is not the customer, the ID
        // number, then the front picture. Each failure shows a toast and sends nothing.
        assertEquals("选择保女郎", toastAfter(() -> tap(add, R.id.btn_submit)));
        pickHelper(add, "custom01", "小李");
        assertEquals("选择其它保女郎", toastAfter(() -> tap(add, R.id.btn_submit)));
        pickHelper(add, "insure01", "小美");
        assertEquals("身份证不能为空", toastAfter(() -> tap(add, R.id.btn_submit)));
        type(add, R.id.et_idcard, "110101199001011234");
        assertEquals("上传身份证正面照片", toastAfter(() -> tap(add, R.id.btn_submit)));
        assertTrue(backend.store().orders.isEmpty());
    }

    @Test
    public void theOrderCentreListsTheInsuranceOrdersApartAndPaysOneWaitingForPayment() throws Exception {
        Store.User helper = helper("insure01", "小美");
        // The same helper gets two insurance orders, at 11 and 14, plus a drive order at 15 that
        // must show only in the drive list.
        Store.Order waiting = insureOrder(helper, 11);
        Store.Order order = insureOrder(helper, 14);
        order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 15);
        tabs();
        CustomerOrderCenterActivity center = Robolectric.buildActivity(CustomerOrderCenterActivity.class).setup().get();
        tap(center, R.id.rl_helpInsure_order);
        CustomerHelpInsureOrderActivity orders = follow(center, CustomerHelpInsureOrderActivity.class);
        ListView rows = list(orders);
        // The order added later is row 0, at status 14, shown as awaiting payment with its price
        // of 100 written to two decimals; the status 11 row hides the helper field.
        idleUntil(() -> rowCount(rows) == 2, 5000);
        View newest = row(rows, 0);
        assertEquals("待付款", text(newest, R.id.tv_status));
        assertEquals("身份证号：110101199001011234", text(newest, R.id.tv_idcard));
        assertEquals("¥100.00", text(newest, R.id.tv_xiaoji));
        assertEquals("保女郎:小美", text(newest, R.id.tv_help_insure));
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.tv_help_insure).getVisibility());

        newest.findViewById(R.id.ll_out).performClick();
        HelpInsureOrderInfoActivity info = shown(follow(orders, HelpInsureOrderInfoActivity.class));
        assertEquals("待付款", text(info, R.id.tv_status));
        // With PayTask.paidForTests still false, the first payment choice fails and status stays
        // 14; once it is set, the same path pays, starts PayResultActivity, moves to 15 and
        // records a consumption for this order.
        tap(info, R.id.btn_pay);
        assertEquals("支付失败", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        assertEquals(14, order.status);
        PayTask.paidForTests = true;
        tap(info, R.id.btn_pay);
        assertEquals("付款成功", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        assertEquals(PayResultActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertEquals(15, order.status);
        assertEquals(order.orderCode, backend.store().consumptions.get(0).orderCode);

        row(rows, 1).findViewById(R.id.ll_out).performClick();   // the order still waiting for its helper
        HelpInsureOrderInfoActivity open = shown(follow(orders, HelpInsureOrderInfoActivity.class));
        assertEquals(View.VISIBLE, open.findViewById(R.id.btn_cancel_customer).getVisibility());
        // The customer can cancel an order still waiting for its helper, which moves it to status
        // 17.
        confirm(open, R.id.btn_cancel_customer, "确认取消订单吗？", "已取消（用户）");
        assertEquals(17, waiting.status);

        // The centre stays open under its child screens, so its drive entry still works and lists
        // only the drive order.
        tap(center, R.id.rl_helpDrive_order);
        ListView drives = list(follow(center, CustomerHelpDriveOrderActivity.class));
        idleUntil(() -> rowCount(drives) > 0, 5000);
        assertEquals(1, rowCount(drives));
    }

    /** Logged in from the launcher; 保女郎 as the host starts it lists the two approved helpers, first joined first › 买保险. */
    private AddHelpInsureActivity buyInsurance(String firstListed) throws Exception {
        tabs();
        FindHelpInsureActivity find = Robolectric.buildActivity(FindHelpInsureActivity.class).setup().get();
        ListView helpers = list(find);
        idleUntil(() -> rowCount(helpers) > 0, 5000);
        // The seeded applicant at auditStatus 0 must not make a third row.
        assertEquals(2, rowCount(helpers));   // the approved ones
        assertEquals(firstListed, text(row(helpers, 0), R.id.tv_name));
        tap(find, R.id.btn_buy_insure);
        return follow(find, AddHelpInsureActivity.class);
    }

    /** 保女郎 › the one helper found for key; the form shows the name. */
    private static void pickHelper(AddHelpInsureActivity add, String key, String name) throws InterruptedException {
        tap(add, R.id.rl_serve);
        SelectUserForHelpInsureActivity pick = follow(add, SelectUserForHelpInsureActivity.class);
        ListView list = pick.findViewById(R.id.lv_main);
        // Typing the key filters the list until exactly one row is left; tapping it returns the
        // choice to the form, which shows the name, and the picker finishes.
        type(pick, R.id.et_key, key);
        idleUntil(() -> rowCount(list) == 1, 5000);
        row(list, 0).findViewById(R.id.ll_out).performClick();
        idleUntil(() -> text(add, R.id.tv_serve).equals(name), 5000);
        assertEquals(name, text(add, R.id.tv_serve));
        assertTrue(pick.isFinishing());
    }
}
