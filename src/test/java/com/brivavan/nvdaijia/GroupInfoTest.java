/*
 * Tests a group's settings and renaming it, with 安安 as a non-owner member. The rename helper opens
 * the chat, its settings and the name screen, and waits for the current name to load. The first
 * test checks the settings view, saves a new name, and follows it to the settings, the store and
 * Home. The second checks that a blank name is refused.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivavan.nvdaijia.home.GroupChatSetupActivity;
import com.brivavan.nvdaijia.home.GroupSetupNameActivity;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** a group's settings (Group/Info) and renaming it (Group/UpdateName). */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest extends GroupTestBase {

    @After
    public void releaseImages() {
        Glide.tearDown();
    }

    /**
     * Goes chat, settings, rename screen, and returns only once the name field holds 车友群 from the
     * server.
     */
    private GroupSetupNameActivity rename() throws Exception {
        seed("大家好");
        GroupChatSetupActivity setup = settings(groupChat("ann01", 1));
        tap(setup, R.id.rl_qunName);
        GroupSetupNameActivity name = open(setup, GroupSetupNameActivity.class);
        idleUntil(() -> text(name, R.id.et_qunName).equals("车友群"), 5000);
        assertEquals("车友群", text(name, R.id.et_qunName));
        return name;
    }

    @Test
    public void theSettingsShowTheGroupAndANewNameShowsThereAndOnHome() throws Exception {
        GroupSetupNameActivity name = rename();
        // The settings screen is the second tracked screen, after the chat at index 0.
        GroupChatSetupActivity setup = (GroupChatSetupActivity) screens.get(1).get();
        assertEquals("群聊设置(3)", text(setup, R.id.tv_title));
        assertEquals("车友群", text(setup, R.id.tv_qunName));
        assertEquals(4, members(setup).getChildCount());   // 小波, 安安, 卡尔 and the add tile
        assertEquals("退出群聊", text(setup, R.id.tv_tuichu));   // not the owner
        // The remove-members row stays hidden because 安安 does not own the group.
        assertEquals(View.GONE, setup.findViewById(R.id.ll_tiren).getVisibility());

        type(name, R.id.et_qunName, "周末车友");
        tap(name, R.id.btn_save);
        // Saving closes the name screen; the settings screen shows the new name once it resumes or
        // reloads.
        idleUntil(() -> text(setup, R.id.tv_qunName).equals("周末车友"), 5000);
        assertEquals("周末车友", text(setup, R.id.tv_qunName));
        assertTrue(name.isFinishing());
        // The store's group object itself is renamed, so group.name reads the new value.
        assertEquals("周末车友", group.name);
        // Home picks up the new name as the name of its only row.
        idleUntil(() -> text(row(homeList(tabs), 0), R.id.tv_name).equals("周末车友"), 5000);
        assertEquals("周末车友", text(row(homeList(tabs), 0), R.id.tv_name));
    }

    @Test
    public void aBlankNameIsRefused() throws Exception {
        GroupSetupNameActivity name = rename();
        // Two spaces count as empty, so the name is trimmed before the check.
        type(name, R.id.et_qunName, "  ");
        assertEquals("群聊名称不能为空", toastAfter(() -> tap(name, R.id.btn_save)));
        assertEquals("车友群", group.name);
        // A refused name keeps the screen open and leaves the stored name unchanged.
        assertFalse(name.isFinishing());
    }
}
