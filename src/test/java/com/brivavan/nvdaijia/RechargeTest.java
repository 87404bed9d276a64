package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.brivavan.nvdaijia.mine.pay.PayCenterActivity;
import com.brivavan.nvdaijia.mine.pay.RechargeActivity;
import com.brivavan.nvdaijia.mine.pay.RechargeRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubbackend.Store;

/** Mine › 支付 › 充值: an unpaid record, paid once Alipay's notice reaches the backend. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends WalletTestBase {

    @Test
    public void aPaidRechargeIsConfirmedByTheBackendAndRaisesTheBalance() throws Exception {
        PayCenterActivity pay = payCenter();
        assertEquals("0.00", text(pay, R.id.tv_balance));
        tap(pay, R.id.rl_recharge);
        RechargeActivity recharge = follow(pay, RechargeActivity.class);
        tap(recharge, R.id.tv_100);
        PayTask.paidForTests = true;
        assertEquals("付款成功", toastAfter(() -> tap(recharge, R.id.btn_submit)));

        RechargeRecordActivity records = follow(recharge, RechargeRecordActivity.class);
        ListView list = list(records);
        idleUntil(() -> rowCount(list) > 0, 5000);
        assertEquals("已付款", text(row(list, 0), R.id.tv_status));
        assertEquals("¥100.00", text(row(list, 0), R.id.tv_price));
        assertEquals(100, customer.balance, 0);
        PayCenterActivity again = payCenter();
        assertEquals("100.00", text(again, R.id.tv_balance));
    }

    @Test
    public void unpaidAlipayOrWeChatLeaveTheRecordUnpaid() throws Exception {
        PayCenterActivity pay = payCenter();
        tap(pay, R.id.rl_recharge);
        RechargeActivity recharge = follow(pay, RechargeActivity.class);
        assertEquals("请选择充值金额", toastAfter(() -> tap(recharge, R.id.btn_submit)));
        List<Store.WalletRecord> records = backend.store().recharges;
        assertEquals(0, records.size());

        tap(recharge, R.id.tv_20);
        assertEquals("支付失败", toastAfter(() -> tap(recharge, R.id.btn_submit)));
        assertEquals(1, records.size());

        tap(recharge, R.id.iv_wx);   // WeChat is not reached; the code reads no result back
        ShadowToast.reset();
        tap(recharge, R.id.btn_submit);
        idleUntil(() -> records.size() == 2, 5000);
        idleUntil(() -> false, 300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, records.size());
        assertEquals(0, records.get(0).status);
        assertEquals(0, records.get(1).status);
        assertEquals(0, customer.balance, 0);
    }
}
