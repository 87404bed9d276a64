/*
 * Robolectric tests for the Alipay withdrawal account. Without an account, the withdrawal row on
 * the pay center leads straight to the account form, which rejects a blank name and stores both
 * fields on save. With an account set, the withdrawal screen opens and shows it, and its account
 * row leads to the same form, already filled in. The assertions read the customer record directly.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivavan.nvdaijia.mine.data.AlipapyAccountSetActivity;
import com.brivavan.nvdaijia.mine.pay.PayCenterActivity;
import com.brivavan.nvdaijia.mine.pay.WithdrawalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mine › 支付 › 提现 with no account set opens 设置提现账户; the account is stored, and shown again to change. */
@RunWith(RobolectricTestRunner.class)
public class AlipayAccountSetTest extends WalletTestBase {

    @Test
    public void withdrawingWithoutAnAccountSetsOneFirst() throws Exception {
        PayCenterActivity pay = payCenter();
        tap(pay, R.id.rl_withdrawal);
        AlipapyAccountSetActivity set = follow(pay, AlipapyAccountSetActivity.class);
        loaded();
        // A name of only spaces counts as missing, so nothing is saved.
        type(set, R.id.et_name, "  ");
        type(set, R.id.et_account, "li@example.com");
        assertEquals("账户信息不全", toastAfter(() -> tap(set, R.id.btn_save)));
        assertNull(customer.alipayAccount);

        type(set, R.id.et_name, "李四");
        tap(set, R.id.btn_save);
        idleUntil(set::isFinishing, 5000);
        assertTrue(set.isFinishing());
        assertEquals("李四", customer.alipayAccountName);
        assertEquals("li@example.com", customer.alipayAccount);
    }

    @Test
    public void theWithdrawalScreenOpensTheAccountFilledIn() throws Exception {
        // Setting the account before the pay center opens makes the withdrawal row open the
        // withdrawal screen instead of the form.
        customer.alipayAccount = "li@example.com";
        customer.alipayAccountName = "李四";
        PayCenterActivity pay = payCenter();
        tap(pay, R.id.rl_withdrawal);
        WithdrawalActivity withdraw = follow(pay, WithdrawalActivity.class);
        idleUntil(() -> text(withdraw, R.id.tv_alipayAccount).length() > 0, 5000);
        tap(withdraw, R.id.rl_alipayAccount);
        AlipapyAccountSetActivity set = follow(withdraw, AlipapyAccountSetActivity.class);
        idleUntil(() -> text(set, R.id.et_account).length() > 0, 5000);
        assertEquals("李四", text(set, R.id.et_name));
        assertEquals("li@example.com", text(set, R.id.et_account));
        type(set, R.id.et_account, "13800000000");
        tap(set, R.id.btn_save);
        idleUntil(set::isFinishing, 5000);
        assertEquals("13800000000", customer.alipayAccount);
        // Saving closes only the form; the withdrawal screen beneath it stays open.
        assertFalse(withdraw.isFinishing());
    }
}
