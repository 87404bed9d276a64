/*
 * Seeds four posts by another user and opens the stall feed from the Find tab. At first the feed
 * lists stall posts from the viewer's city, with the later post first. It leaves out the teaGirl
 * post and the post from another city. Choosing the district in the popup narrows the feed to the
 * viewer's district. Tapping the second picture of a row must start the preview with that post's
 * pictures, the second of which is the tapped one.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivavan.nvdaijia.bean.UserViewInfo;
import com.brivavan.nvdaijia.find.MomentAllActivity;
import com.previewlibrary.GPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubbackend.Store;

/** the stall feed from the Find tab, at the viewer's place on the chosen level; pictures open the preview. */
@RunWith(RobolectricTestRunner.class)
public class MomentAllTest extends MomentTestBase {

    @Test
    public void showsTheStallsAtMyPlaceAndPreviewsTheirPictures() throws Exception {
        Store.User other = backend.addUser("driver02", "secret2", "小李");
        Store.Moment melon = post(other, "stall", "卖西瓜", HERE, 2);
        post(other, "teaGirl", "喝茶", HERE, 0);
        post(other, "stall", "卖苹果", new Store.Area("杭州市", "上城区", "湖滨街道", "西湖"), 0);
        post(other, "stall", "卖梨", new Store.Area("宁波市", "海曙区", "鼓楼街道", "天一广场"), 0);
        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.three_layout);
        tap(tabs, R.id.rl_moment_all);
        MomentAllActivity feed = follow(tabs, MomentAllActivity.class);
        idleUntil(() -> count(feed) == 2, 5000);
        // The apple post is later than the melon post, so it comes first.
        assertEquals(Arrays.asList("卖苹果", "卖西瓜"), titles(feed));

        tap(feed, R.id.rb_more);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup labels the district option with the viewer's own district.
        assertEquals("西湖区", text(pop, R.id.tv_district));
        pop.findViewById(R.id.tv_district).performClick();
        idleUntil(() -> count(feed) == 1, 5000);
        View row = rows(feed).get(0);
        assertEquals("卖西瓜", text(row, R.id.tv_title));
        // After the district is chosen, the row's district text is expected in black.
        assertEquals(feed.getColor(R.color.black), ((TextView) row.findViewById(R.id.tv_district)).getCurrentTextColor());

        GridView grid = row.findViewById(R.id.gv_images);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent preview = shadowOf(feed).getNextStartedActivity();
        assertEquals(GPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The extras must be unparcelled with the app's class loader, or the UserViewInfo items
        // cannot be read.
        preview.setExtrasClassLoader(UserViewInfo.class.getClassLoader());
        ArrayList<UserViewInfo> shown = preview.getParcelableArrayListExtra("preview_items");
        // Only the suffix is compared, because the preview URL carries a host in front of the
        // stored image path.
        assertTrue(shown.get(1).getUrl().endsWith(melon.imgs.get(1)));
    }
}
