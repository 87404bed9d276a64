/*
 * Tests leaving a group: a member leaving, the owner dissolving it, and sending after a dissolve.
 * leaveAs opens the settings as the given user, confirms the leave/dissolve row, and waits for
 * both the settings and the chat to close. Results are checked on Home's list and on the store's
 * group object. A dissolve made on another phone is caught when the user tries to send.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.home.GroupChatSetupActivity;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** a member leaving a group, the owner dissolving it. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest extends GroupTestBase {

    @After
    public void releaseImages() {
        Glide.tearDown();
    }

    /** Settings › the leave / dissolve row › OK; back on Home once the screens above it are closed. */
    private GroupChatSetupActivity leaveAs(String id) throws Exception {
        // Seeds a group with one message and opens its chat as id with that one row, then goes to
        // its settings.
        seed("大家好");
        GroupChatSetupActivity setup = settings(groupChat(id, 1));
        tap(setup, R.id.rl_tuichu);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(setup::isFinishing, 5000);
        assertTrue(screens.get(0).get().isFinishing());   // the chat
        return setup;
    }

    @Test
    public void aMemberLeavesAndTheGroupLeavesTheirHome() throws Exception {
        // 安安 is an ordinary member, so the row means leaving.
        leaveAs("ann01");
        ListView home = homeList(tabs);
        idleUntil(() -> home.getAdapter().getCount() == 0, 5000);
        assertEquals(0, home.getAdapter().getCount());
        // After leaving, the group still exists for the others and is not dissolved.
        assertFalse(group.members.contains(ann.userCode));
        assertFalse(group.dissolved);
    }

    @Test
    public void theOwnerDissolvesItAndHomeShowsItDissolved() throws Exception {
        // 小波 owns the group, so the same row dissolves it instead.
        leaveAs("bob01");
        ListView home = homeList(tabs);
        // The dissolved group stays on Home, its row showing 群已解散 in place of the name.
        idleUntil(() -> text(row(home, 0), R.id.tv_name).equals("群已解散"), 5000);
        assertEquals("群已解散", text(row(home, 0), R.id.tv_name));
        assertTrue(group.dissolved);
    }

    @Test
    public void aDissolvedGroupTakesNoMoreMessages() throws Exception {
        seed("大家好");
        GroupChatActivity chat = groupChat("ann01", 1);
        post("Group/DeleteGroup", "groupCode", group.groupCode, "userCode", bob.userCode);   // on 小波's phone
        EditText input = chat.findViewById(R.id.et_msg);
        input.setText("还在吗");
        // The client learns of the dissolve when it sends, shows a toast, and the message goes no
        // further.
        assertEquals("群聊已解散", toastAfter(() -> input.onEditorAction(EditorInfo.IME_ACTION_SEND)));
        // Only the seed message is stored; the refused one is not.
        assertEquals(1, backend.store().messages.size());
    }
}
