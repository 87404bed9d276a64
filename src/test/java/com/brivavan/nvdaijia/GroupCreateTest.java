/*
 * Tests creating a group by choosing contacts, once from Home's + menu and once from a single
 * chat's settings. Choosing runs through the picker's ll_out rows, which toggle a checkbox and
 * show the create bar while at least one contact is chosen. A confirmed choice makes a group in
 * the stub store owned by the creator and opens its chat. Sending in that chat refreshes Home, and
 * an empty choice creates nothing.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.ChatSetupActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.home.GroupCreateActivity;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubbackend.Store;

/** creating a group from the chosen contacts, from the Home "+" menu or a chat's settings. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest extends GroupTestBase {

    @After
    public void releaseImages() {
        Glide.tearDown();
    }

    /**
     * Taps the row's ll_out rather than the checkbox, then drains the main looper so the checkbox
     * and the create bar update before the test reads them.
     */
    private static void choose(ListView contacts, int position) {
        row(contacts, position).findViewById(R.id.ll_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGroupOfTheChosenContactsIsCreatedFromTheHomeMenuAndShownOnHome() throws Exception {
        // The group users are added here instead of through seed, since this test needs 大丹 too and
        // no group may exist yet.
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        carl = backend.addUser("carl01", "secret1", "卡尔");
        Store.User dan = backend.addUser("dan01", "secret1", "大丹");
        for (Store.User u : Arrays.asList(bob, carl, dan)) {
            backend.store().befriend(ann.userCode, u.userCode);
        }
        // 安安 starts with an empty Home (0 rows), so the new group will be the only row later.
        tabs = home("ann01", 0);
        tabs.findViewById(R.id.fragement_one).findViewById(R.id.rl_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_create_group).performClick();
        GroupCreateActivity create = open(tabs, GroupCreateActivity.class);
        assertEquals("选择联系人", text(create, R.id.tv_title));
        ListView contacts = create.findViewById(R.id.lv_contacts);
        idleUntil(() -> contacts.getAdapter().getCount() == 3, 5000);
        assertEquals("大丹", text(row(contacts, 0), R.id.tv_title));   // by pinyin: 大丹, 卡尔, 小波
        // Rows 1 and 2 are 卡尔 and 小波; 大丹 at row 0 is left out.
        choose(contacts, 1);
        choose(contacts, 2);
        assertTrue(((CheckBox) row(contacts, 2).findViewById(R.id.cb_select)).isChecked());
        assertEquals(View.VISIBLE, create.findViewById(R.id.rl_cjian).getVisibility());

        tap(create, R.id.btn_cjian);
        // Waits for a started activity that has a component; an intent without one is taken off
        // the queue so the chat intent behind it can be reached.
        idleUntil(() -> {
            Intent next = shadowOf(create).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(create).getNextStartedActivity();   // a permission request of an earlier screen
            }
            return next != null && next.getComponent() != null;
        }, 5000);
        GroupChatActivity chat = open(create, GroupChatActivity.class);
        // The picker closes itself once the group chat opens.
        assertTrue(create.isFinishing());
        // The group is read from the store, since the test knows no group code in advance; it is
        // the only one there.
        Store.Group g = backend.store().groups.values().iterator().next();
        assertEquals(ann.userCode, g.userCode);
        // The three members are the creator plus the two chosen, so 大丹 is left out.
        assertEquals(3, g.members.size());
        assertTrue(g.members.containsAll(Arrays.asList(ann.userCode, carl.userCode, bob.userCode)));
        idleUntil(() -> !text(chat, R.id.tv_title).isEmpty(), 5000);
        // The title waits for the group's info: the name, then the member count 3.
        assertEquals(g.name + "(3)", text(chat, R.id.tv_title));

        EditText input = chat.findViewById(R.id.et_msg);   // sending refreshes Home
        input.setText("大家好");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ListView home = homeList(tabs);
        idleUntil(() -> home.getAdapter().getCount() == 1, 5000);
        // Home's one row is named after the group once a message has been sent.
        assertEquals(g.name, text(row(home, 0), R.id.tv_name));
    }

    @Test
    public void noGroupIsCreatedOfNobodyAndASecondTapUnchoosesAContact() throws Exception {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        // A message from 小波 puts a one-to-one chat on 安安's Home, which opens with one row.
        send(bob, ann, "你好");
        ChatActivity chat = chat("ann01", 1);
        tap(chat, R.id.ib_set);
        ChatSetupActivity setup = open(chat, ChatSetupActivity.class);
        tap(setup, R.id.iv_create_group);
        // The picker offers 安安's contacts, here only 小波.
        GroupCreateActivity create = open(setup, GroupCreateActivity.class);
        ListView contacts = create.findViewById(R.id.lv_contacts);
        idleUntil(() -> contacts.getAdapter().getCount() == 1, 5000);
        choose(contacts, 0);
        // A second tap on the same row takes the choice back.
        choose(contacts, 0);
        assertFalse(((CheckBox) row(contacts, 0).findViewById(R.id.cb_select)).isChecked());
        // With no one chosen the create bar hides again, yet its button still answers with a
        // toast.
        assertEquals(View.GONE, create.findViewById(R.id.rl_cjian).getVisibility());
        assertEquals("请选择群成员", toastAfter(() -> tap(create, R.id.btn_cjian)));
        // The refusal happens in the client, so the store holds no group.
        assertTrue(backend.store().groups.isEmpty());
    }
}
