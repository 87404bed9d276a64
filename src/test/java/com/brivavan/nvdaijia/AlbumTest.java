/*
 * Robolectric tests for albums. The user's own album, reached from the fourth tab, lists only
 * their own moments and can delete them. Another user's album, reached from a name in the moment
 * feed, lists that user's moments with no delete button. Moments are seeded with post before any
 * screen opens.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import com.brivavan.nvdaijia.find.MomentAllActivity;
import com.brivavan.nvdaijia.mine.album.MineAlbumActivity;
import com.brivavan.nvdaijia.mine.album.UserAlbumActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubbackend.Store;

/** the own album (Mine tab) with deleting, and another user's album reached from the feed, read only. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends MomentTestBase {

    /**
     * Waits for the first rows, since the album loads asynchronously after it opens.
     */
    private MineAlbumActivity myAlbum() throws InterruptedException {
        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.four_layout);
        tap(tabs, R.id.rl_album);
        MineAlbumActivity album = follow(tabs, MineAlbumActivity.class);
        idleUntil(() -> count(album) > 0, 5000);
        return album;
    }

    @Test
    public void myAlbumShowsMyMomentsAndDeletesOne() throws Exception {
        // Two moments of the user's own in different categories, plus one by another user; only
        // the first two may appear.
        post(me, "stall", "我的西瓜", null, 1);
        post(me, "teaGirl", "我的茶", null, 0);
        post(backend.addUser("driver02", "secret2", "小李"), "stall", "他的梨", HERE, 0);
        MineAlbumActivity album = myAlbum();
        assertEquals("地摊", text(album.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(Arrays.asList("我的茶", "我的西瓜"), titles(album));

        // Deleting goes through a confirmation dialog, and its ok button sends the request.
        tap(rows(album).get(0), R.id.iv_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> count(album) == 1, 5000);
        assertEquals(Arrays.asList("我的西瓜"), titles(album));
        // Three moments were stored, so two remaining shows that the delete reached the backend.
        assertEquals(2, backend.store().moments.size());
    }

    @Test
    public void deletingAMomentAlreadyGoneKeepsTheRowAndSaysSo() throws Exception {
        Store.Moment gone = post(me, "stall", "我的西瓜", null, 0);
        MineAlbumActivity album = myAlbum();
        // Removes the moment behind the screen's back, so the delete request finds nothing.
        backend.store().moments.remove(gone);
        tap(rows(album).get(0), R.id.iv_delete);
        assertEquals("动态不存在", toastAfter(() ->
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick()));
        assertEquals(1, count(album));
    }

    @Test
    public void anotherUsersAlbumFromTheFeedIsReadOnly() throws Exception {
        Store.User other = backend.addUser("driver02", "secret2", "小李");
        backend.store().areas.put(other.userCode, HERE);
        post(other, "stall", "他的梨", null, 0);
        post(other, "afterMeal", "他的饭后", null, 0);
        post(me, "stall", "我的西瓜", null, 0);
        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.three_layout);
        tap(tabs, R.id.rl_moment_all);
        MomentAllActivity feed = follow(tabs, MomentAllActivity.class);
        idleUntil(() -> count(feed) == 2, 5000);
        // Tapping the name on feed row 1 opens that poster's profile; the album that follows shows
        // the other user's two moments.
        tap(rows(feed).get(1), R.id.tv_name);
        UserDataActivity profile = follow(feed, UserDataActivity.class);
        tap(profile, R.id.rl_xiangce);
        UserAlbumActivity album = follow(profile, UserAlbumActivity.class);
        idleUntil(() -> count(album) == 2, 5000);
        assertEquals("地盘", text(album.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(Arrays.asList("他的饭后", "他的梨"), titles(album));
        // Read-only here means the rows have no delete view at all, not a hidden one.
        assertNull(rows(album).get(0).findViewById(R.id.iv_delete));
    }
}
