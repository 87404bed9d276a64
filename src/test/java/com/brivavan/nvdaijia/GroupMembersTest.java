/*
 * Tests changing a group's members as its owner 小波. The add tile ends the member grid and opens a
 * contact picker where current members are checked and locked. Only new contacts can be chosen,
 * and they are appended to the group. The remove screen lists every member but the owner, and a
 * removed member who opens the group from Home is told and turned away.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brivavan.nvdaijia.home.GroupAddUserActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.home.GroupChatSetupActivity;
import com.brivavan.nvdaijia.home.GroupDeleteUserActivity;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubbackend.Store;

/** adding members through the member grid's add tile, the owner removing members. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends GroupTestBase {

    @After
    public void releaseImages() {
        Glide.tearDown();
    }

    /**
     * Taps the row's ll_out and drains the main looper so the checkbox and the done bar update
     * before they are read.
     */
    private static void choose(ListView list, int position) {
        row(list, position).findViewById(R.id.ll_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAddTileAddsChosenContactsWhileMembersStayLocked() throws Exception {
        seed("大家好");
        Store.User dan = backend.addUser("dan01", "secret1", "大丹");
        // 大丹 is 小波's contact only, so 小波 can add someone outside the group.
        backend.store().befriend(bob.userCode, dan.userCode);
        GroupChatSetupActivity setup = settings(groupChat("bob01", 1));
        ViewGroup grid = members(setup);
        // The last child of the grid is the add tile, after one tile per member.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        GroupAddUserActivity add = open(setup, GroupAddUserActivity.class);
        ListView contacts = add.findViewById(R.id.lv_contacts);
        // The picker lists all three of 小波's contacts: the two members and 大丹.
        idleUntil(() -> contacts.getAdapter().getCount() == 3, 5000);
        assertEquals("安安", text(row(contacts, 0), R.id.tv_title));   // by pinyin: 安安, 大丹, 卡尔
        CheckBox member = row(contacts, 0).findViewById(R.id.cb_select);
        assertTrue(member.isChecked());
        assertFalse(member.isEnabled());
        // Tapping a locked member changes nothing, so the done bar stays hidden.
        choose(contacts, 0);
        assertEquals(View.GONE, add.findViewById(R.id.rl_wancheng).getVisibility());
        // Row 1 is 大丹, a non-member, and choosing him shows the done bar.
        choose(contacts, 1);
        assertEquals(View.VISIBLE, add.findViewById(R.id.rl_wancheng).getVisibility());

        tap(add, R.id.btn_wancheng);
        idleUntil(() -> text(setup, R.id.tv_title).equals("群聊设置(4)"), 5000);
        assertTrue(add.isFinishing());
        assertEquals("群聊设置(4)", text(setup, R.id.tv_title));
        // Five tiles now: four members plus the add tile.
        assertEquals(5, members(setup).getChildCount());
        // New members are appended in order, after the owner and the seeded members.
        assertEquals(Arrays.asList(bob.userCode, ann.userCode, carl.userCode, dan.userCode), group.members);
    }

    @Test
    public void theOwnerRemovesChosenMembers() throws Exception {
        seed("大家好");
        GroupChatSetupActivity setup = settings(groupChat("bob01", 1));
        // As owner, 小波 sees the dissolve label, and the remove-members row is shown.
        assertEquals("解散群聊", text(setup, R.id.tv_tuichu));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.ll_tiren).getVisibility());
        tap(setup, R.id.rl_tiren);
        GroupDeleteUserActivity remove = open(setup, GroupDeleteUserActivity.class);
        ListView list = remove.findViewById(R.id.lv_contacts);
        idleUntil(() -> list.getAdapter().getCount() == 2, 5000);   // not the owner
        // The list holds 安安 then 卡尔; row 1 is the one removed.
        assertEquals("卡尔", text(row(list, 1), R.id.tv_title));
        choose(list, 1);
        tap(remove, R.id.btn_wancheng);
        idleUntil(() -> text(setup, R.id.tv_title).equals("群聊设置(2)"), 5000);
        assertTrue(remove.isFinishing());
        assertEquals(3, members(setup).getChildCount());
        // 卡尔 is gone and the order of the others is unchanged.
        assertEquals(Arrays.asList(bob.userCode, ann.userCode), group.members);
    }

    @Test
    public void aRemovedMemberIsToldSoOnOpeningTheGroupAndNoLongerHasIt() throws Exception {
        seed("大家好");
        // 卡尔 logs in with the group as Home's one row before the removal is made server-side.
        tabs = home("carl01", 1);
        // The removal comes from the server side, as if made on another phone, so 卡尔's Home still
        // lists the group.
        post("Group/DeleteGroupUser", "groupCode", group.groupCode, "userCodes", new JSONArray().put(carl.userCode));
        row(homeList(tabs), 0).performClick();   // the row Home still shows
        // A one-element array lets the lambda hand the opened chat back out.
        GroupChatActivity[] chat = new GroupChatActivity[1];
        // The chat opens, shows 您已被清出群聊 and then finishes itself.
        assertEquals("您已被清出群聊", toastAfter(() -> chat[0] = open(tabs, GroupChatActivity.class)));
        assertTrue(chat[0].isFinishing());
        // A fresh Home/List for 卡尔 returns no rows, so the group is gone for him on the server.
        assertEquals(0, post("Home/List", "userCode", carl.userCode).getJSONArray("listNewsDTO").length());
    }
}
