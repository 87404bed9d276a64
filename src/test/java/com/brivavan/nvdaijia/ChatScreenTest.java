/*
 * Drives ChatActivity against an in-process stub backend, checking both the screen's views and the
 * backend's Store after each step. Each test first calls seed to create the two users and any
 * messages from bob to ann, then opens the chat as ann. The local database row is read through db,
 * and pullDown makes the drag that asks for an older page. seed must run before a test touches ann
 * or bob, because both fields stay null until it does.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.home.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import stubbackend.Store;

/** opening a chat (history pages, the open-chat row of the local store, live messages), text and emoji. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends MessageTestBase {

    /**
     * Set only by seed. ann logs in and opens the chat, and bob is the partner whose messages fill
     * it.
     */
    private Store.User ann, bob;

    /**
     * Messages go from bob to ann and are numbered from 1, oldest first. With messages = 25 the
     * texts run 第1条 … 第25条, so a row's text tells which page it came from.
     */
    private void seed(int messages) throws Exception {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        for (int i = 1; i <= messages; i++) {
            send(bob, ann, "第" + i + "条");
        }
    }

    /**
     * Asks the app's local store, under MyCommon.db_tag, for this one column and returns its
     * value. The chat tests compare it with "" once the screen has closed.
     */
    private static String db(String column) {
        Context app = RuntimeEnvironment.getApplication();
        return MyCommon.get_db_col_value(app, MyCommon.db_tag, new String[]{column}, column);
    }

    /** Drags the list down from its top as a finger would. */
    private static void pullDown(ChatActivity chat) {
        // The list is set to position 0 and the looper run for 100 ms before the drag, so the pull
        // view sees the list at its top. All events share one timestamp: DOWN at y 100, MOVEs
        // through 400, 104 and 1000, then UP at 1000.
        View pull = chat.findViewById(R.id.pull_refresh_list);
        chatList(chat).setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float[] ys = {400, 104, 1000};
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (float y : ys) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
    }

    @Test
    public void myRemarkNameIsTheChatTitle() throws Exception {
        // One message is enough for the chat to open with one row.
        seed(1);
        Store.Remark remark = new Store.Remark();
        remark.owner = ann.userCode;
        remark.target = bob.userCode;
        remark.name = "波哥";
        remark.phone = "";
        // The remark is owned by ann and targets bob. The title assertion shows that ann's own
        // name for bob replaces his nickname 小波.
        backend.store().remarks.add(remark);
        ChatActivity chat = chat("ann01", 1);
        assertEquals("波哥", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aChatOpensOnItsNewestPageLoadsOlderOnesAndTakesLiveMessages() throws Exception {
        seed(25);
        // Only the newest page of 20 rows is shown out of 25 messages. Row 0 is therefore 第6条 (25
        // − 20 + 1) and row 19 is 第25条.
        ChatActivity chat = chat("ann01", 20);
        assertEquals("小波", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("第6条", chatRow(chat, 0).get("message"));
        assertEquals("第25条", chatRow(chat, 19).get("message"));
        // Opening the chat records bob as the open partner, with ChatType "1" and ChatPageIsTop
        // "1". It also clears ann's unread count from bob on the backend.
        assertEquals(bob.userCode, db("ChatCurrentUserCode"));
        assertEquals("1", db("ChatType"));
        assertEquals("1", db("ChatPageIsTop"));
        assertEquals(0, backend.store().unread(ann.userCode, bob.userCode, null));

        // The first pull loads the 5 older messages, giving 25 rows with 第1条 on top.
        pullDown(chat);
        idleUntil(() -> chatRows(chat).getCount() == 25, 5000);
        assertEquals("第1条", chatRow(chat, 0).get("message"));
        pullDown(chat);   // that page was short: nothing older is asked for
        // The condition is never true, so this only lets the looper run for 1.5 s. Any stray
        // request would have added rows by then, and the count staying at 25 is the check.
        idleUntil(() -> false, 1500);
        assertEquals(25, chatRows(chat).getCount());

        // 1500 three-byte UTF-8 characters make 4500 bytes. Row 25 must show the whole text, not a
        // cut part.
        String longText = String.join("", java.util.Collections.nCopies(1500, "在"));   // over 4096 bytes on the socket
        send(bob, ann, longText);
        idleUntil(() -> chatRows(chat).getCount() == 26, 10000);
        assertEquals(longText, ((TextView) chatView(chat, 25).findViewById(R.id.tv_msg)).getText().toString());
        // The backend's read mark for a live message can come after the row appears, so the test
        // waits for it separately.
        idleUntil(() -> backend.store().unread(ann.userCode, bob.userCode, null) == 0, 5000);
        assertEquals(0, backend.store().unread(ann.userCode, bob.userCode, null));

        // Pausing the chat clears only ChatPageIsTop. ChatCurrentUserCode is cleared only after
        // stop and destroy, so each column is checked after its own lifecycle step.
        screens.get(screens.size() - 1).pause();
        assertEquals("", db("ChatPageIsTop"));
        screens.get(screens.size() - 1).stop().destroy();
        assertEquals("", db("ChatCurrentUserCode"));
    }

    @Test
    public void textAndEmojiAreSentAndShownAtOnce() throws Exception {
        seed(1);
        ChatActivity chat = chat("ann01", 1);
        // This is the backend's live list, so later size checks see new sends without reading it
        // again.
        List<Store.Msg> messages = backend.store().messages;

        EditText input = chat.findViewById(R.id.et_msg);
        // The surrounding spaces are trimmed. The input empties and row 1 shows 晚上好 at once,
        // before the backend has the message, which is why the wait at the next step follows.
        input.setText(" 晚上好 ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", input.getText().toString());
        assertEquals("晚上好", ((TextView) chatView(chat, 1).findViewById(R.id.tv_msg)).getText().toString());
        idleUntil(() -> messages.size() == 2, 5000);
        assertEquals("晚上好", messages.get(1).message);
        // The message goes to the open partner, bob.
        assertEquals(bob.userCode, messages.get(1).userCodeReceive);

        input.setText("好");
        // The cursor sits after 好, so the emoji are inserted at the end of the text.
        input.setSelection(1);
        tap(chat, R.id.btn_biaoqing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View panel = chat.findViewById(R.id.toolbox_layout_face);
        assertEquals(View.VISIBLE, panel.getVisibility());
        GridView emoji = find(panel, GridView.class, null);
        // Tapping items 0 and 1 inserts 😀 and 😁 at the cursor. 删除 then removes the last emoji
        // whole, so 发送 sends 好😀.
        emoji.performItemClick(null, 0, 0);
        emoji.performItemClick(null, 1, 1);
        assertEquals("好😀😁", input.getText().toString());
        find(panel, Button.class, "删除").performClick();
        find(panel, Button.class, "发送").performClick();
        idleUntil(() -> messages.size() == 3, 5000);
        assertEquals("好😀", messages.get(2).message);
        // Three rows: the seeded message, 晚上好 and 好😀.
        assertEquals(3, chatRows(chat).getCount());

        View window = chat.getWindow().getDecorView();   // the keyboard takes the lower half: the panel closes
        // The window's height is doubled and a global layout is fired, so the screen sees the
        // visible part as half the window.
        window.layout(0, 0, window.getWidth(), window.getHeight() * 2);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aMessageToSomeoneWhoBlockedYouIsRefused() throws Exception {
        seed(1);
        ChatActivity chat = chat("ann01", 1);
        EditText input = chat.findViewById(R.id.et_msg);
        // bob blocks ann only after the chat is open, so the refusal comes from the backend's
        // answer to the send.
        bob.blacklist.add(ann.userCode);
        input.setText("打扰了");
        assertEquals("对方已将你加入黑名单", toastAfter(() -> input.onEditorAction(EditorInfo.IME_ACTION_SEND)));
        // The store still holds only the seeded message, although the screen already shows the new
        // row.
        assertEquals(1, backend.store().messages.size());
        assertEquals(2, chatRows(chat).getCount());   // the row was shown before the answer, as the app does
    }
}
