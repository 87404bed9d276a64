/*
 * Tests the Find tab's female-driver list. Four users are seeded: only approved drivers of the
 * chosen gender are listed, with fees built from their numbers. The gender popup re-queries the
 * list, and the call button opens the request screen. The list is a pull-to-refresh widget, so
 * rows are read from its inner ListView.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.brivavan.nvdaijia.find.AddHelpDriveActivity;
import com.brivavan.nvdaijia.find.FindHelpDriveActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Find › 女代驾 lists the approved drivers of one gender with their fees; the popup switches gender. */
@RunWith(RobolectricTestRunner.class)
public class FindHelpDriveTest extends HelpDriveTestBase {

    @Test
    public void listsApprovedDriversByGenderAndCallsOne() throws Exception {
        // The four numbers feed the fee texts checked below: 39 start price, 5 km included, 5 per
        // extra km, 100 maximum.
        driver("driver01", "小芳", "女", 39, 5, 5, 100);
        driver("driver02", "小刚", "男", 45, 6, 4, 120);
        backend.addUser("driver03", "secret1", "小美").gender = "女";                   // never applied
        driver("driver04", "小丽", "女", 30, 3, 3, 90).helpDrive.put("auditStatus", 0);   // still pending

        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.three_layout);
        tabs.findViewById(R.id.fragement_three).findViewById(R.id.rl_help_drive).performClick();
        FindHelpDriveActivity find = follow(tabs, FindHelpDriveActivity.class);
        ListView list = ((PullToRefreshListView) find.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The list loads asynchronously, so the first row count is read only after rows arrive.
        idleUntil(() -> rowCount(list) > 0, 5000);
        // Of the four users only 小芳 shows, since the applied-only, pending and male ones are
        // filtered out.
        assertEquals(1, rowCount(list));
        assertEquals("小芳", text(row(list, 0), R.id.tv_name));
        assertEquals("39元起步(含5公里)", text(row(list, 0), R.id.tv_info));
        // With driver01's numbers this is 超出每公里(5) and 最高(100), the last two of the four values.
        assertEquals("超出每公里(5元),最高(100元)", text(row(list, 0), R.id.tv_info2));

        tap(find, R.id.rb_more);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_male).performClick();
        // Items are read at getHeaderViewsCount because the pull-to-refresh list puts header rows
        // before the data. Waiting for 小刚 in the first data row confirms the male list replaced
        // the female one.
        idleUntil(() -> ((JSONObject) list.getAdapter().getItem(list.getHeaderViewsCount())).optString("name").equals("小刚"), 5000);
        assertEquals(1, rowCount(list));
        // 小刚's 45 and 6 give 45元起步(含6公里).
        assertEquals("45元起步(含6公里)", text(row(list, 0), R.id.tv_info));

        // The call button needs no row to be chosen; it opens AddHelpDriveActivity straight from
        // the list screen.
        tap(find, R.id.btn_call_drive);
        follow(find, AddHelpDriveActivity.class);
    }
}
