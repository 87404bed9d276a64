/*
 * Drives the stranger and friend moment feeds under Robolectric against the stub backend's Store.
 * Each test seeds users, moments and comments straight into the Store, then logs in through tabs()
 * and builds the feed activity. It taps a row's buttons and waits until the row's like or comment
 * box shows the expected lines. It then checks both the rendered text and the Store objects the
 * backend changed. The lines and commentLine helpers read only the first row, so each scenario
 * relies on the moment under test being at the top of the list.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivavan.nvdaijia.find.MomentFriend2Activity;
import com.brivavan.nvdaijia.find.MomentStranger2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubbackend.Store;

/** liking, commenting, replying and deleting an own comment in the *2 feeds. */
@RunWith(RobolectricTestRunner.class)
public class MomentLikeCommentTest extends MomentTestBase {

    /** The lines a row's like or comment box shows. */
    private static List<String> lines(Activity feed, int box) {
        // Only the first row is read. A box that is not VISIBLE yields an empty list, which the
        // unlike and delete waits rely on.
        View row = rows(feed).get(0);
        List<String> lines = new ArrayList<>();
        if (row.findViewById(box).getVisibility() == View.VISIBLE) {
            // The box's first child holds one TextView per entry, so a liked box reads as [like
            // label, separator, liker's name].
            ViewGroup flow = (ViewGroup) ((ViewGroup) row.findViewById(box)).getChildAt(0);
            for (int i = 0; i < flow.getChildCount(); i++) {
                lines.add(((TextView) flow.getChildAt(i)).getText().toString());
            }
        }
        return lines;
    }

    /**
     * The stranger's moment is placed at HERE, the same area addMe stores for the logged-in user,
     * and has no pictures.
     */
    @Test
    public void likesAndUnlikesAStrangersMoment() throws Exception {
        Store.Moment pear = post(backend.addUser("driver03", "secret3", "小张"), "", "路人的", HERE, 0);
        tabs();
        MomentStranger2Activity feed = Robolectric.buildActivity(MomentStranger2Activity.class).setup().get();
        // Rows are read only after the first load has filled the list; before any tap the button
        // shows the plain like label.
        idleUntil(() -> count(feed) == 1, 5000);
        assertEquals("赞", text(rows(feed).get(0), R.id.btn_zan));

        // The wait is on the like box becoming non-empty, since the tap's request finishes only
        // while the looper is idled.
        tap(rows(feed).get(0), R.id.btn_zan);
        idleUntil(() -> !lines(feed, R.id.rl_dianzan).isEmpty(), 5000);
        assertEquals(Arrays.asList("赞", ",", "小王"), lines(feed, R.id.rl_dianzan));
        assertEquals("取消赞", text(rows(feed).get(0), R.id.btn_zan));
        // The Store's supporters list holds the liker's userCode, so the like is checked on the
        // backend and not just in the view.
        assertEquals(Arrays.asList(me.userCode), pear.supporters);

        // A second tap on the same button, now labelled as unlike, removes the like: the box
        // empties and supporters is left empty.
        tap(rows(feed).get(0), R.id.btn_zan);
        idleUntil(() -> lines(feed, R.id.rl_dianzan).isEmpty(), 5000);
        assertTrue(pear.supporters.isEmpty());
    }

    @Test
    public void commentsRepliesAndDeletesAnOwnComment() throws Exception {
        // Befriending puts the friend's moment in the friend feed next to the user's own moment,
        // giving two rows.
        Store.User friend = backend.addUser("driver02", "secret2", "小李");
        backend.store().befriend(me.userCode, friend.userCode);
        post(me, "", "我的", null, 0);
        Store.Moment tea = post(friend, "", "朋友的", HERE, 0);
        // A comment seeded straight into the Store with an empty toUserCode, which the feed shows
        // as a plain "name: text" line rather than as a reply.
        Store.Comment first = new Store.Comment();
        first.momentCommentCode = "C1";
        first.userCode = friend.userCode;
        first.toUserCode = "";
        first.msg = "新茶";
        tea.comments.add(first);
        tabs();
        MomentFriend2Activity feed = Robolectric.buildActivity(MomentFriend2Activity.class).setup().get();
        idleUntil(() -> count(feed) == 2, 5000);
        assertEquals(Arrays.asList("小李: 新茶"), lines(feed, R.id.rl_pinglun));
        // Row 0 shows the friend's comment, so row 1 is the user's own moment, and that row hides
        // its comment button.
        assertEquals(View.GONE, rows(feed).get(1).findViewById(R.id.btn_pinglun).getVisibility());

        // Commenting means tapping the row's comment button, typing into et_msg and sending with
        // btn_fs; the new line is appended after the seeded one.
        tap(rows(feed).get(0), R.id.btn_pinglun);
        type(feed, R.id.et_msg, "好看");
        tap(feed, R.id.btn_fs);
        idleUntil(() -> lines(feed, R.id.rl_pinglun).size() == 2, 5000);
        assertEquals("小王: 好看", lines(feed, R.id.rl_pinglun).get(1));

        // The reply line reads as "sender 回复 target: text", and the stored comment gets that
        // commenter's userCode as toUserCode.
        tap(commentLine(feed, 0));     // someone else's comment: reply to them
        type(feed, R.id.et_msg, "多少钱");
        tap(feed, R.id.btn_fs);
        idleUntil(() -> lines(feed, R.id.rl_pinglun).size() == 3, 5000);
        assertEquals("小王 回复 小李: 多少钱", lines(feed, R.id.rl_pinglun).get(2));
        assertEquals(friend.userCode, tea.comments.get(2).toUserCode);

        // Index 1 is the user's own comment added above. It goes only after the dialog's OK,
        // leaving the seeded line and the reply in order, and the Store list drops from 3 to 2.
        tap(commentLine(feed, 1));     // my own: delete it once confirmed
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> lines(feed, R.id.rl_pinglun).size() == 2, 5000);
        assertEquals(Arrays.asList("小李: 新茶", "小王 回复 小李: 多少钱"), lines(feed, R.id.rl_pinglun));
        assertEquals(2, tea.comments.size());
    }

    /**
     * Returns one line of the first row's comment box by position, from the same container the
     * lines helper reads.
     */
    private static View commentLine(Activity feed, int index) {
        return ((ViewGroup) ((ViewGroup) rows(feed).get(0).findViewById(R.id.rl_pinglun)).getChildAt(0)).getChildAt(index);
    }
}
