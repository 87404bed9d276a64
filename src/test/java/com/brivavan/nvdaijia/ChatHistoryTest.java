/*
 * Checks the chat settings screen's history search and history deletion against the stub backend.
 * setup() adds two users, sends three messages with alternating senders, signs ann in to her chat
 * and opens its settings, so each test starts from the same three-message history. Two of the
 * three messages, one from each side, contain the search word.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.ChatRecordSearchActivity;
import com.brivavan.nvdaijia.home.ChatSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** searching a chat's history, deleting it, both from the chat's settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest extends MessageTestBase {

    private Store.User ann, bob;

    private ChatSetupActivity setup() throws Exception {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        send(bob, ann, "周末去爬山吗");
        send(ann, bob, "好啊，周末见");
        send(bob, ann, "明天见");
        ChatActivity chat = chat("ann01", 3);
        tap(chat, R.id.ib_set);
        return open(chat, ChatSetupActivity.class);
    }

    @Test
    public void searchingListsTheMessagesOfBothSidesThatHoldTheWords() throws Exception {
        ChatSetupActivity setup = setup();
        tap(setup, R.id.rl_search_record);
        ChatRecordSearchActivity search = open(setup, ChatRecordSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_key)).setText("周末");
        ListView list = search.findViewById(R.id.lv_main);
        // The two hits arrive with ann's reply first and bob's opening message second, so row 0
        // carries her name.
        idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("好啊，周末见", ((TextView) row(list, 0).findViewById(R.id.tv_msg)).getText().toString());
        assertEquals("安安", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("小波", ((TextView) row(list, 1).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void deletingTheHistoryClosesTheChatAndEmptiesItForThisSideOnly() throws Exception {
        ChatSetupActivity setup = setup();
        tap(setup, R.id.rl_delete_record);
        // Confirms the delete in the most recent dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(setup::isFinishing, 5000);
        assertTrue(setup.isFinishing());
        assertTrue(screens.get(0).get().isFinishing());   // the chat

        // Deletion is one-sided: ann's chat page and her Home list come back empty, while bob's
        // page still returns all three messages.
        assertEquals(0, post("Message/PageForChat", "mineUserCode", ann.userCode, "friendUserCode", bob.userCode,
                "pageIndex", 1, "pageSize", 20).getJSONArray("listMessageDTO").length());
        assertEquals(0, post("Home/List", "userCode", ann.userCode).getJSONArray("listNewsDTO").length());
        assertEquals(3, post("Message/PageForChat", "mineUserCode", bob.userCode, "friendUserCode", ann.userCode,
                "pageIndex", 1, "pageSize", 20).getJSONArray("listMessageDTO").length());
    }
}
