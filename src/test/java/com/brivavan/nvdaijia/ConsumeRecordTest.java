/*
 * Pays for a helper-driven order through the Alipay PayTask with paidForTests set, then checks the
 * order in the Store, on the order screen and in ConsumeRecordActivity. Each test builds an order
 * at a given status, opens HelpDriveOrderInfoActivity, taps a pay button and picks the first item
 * of the dialog that follows. That choice ends in the 付款成功 toast.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;
import com.brivavan.nvdaijia.mine.pay.ConsumeRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubbackend.Store;

/** 消费记录 (nothing in the app opens it; it reads no extras) lists the orders paid once Alipay's notice confirmed them. */
@RunWith(RobolectricTestRunner.class)
public class ConsumeRecordTest extends WalletTestBase {

    @Test
    public void anOrderPaidThroughAlipayIsConfirmedAndListed() throws Exception {
        Store.Order order = order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 14);
        HelpDriveOrderInfoActivity info = openOrder(order);
        // Set before the tap; with it the payment ends in 付款成功.
        PayTask.paidForTests = true;
        tap(info, R.id.btn_pay);
        assertEquals("付款成功", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        // Full payment moves the order from status 14 to 15. Once the screen refreshes it shows
        // 已付款 and hides the pay button.
        assertEquals(15, order.status);
        idleUntil(() -> text(info, R.id.tv_status).equals("代驾状态：已付款"), 5000);
        assertEquals(View.GONE, info.findViewById(R.id.btn_pay).getVisibility());

        // Built with no intent extras. It loads its rows itself, hence the wait for the list.
        ConsumeRecordActivity consumed = Robolectric.buildActivity(ConsumeRecordActivity.class).setup().get();
        ListView list = list(consumed);
        idleUntil(() -> rowCount(list) > 0, 5000);
        assertEquals(1, rowCount(list));
        // One row: the price ¥49.00, and the time equal to the createTime of the backend's first
        // consumption.
        assertEquals("¥49.00", text(row(list, 0), R.id.tv_price));
        assertEquals(backend.store().consumptions.get(0).createTime, text(row(list, 0), R.id.tv_time));
    }

    @Test
    public void aConfirmedPrepaymentIsMarkedOnTheOrderAndListed() throws Exception {
        Store.Order order = order(driver("driver01", "小芳", "女", 39, 5, 5, 100), 13);
        HelpDriveOrderInfoActivity info = openOrder(order);
        PayTask.paidForTests = true;
        tap(info, R.id.btn_pay_beforehand);
        assertEquals("付款成功", toastAfter(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)));
        // Prepayment sets isBeforehandPay to 1 but leaves the status at 13. It still records a
        // consumption for this order.
        assertEquals(1, order.isBeforehandPay);
        assertEquals(13, order.status);
        idleUntil(() -> info.findViewById(R.id.btn_pay_beforehand).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, info.findViewById(R.id.btn_pay_beforehand).getVisibility());
        assertEquals(order.orderCode, backend.store().consumptions.get(0).orderCode);
    }
}
