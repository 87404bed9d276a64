/*
 * Puts orders straight into the stub backend's store and opens the Mine tab. It checks the profile
 * fields and the new-order badge on the tab bar. Orders are added and edited while holding the
 * store's monitor. The second test expects the badge to count only status 11 orders that the user
 * serves. After the orders change and an update_mine broadcast, it expects the badge to hide
 * rather than show zero.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** the Mine tab shows the profile, and the tab bar badges the driver's new orders. */
@RunWith(RobolectricTestRunner.class)
public class MineSummaryTest extends MineTestBase {

    /**
     * Builds a helpDrive order at status 11 with driver as serveUserCode and returns it, so the
     * caller can change its status later.
     */
    private Store.Order waitingOrder(Store.User customer, Store.User driver) {
        Store.Order o = new Store.Order();
        o.orderCode = backend.store().newCode("O");
        o.type = "helpDrive";
        o.userCode = customer.userCode;
        o.serveUserCode = driver.userCode;
        o.status = 11;
        synchronized (backend.store()) {
            backend.store().orders.add(o);
        }
        return o;
    }

    @Test
    public void showsTheProfileAndBadgesNewOrders() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        waitingOrder(backend.addUser("guest001", "secret1", "客人"), me);
        BaseTabActivity tabs = openMine("driver01", "secret1");

        TextView badge = tabs.findViewById(R.id.tv_new_order_count);
        // The badge and the id field are both filled asynchronously, so the test waits for both
        // before asserting.
        idleUntil(() -> badge.getVisibility() == View.VISIBLE && !text(mine(tabs), R.id.tv_id).isEmpty(), 5000);
        assertEquals("小王", text(mine(tabs), R.id.tv_nickname));
        assertEquals("代驾号：driver01", text(mine(tabs), R.id.tv_id));
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void badgeCountsOnlyWaitingOrdersAndHidesAtNone() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        Store.User customer = backend.addUser("guest001", "secret1", "客人");
        Store.Order first = waitingOrder(customer, me);
        Store.Order second = waitingOrder(customer, me);
        // Roles reversed, with this user as customer: this order must not be counted, so the badge
        // reads 2, not 3.
        waitingOrder(me, customer);
        BaseTabActivity tabs = openMine("driver01", "secret1");
        TextView badge = tabs.findViewById(R.id.tv_new_order_count);
        idleUntil(() -> badge.getText().toString().equals("2"), 5000);
        assertEquals("2", badge.getText().toString());

        // Both orders move off status 11 under the store's monitor.
        synchronized (backend.store()) {
            first.status = 12;
            second.status = 19;
        }
        // Asks the tab screen to reload its counts; with no status 11 orders left, the badge goes
        // GONE.
        tabs.sendBroadcast(new Intent("update_mine"));
        idleUntil(() -> badge.getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
