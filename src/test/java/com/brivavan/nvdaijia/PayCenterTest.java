/*
 * Seeds recharge and withdrawal records into the Store with WalletTestBase's record helper, opens
 * the pay center and follows into each record list. The first test checks three things: the
 * balance format, each row's status label, amount and time, and that another user's withdrawal is
 * left out. The second checks pages of ten rows: a first pull appends the rest, and a later pull
 * reloads the first page.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.brivavan.nvdaijia.mine.pay.PayCenterActivity;
import com.brivavan.nvdaijia.mine.pay.RechargeRecordActivity;
import com.brivavan.nvdaijia.mine.pay.WithdrawalRecordActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mine › 支付 shows the balance; its recharge and withdrawal records, newest first, paged. */
@RunWith(RobolectricTestRunner.class)
public class PayCenterTest extends WalletTestBase {

    @Test
    public void showsTheBalanceAndBothRecordLists() throws Exception {
        // A balance of 12.5 is expected to show with two decimals as 12.50.
        customer.balance = 12.5;
        record(backend.store().recharges, 20, 1, "2024-05-01 09:30:00");
        record(backend.store().recharges, 50, 0, "2024-05-02 10:00:00");
        record(backend.store().withdrawals, 7.5, 0, "2024-05-03 11:00:00");
        // The last withdrawal is reassigned to another user, so the withdrawal list expects only
        // the customer's one record.
        record(backend.store().withdrawals, 3, 2, "2024-05-04 12:00:00").userCode = backend.addUser("custom02", "secret1", "小赵").userCode;

        PayCenterActivity pay = payCenter();
        assertEquals("12.50", text(pay, R.id.tv_balance));

        tap(pay, R.id.rl_recharge_record);
        RechargeRecordActivity recharges = follow(pay, RechargeRecordActivity.class);
        ListView list = list(recharges);
        idleUntil(() -> rowCount(list) > 0, 5000);
        // Newest first: the later recharge (status 0, shown as 未付款, ¥50.00) is row 0, and the
        // earlier one (status 1, 已付款) is row 1.
        assertEquals(2, rowCount(list));
        assertEquals("未付款", text(row(list, 0), R.id.tv_status));
        assertEquals("¥50.00", text(row(list, 0), R.id.tv_price));
        assertEquals("2024-05-02 10:00:00", text(row(list, 0), R.id.tv_time));
        assertEquals("已付款", text(row(list, 1), R.id.tv_status));

        tap(pay, R.id.rl_withdrawal_record);
        WithdrawalRecordActivity withdrawals = follow(pay, WithdrawalRecordActivity.class);
        ListView list2 = list(withdrawals);
        idleUntil(() -> rowCount(list2) > 0, 5000);
        assertEquals(1, rowCount(list2));
        // Withdrawal status 0 shows as 申请中. Amounts get a currency sign and two decimals, so 7.5
        // becomes ¥7.50.
        assertEquals("申请中", text(row(list2, 0), R.id.tv_status));
        assertEquals("¥7.50", text(row(list2, 0), R.id.tv_price));
    }

    @Test
    public void pullingUpLoadsTheNextPageAndPullingDownStartsAgain() throws Exception {
        // Twelve recharges of 1 to 12 with rising times, so the newest has amount 12.
        for (int i = 1; i <= 12; i++) {
            record(backend.store().recharges, i, 1, String.format("2024-05-%02d 09:00:00", i));
        }
        PayCenterActivity pay = payCenter();
        tap(pay, R.id.rl_recharge_record);
        RechargeRecordActivity recharges = follow(pay, RechargeRecordActivity.class);
        PullToRefreshListView view = recharges.findViewById(R.id.pull_refresh_list);
        ListView list = view.getRefreshableView();
        idleUntil(() -> rowCount(list) > 0, 5000);
        // One page holds ten rows, amounts 12 down to 3.
        assertEquals(10, rowCount(list));
        assertEquals("¥12.00", text(row(list, 0), R.id.tv_price));

        // This pull fetches the next page and appends amounts 2 and 1, so row 11 reads ¥1.00.
        pull(view, true);
        idleUntil(() -> rowCount(list) == 12, 5000);
        assertEquals("¥1.00", text(row(list, 11), R.id.tv_price));

        // A thirteenth record is added, then the other pull replaces the list with a fresh first
        // page of ten headed by it. The wait checks both the count and the new head, so the old
        // list cannot pass.
        record(backend.store().recharges, 13, 0, "2024-05-13 09:00:00");
        pull(view, false);
        idleUntil(() -> rowCount(list) == 10 && text(row(list, 0), R.id.tv_price).equals("¥13.00"), 5000);
        assertEquals(10, rowCount(list));
        assertEquals("未付款", text(row(list, 0), R.id.tv_status));
    }
}
