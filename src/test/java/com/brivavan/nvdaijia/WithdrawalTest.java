/*
 * Checks the withdrawal screen reached from Mine › 支付. A valid amount must lower the backend
 * balance, finish the screen, open the withdrawal records with the new application and show the
 * new balance back in the pay center. An empty or unparsable amount, an amount above the balance
 * or a missing Alipay account must send nothing and leave the balance unchanged. withdrawal() puts
 * the balance and account on the backend customer before the pay center is opened, so the screen
 * loads them from there.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brivavan.nvdaijia.mine.pay.PayCenterActivity;
import com.brivavan.nvdaijia.mine.pay.WithdrawalActivity;
import com.brivavan.nvdaijia.mine.pay.WithdrawalRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Mine › 支付 › 提现: the amount leaves the balance and the application is listed; the screen's and the backend's checks. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest extends WalletTestBase {

    private WithdrawalActivity withdrawal(double balance) throws InterruptedException {
        // Set on the backend customer before payCenter opens, so the screens load these values.
        customer.balance = balance;
        customer.alipayAccount = "li@example.com";
        customer.alipayAccountName = "李四";
        PayCenterActivity pay = payCenter();
        tap(pay, R.id.rl_withdrawal);
        WithdrawalActivity withdraw = follow(pay, WithdrawalActivity.class);
        // The balance arrives asynchronously; non-empty text marks that the screen has loaded.
        idleUntil(() -> text(withdraw, R.id.tv_balance).length() > 0, 5000);
        return withdraw;
    }

    @Test
    public void aWithdrawalLowersTheBalanceAndIsListed() throws Exception {
        WithdrawalActivity withdraw = withdrawal(50);
        // This screen shows a whole balance without decimals, unlike the pay center's 29.50 below.
        assertEquals("50", text(withdraw, R.id.tv_balance));
        assertEquals("li@example.com", text(withdraw, R.id.tv_alipayAccount));
        type(withdraw, R.id.et_money, "20.50");
        tap(withdraw, R.id.btn_submit);
        idleUntil(withdraw::isFinishing, 5000);
        assertTrue(withdraw.isFinishing());
        // 50 minus 20.50 is 29.5, which a double holds exactly, so a zero delta is enough.
        assertEquals(29.5, customer.balance, 0);

        WithdrawalRecordActivity records = follow(withdraw, WithdrawalRecordActivity.class);
        ListView list = list(records);
        idleUntil(() -> rowCount(list) > 0, 5000);
        // The new application is the first row, shown as pending with the amount to two decimals.
        assertEquals("申请中", text(row(list, 0), R.id.tv_status));
        assertEquals("¥20.50", text(row(list, 0), R.id.tv_price));
        // payCenter reuses the logged-in tabs and reopens 支付, which must now show the lowered
        // balance.
        assertEquals("29.50", text(payCenter(), R.id.tv_balance));
    }

    @Test
    public void theScreenRefusesAnEmptyAmountMoreThanTheBalanceOrNoAccount() throws Exception {
        customer.balance = 10;
        customer.alipayAccount = "li@example.com";
        PayCenterActivity pay = payCenter();
        synchronized (backend.store()) {   // the account is gone by the time 提现 loads
            customer.alipayAccount = null;
        }
        tap(pay, R.id.rl_withdrawal);
        WithdrawalActivity withdraw = follow(pay, WithdrawalActivity.class);
        loaded();
        // With no account the field stays empty, which is what makes the last submit below fail.
        assertEquals("", text(withdraw, R.id.tv_alipayAccount));
        ShadowToast.reset();
        tap(withdraw, R.id.btn_submit);   // nothing typed: nothing sent, nothing said
        idleUntil(() -> false, 300);
        // ShadowToast.reset above cleared earlier toasts, so null means the empty submit raised
        // none.
        assertNull(ShadowToast.getTextOfLatestToast());
        type(withdraw, R.id.et_money, ".");
        tap(withdraw, R.id.btn_submit);   // not a number: nothing sent, the screen stays
        assertFalse(withdraw.isFinishing());
        type(withdraw, R.id.et_money, "10.01");
        // 10.01 is one cent above the balance of 10, the smallest amount that must be refused.
        assertEquals("余额不足", toastAfter(() -> tap(withdraw, R.id.btn_submit)));
        type(withdraw, R.id.et_money, "5");
        // 5 is within the balance, so only the missing account is left to refuse it.
        assertEquals("先添加收款账户", toastAfter(() -> tap(withdraw, R.id.btn_submit)));
        // None of the refused submits may reach the backend: no withdrawal stored and the balance
        // still 10.
        assertEquals(0, backend.store().withdrawals.size());
        assertEquals(10, customer.balance, 0);
    }
}
