/*
 * Drives the driver's order centre end to end in one test. It seeds one driver with orders in
 * statuses 11, 12 and 17, plus a waiting order that belongs to another driver. The driver then
 * logs in and walks from the skill screen to the centre, on to the driver's own orders, and on to
 * the waiting orders. Each screen loads through the stub backend, so every step waits for its list
 * or answer before it asserts. The last step opens the waiting order's detail and checks that it
 * offers acceptance.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveCenterActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.mine.skill.SkillCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** the driver's order centre, Mine › 技能 › 代驾订单: orders waiting for the driver and the driver's orders. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveCenterTest extends HelpDriveTestBase {

    @Test
    public void listsTheWaitingAndTheDriversOrdersAndOpensOne() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        // Only this status-11 order counts as waiting for this driver; the other driver's
        // status-11 order must not show in any count or list below.
        Store.Order waiting = order(driver, 11);
        order(driver, 12);
        order(driver, 17);
        order(driver("driver02", "小丽", "女", 30, 3, 3, 90), 11);   // another driver's
        SkillCenterActivity skill = skillCenter(tabsAs(driver));
        assertEquals("1", text(skill, R.id.tv_help_drive));
        tap(skill, R.id.rl_help_drive);
        HelpDriveCenterActivity center = follow(skill, HelpDriveCenterActivity.class);
        idleUntil(() -> answered(center), 5000);
        assertEquals("1", text(center, R.id.tv_wait_drive_order));
        assertEquals("1", text(center, R.id.tv_new_drive_order));

        tap(center, R.id.rl_helpDrive_order);
        ListView mine = list(follow(center, HelpDriveOrderActivity.class));
        // Two rows: the accepted (12) and the user-cancelled (17) orders; the waiting order
        // appears only under 待接订单.
        idleUntil(() -> rowCount(mine) == 2, 5000);
        assertEquals("已取消（用户）", text(row(mine, 0), R.id.tv_status));
        assertEquals("驾驶员:小芳", text(row(mine, 1), R.id.tv_help_drive));

        tap(center, R.id.rl_waitReceipt_order);
        HelpDriveWaitReceiptOrderActivity waitList = follow(center, HelpDriveWaitReceiptOrderActivity.class);
        ListView waits = list(waitList);
        idleUntil(() -> rowCount(waits) == 1, 5000);
        View first = row(waits, 0);
        assertEquals("待接单", text(first, R.id.tv_status));
        // The seeded distance of 6703 m is shown in kilometres to two decimals: 6.703 becomes
        // 6.70.
        assertEquals("代驾距离：6.70km", text(first, R.id.tv_distance));
        first.findViewById(R.id.ll_out).performClick();
        HelpDriveOrderInfoActivity info = follow(waitList, HelpDriveOrderInfoActivity.class);
        assertEquals(waiting.orderCode, info.getIntent().getStringExtra("orderCode"));
        idleUntil(() -> text(info, R.id.tv_status).length() > 0, 5000);
        assertEquals("代驾状态：待接单", text(info, R.id.tv_status));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_receipt).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.ll_customer_bottom).getVisibility());
    }

    private static ListView list(BaseActivity screen) {
        // Unwraps the pull-to-refresh wrapper so that rowCount and row work on the plain ListView
        // that holds the adapter.
        return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }
}
