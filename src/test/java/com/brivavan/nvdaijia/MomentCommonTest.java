package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import com.brivavan.nvdaijia.find.MomentCommonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** a category feed from the Find tab, ten a page, pulled up for the next page and down to reload. */
@RunWith(RobolectricTestRunner.class)
public class MomentCommonTest extends MomentTestBase {

    @Test
    public void pagesThroughOneCategory() throws Exception {
        Store.User other = backend.addUser("driver02", "secret2", "小李");
        for (int i = 1; i <= 12; i++) {
            post(other, "teaGirl", "茶" + i, HERE, 0);
        }
        post(other, "wineGuid", "酒", HERE, 0);
        post(other, "teaGirl", "宁波的茶", new Store.Area("宁波市", "海曙区", "鼓楼街道", "天一广场"), 0);
        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.three_layout);
        tap(tabs, R.id.rl_tea_girl);
        MomentCommonActivity feed = follow(tabs, MomentCommonActivity.class);
        assertEquals("茶仙子", text(feed.getWindow().getDecorView(), R.id.tv_title));
        idleUntil(() -> count(feed) == 10, 5000);
        assertEquals("茶12", titles(feed).get(0));

        pull(feed, false);
        idleUntil(() -> count(feed) == 12, 5000);
        pull(feed, false);   // the last page was short: nothing more is asked for
        idleUntil(() -> count(feed) != 12, 500);
        assertEquals(12, count(feed));

        post(other, "teaGirl", "新茶", HERE, 0);
        pull(feed, true);
        idleUntil(() -> count(feed) == 10, 5000);
        assertEquals("新茶", titles(feed).get(0));
    }
}
