/*
 * Seeds three posts before each test: one of mine with no area, one by a contact and one by a
 * stranger. Each feed screen is then built directly, and the test waits for the expected row
 * count. The friend feeds must list my posts and my contact's, and open the add screen from their
 * add controls. The stranger feeds must list only the stranger's post. The street feed switches
 * among all, friends and strangers through its popup, and after a pyquan_add_ok broadcast it
 * starts again from page 1.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brivavan.nvdaijia.find.MomentAddActivity;
import com.brivavan.nvdaijia.find.MomentAll2Activity;
import com.brivavan.nvdaijia.find.MomentFriend2Activity;
import com.brivavan.nvdaijia.find.MomentFriendActivity;
import com.brivavan.nvdaijia.find.MomentStranger2Activity;
import com.brivavan.nvdaijia.find.MomentStrangerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubbackend.Store;

/** the friends, plaza and street feeds that nothing in the app opens, started as a host would. */
@RunWith(RobolectricTestRunner.class)
public class MomentFeedsTest extends MomentTestBase {

    @Before
    public void seed() {
        Store.User friend = backend.addUser("driver02", "secret2", "小李");
        // This contact decides which posts count as friends' and which as strangers'.
        backend.store().befriend(me.userCode, friend.userCode);
        post(me, "stall", "我的", null, 0);
        post(friend, "teaGirl", "朋友的", HERE, 0);
        // An empty type is expected to appear on these feeds as well.
        post(backend.addUser("driver03", "secret3", "小张"), "", "路人的", HERE, 0);
    }

    /**
     * Waits for the rows but does not assert the count; the callers' title checks catch a
     * mismatch.
     */
    private <T extends Activity> T open(Class<T> screen, int rows) throws InterruptedException {
        T feed = Robolectric.buildActivity(screen).setup().get();
        idleUntil(() -> count(feed) == rows, 5000);
        return feed;
    }

    @Test
    public void friendsFeedsShowMineAndMyContactsAndPostFromThere() throws Exception {
        tabs();
        MomentFriendActivity feed = open(MomentFriendActivity.class, 2);
        assertEquals(Arrays.asList("朋友的", "我的"), titles(feed));
        tap(feed, R.id.rb_more);
        // follow asserts that the tap started an add screen.
        follow(feed, MomentAddActivity.class);

        MomentFriend2Activity feed2 = open(MomentFriend2Activity.class, 2);
        assertEquals(Arrays.asList("朋友的", "我的"), titles(feed2));
        tap(feed2, R.id.ib_add);
        follow(feed2, MomentAddActivity.class);
    }

    @Test
    public void plazaFeedsShowStrangersOnly() throws Exception {
        tabs();
        assertEquals(Arrays.asList("路人的"), titles(open(MomentStrangerActivity.class, 1)));
        assertEquals(Arrays.asList("路人的"), titles(open(MomentStranger2Activity.class, 1)));
    }

    @Test
    public void streetFeedSwitchesBetweenAllFriendsAndStrangers() throws Exception {
        tabs();
        MomentAll2Activity feed = open(MomentAll2Activity.class, 3);
        assertEquals(Arrays.asList("路人的", "朋友的", "我的"), titles(feed));
        assertEquals(Arrays.asList("朋友的", "我的"), switchTo(feed, R.id.tv_friend, 2));
        assertEquals(Arrays.asList("路人的"), switchTo(feed, R.id.tv_stranger, 1));

        // a page further on the all tab, then a new post there: the list starts again from page 1
        Store.User stranger = backend.user("driver03");
        // Nine more stranger posts make 12 in total, so the all tab's first page shows only 10.
        for (int i = 0; i < 9; i++) {
            post(stranger, "", "路人的" + i, HERE, 0);
        }
        switchTo(feed, R.id.tv_all, 10);
        post(me, "stall", "新的", null, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("pyquan_add_ok"));   // as MomentAddActivity does once posted
        // The new post tops the list, showing that it reloaded from the first page.
        idleUntil(() -> titles(feed).get(0).equals("新的"), 5000);
        assertEquals("新的", titles(feed).get(0));
        pull(feed, false);
        idleUntil(() -> count(feed) > 10, 5000);
        // The 3 seeded posts, the 9 extra and the new one make 13: 10 on the first page plus 3
        // pulled up.
        assertEquals(13, count(feed));
    }

    /**
     * Opens the popup, taps the given tab, waits for rows entries and returns the titles for the
     * caller to compare.
     */
    private List<String> switchTo(Activity feed, int tab, int rows) throws InterruptedException {
        tap(feed, R.id.rb_more);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(tab).performClick();
        idleUntil(() -> count(feed) == rows, 5000);
        return titles(feed);
    }
}
