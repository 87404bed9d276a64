/*
 * Gives ann four conversations and checks her Home list and deleting conversations from it. seed
 * creates two texts from bob, an image ann sent to carl, and a group made by carl with one
 * message. Some of this goes through post and some straight into the Store. The expected order
 * follows the order in which seed creates the messages.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubbackend.Store;

/** the conversation list on Home, deleting a conversation. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends MessageTestBase {

    private Store.User ann, bob, carl;
    private Store.Group group;

    private void seed() throws Exception {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        carl = backend.addUser("carl01", "secret1", "卡尔");
        send(bob, ann, "明天见");
        send(bob, ann, "收到吗");
        // Sent as ann, so it is the newest message between ann and carl and is her own.
        post("Message/Add", "userCodeSend", ann.userCode, "userCodeReceive", carl.userCode,
                "message", "upload/img/F1.jpg", "messageType", "img");
        // The group and its message come last, so the group sorts first.
        group = backend.store().addGroup(carl.userCode, Collections.singletonList(ann.userCode), "车友群");
        backend.store().addMessage(carl.userCode, null, group.groupCode, "大家好", "text");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsEachConversationNewestFirstWithUnreadCounts() throws Exception {
        seed();
        BaseTabActivity tabs = home("ann01", 3);
        ListView list = homeList(tabs);

        // Newest first: the group, then carl, then bob.
        View groupRow = row(list, 0), carlRow = row(list, 1), bobRow = row(list, 2);
        assertEquals("车友群", text(groupRow, R.id.tv_name));
        assertEquals("大家好", text(groupRow, R.id.tv_msg));
        assertEquals("1", text(groupRow, R.id.tv_count));
        assertEquals("卡尔", text(carlRow, R.id.tv_name));
        assertEquals("[图片]", text(carlRow, R.id.tv_msg));
        // Carl's row shows [图片] for the image and no count.
        assertEquals(View.GONE, carlRow.findViewById(R.id.rl_count).getVisibility());   // my own message
        assertEquals("小波", text(bobRow, R.id.tv_name));
        assertEquals("收到吗", text(bobRow, R.id.tv_msg));
        assertEquals("2", text(bobRow, R.id.tv_count));
        // Total unread is 3: 1 in the group and 2 from bob, with none from carl.
        assertEquals("3", ((TextView) tabs.findViewById(R.id.tv_news_wait_read_count)).getText().toString());
    }

    @Test
    public void aDeletedConversationLeavesTheListUntilItsNextMessage() throws Exception {
        seed();
        BaseTabActivity tabs = home("ann01", 3);
        ListView list = homeList(tabs);

        // Long-pressing bob's row and confirming removes it, leaving the group and carl.
        row(list, 2).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("卡尔", text(row(list, 1), R.id.tv_name));

        // After that removal the group is row 0.
        row(list, 0).performLongClick();   // the group
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        assertEquals("卡尔", text(row(list, 0), R.id.tv_name));

        // A new message from bob brings his conversation back first in Home/List, next to carl's.
        // It counts 1 unread, not 3.
        send(bob, ann, "还在吗");
        JSONArray rows = post("Home/List", "userCode", ann.userCode).getJSONArray("listNewsDTO");
        assertEquals(2, rows.length());
        assertEquals("还在吗", rows.getJSONObject(0).getString("content"));
        assertEquals(1, rows.getJSONObject(0).getInt("receiveWaitReadCount"));   // the older ones were read
    }
}
