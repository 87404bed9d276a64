/*
 * Creates three orders with the same driver, gives one of them to another customer, and opens Mine
 * › 代驾订单. It checks that only the logged-in customer's two orders are listed, newest first, with
 * their fields. It also checks that tapping a row opens HelpDriveOrderInfoActivity with that
 * order's orderCode.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;
import com.brivavan.nvdaijia.mine.order.CustomerHelpDriveOrderActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** Mine › 代驾订单 lists the customer's own orders, newest first, and opens one. */
@RunWith(RobolectricTestRunner.class)
public class CustomerHelpDriveOrderTest extends HelpDriveTestBase {

    @Test
    public void listsMyOrdersNewestFirstAndOpensOne() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        // The status-11 order is made first and the status-12 one second. Newest first puts the 12
        // order (已接单) at row 0 and the 11 order (待接单) at row 1.
        order(driver, 11);
        Store.Order received = order(driver, 12);
        // This order is moved to another customer after it is made. It must not be listed, so the
        // count is 2.
        order(driver, 15).userCode = backend.addUser("custom02", "secret1", "小赵").userCode;   // someone else's

        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.four_layout);
        tabs.findViewById(R.id.fragement_four).findViewById(R.id.rl_customer_order).performClick();
        CustomerHelpDriveOrderActivity orders = follow(tabs, CustomerHelpDriveOrderActivity.class);
        // The pull view wraps the ListView whose rows are read.
        ListView list = ((PullToRefreshListView) orders.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        idleUntil(() -> rowCount(list) > 0, 5000);
        assertEquals(2, rowCount(list));
        View first = row(list, 0), second = row(list, 1);
        assertEquals("已接单", text(first, R.id.tv_status));
        assertEquals("女代驾:小芳", text(first, R.id.tv_help_drive));
        assertEquals("2024-05-01 09:30", text(first, R.id.tv_time));
        assertEquals("始发地：天安门", text(first, R.id.tv_nameStart));
        assertEquals("代驾距离：6.70km", text(first, R.id.tv_distance));
        assertEquals("¥49.00", text(first, R.id.tv_xiaoji));
        assertEquals("待接单", text(second, R.id.tv_status));
        // The 待接单 row hides its driver line.
        assertEquals(View.GONE, second.findViewById(R.id.tv_help_drive).getVisibility());

        first.findViewById(R.id.ll_out).performClick();
        // The next started activity is the order screen, carrying received's orderCode.
        Intent open = shadowOf(orders).getNextStartedActivity();
        assertEquals(HelpDriveOrderInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(received.orderCode, open.getStringExtra("orderCode"));
    }
}
