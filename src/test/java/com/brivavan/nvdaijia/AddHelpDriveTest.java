/*
 * Robolectric tests for ordering a driver from the add screen opened from Home. The first picks
 * both places and a male driver through the female/male picker, then checks the quoted price and
 * distance. It then submits and checks the stored order, the notice to the driver and the waiting
 * screen. The second checks that submit names each missing field in turn and refuses the customer
 * as their own driver. The third drives the standalone picker and checks that its choice lands on
 * the open add screen.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brivavan.nvdaijia.find.AddHelpDriveActivity;
import com.brivavan.nvdaijia.find.FindHelpDriveFemaleMaleActivity;
import com.brivavan.nvdaijia.find.SelectUserForHelpDriveActivity;
import com.brivavan.nvdaijia.find.WaitReceiptHelpDriveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** ordering a driver from Home's add menu; the standalone driver picker. */
@RunWith(RobolectricTestRunner.class)
public class AddHelpDriveTest extends HelpDriveTestBase {

    @Test
    public void picksPlacesAndADriverGetsAQuoteAndOrders() throws Exception {
        driver("driver01", "小芳", "女", 39, 5, 5, 100);
        Store.User driver = driver("driver02", "小刚", "男", 39, 5, 5, 100);
        AddHelpDriveActivity add = addHelpDriveFromHome();

        // The search text is partial; the assertions below show which place was chosen.
        pickPlace(add, R.id.rl_start, "天安");
        pickPlace(add, R.id.rl_end, "丰台");
        assertEquals("天安门", text(add, R.id.tv_start));
        assertEquals("北京西站", text(add, R.id.tv_end));

        tap(add, R.id.rl_serve);
        FindHelpDriveFemaleMaleActivity pick = follow(add, FindHelpDriveFemaleMaleActivity.class);
        ListView female = pick.getSupportFragmentManager().findFragmentById(R.id.fragement_left).getView().findViewById(R.id.lv_main);
        // The female list in the left fragment fills asynchronously, hence the wait before reading
        // its first row.
        idleUntil(() -> rowCount(female) > 0, 5000);
        assertEquals("小芳", text(row(female, 0), R.id.tv_name));
        // A fraction of 0.75 lands in the right half of the segment control; on a control 400
        // pixels wide, that is x = 300.
        touch(pick.findViewById(R.id.segment_control), 0.75f);   // 男代驾
        View male = pick.getSupportFragmentManager().findFragmentById(R.id.fragement_right).getView();
        assertTrue(male.isShown());
        ((android.widget.EditText) male.findViewById(R.id.et_key)).setText("小刚");
        ListView maleList = male.findViewById(R.id.lv_main);
        idleUntil(() -> rowCount(maleList) == 1 && text(row(maleList, 0), R.id.tv_name).equals("小刚"), 5000);
        row(maleList, 0).findViewById(R.id.ll_out).performClick();
        // The price text fills only after the quote arrives, so the test waits for it before
        // checking that the picker closed.
        idleUntil(() -> text(add, R.id.tv_price).length() > 0, 5000);
        assertTrue(pick.isFinishing());
        assertEquals("小刚", text(add, R.id.tv_serve));
        // 6.70 km: 39 for the first 5 km, then 2 started kilometres at 5
        assertEquals("49元", text(add, R.id.tv_price));
        assertEquals("(6.70km)", text(add, R.id.tv_distance));

        tap(add, R.id.btn_submit);
        idleUntil(add::isFinishing, 5000);
        // No order exists before this submit, so index 0 is the one just made.
        Store.Order order = backend.store().orders.get(0);
        assertEquals(11, order.status);
        assertEquals(driver.userCode, order.serveUserCode);
        assertEquals("天安门", order.nameStart);
        assertEquals("北京市丰台区莲花池东路118号", order.addressEnd);
        assertEquals(49, order.price, 0);
        assertEquals(1, backend.pendingNotices(driver.userCode));
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(WaitReceiptHelpDriveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.orderCode, next.getStringExtra("orderCode"));
    }

    @Test
    public void theScreenAsksForWhatIsMissingAndRefusesTheCustomerAsDriver() throws Exception {
        AddHelpDriveActivity add = addHelpDriveFromHome();
        // Each tap reports only the first missing item: start, then end, then driver.
        assertEquals("选择出发地点", toastAfter(() -> tap(add, R.id.btn_submit)));
        pickPlace(add, R.id.rl_start, "天安门");
        assertEquals("选择到达地点", toastAfter(() -> tap(add, R.id.btn_submit)));
        pickPlace(add, R.id.rl_end, "北京西站");
        assertEquals("选择驾驶员", toastAfter(() -> tap(add, R.id.btn_submit)));
        // Names the logged-in customer as the driver, which submit has to reject.
        add.sendBroadcast(new Intent("update_helpDrive_userCode")   // as the pickers send it
                .putExtra("helpDriveUserCode", customer.userCode).putExtra("helpDriveUserName", customer.name));
        // Runs the broadcast receiver before the next tap reads the chosen driver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("选择其它司机", toastAfter(() -> tap(add, R.id.btn_submit)));
        assertEquals(View.GONE, add.findViewById(R.id.ll_price).getVisibility());
        assertTrue(backend.store().orders.isEmpty());
    }

    @Test
    public void theStandalonePickerListsEveryApprovedDriverAndHandsOnTheChoice() throws Exception {
        driver("driver01", "小芳", "女", 39, 5, 5, 100);
        driver("driver02", "小刚", "男", 45, 6, 4, 120);
        AddHelpDriveActivity add = addHelpDriveFromHome();
        // Built directly rather than through the add screen, while the add screen from above stays
        // open to receive the choice.
        SelectUserForHelpDriveActivity pick = Robolectric.buildActivity(SelectUserForHelpDriveActivity.class).setup().get();
        ListView list = pick.findViewById(R.id.lv_main);
        idleUntil(() -> rowCount(list) == 2, 5000);
        // Filtering by account code works too, not only by name.
        type(pick, R.id.et_key, "driver02");
        idleUntil(() -> rowCount(list) == 1, 5000);
        row(list, 0).findViewById(R.id.ll_out).performClick();
        idleUntil(() -> text(add, R.id.tv_serve).equals("小刚"), 5000);
        assertEquals("小刚", text(add, R.id.tv_serve));
        assertTrue(pick.isFinishing());
    }

    /** A finger down and up at this fraction of the view's width. */
    private static void touch(View v, float atWidth) {
        long t = SystemClock.uptimeMillis();
        // y is the vertical middle, so only the horizontal fraction decides which segment is hit.
        float x = v.getWidth() * atWidth, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the touch posted to the main looper before the caller checks the
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
