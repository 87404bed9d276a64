/*
 * Tests a group chat opened from Home: seeded history, sending text, picture, contact card,
 * location and voice, messages pushed in live, searching the history and deleting it. Every test
 * starts from GroupTestBase.seed, where 小波 owns 车友群 with 安安 and 卡尔, and opens the chat as 安安. Each
 * message is checked both on screen and in the stub backend's store: the stored message list,
 * per-user unread counts, pending notices and the group's history as another member reads it.
 * Glide is torn down after every test so image loads do not carry over.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.RecordUtil;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.home.GroupChatRecordSearchActivity;
import com.brivavan.nvdaijia.home.GroupChatSetupActivity;
import com.brivavan.nvdaijia.home.SelectContactActivity;
import com.brivavan.nvdaijia.home.SelectLocationActivity;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubbackend.Store;

/** a group chat opened on Home: history, sending every kind of message, live messages, search, delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends GroupTestBase {

    /**
     * Runs after each test so Glide's image loading from one test does not carry over into the
     * next.
     */
    @After
    public void releaseImages() {
        Glide.tearDown();
    }

    /**
     * Asks the backend for the first page (20) of the group's messages as member receives them, so
     * 安安's and 卡尔's views of the same group can differ after a delete.
     */
    private JSONArray history(Store.User member) throws Exception {
        return post("MessageGroup/PageForChat", "userCodeReceive", member.userCode, "groupCode", group.groupCode,
                "pageIndex", 1, "pageSize", 20).getJSONArray("listMessageGroupDTO");
    }

    @Test
    public void theChatShowsTheGroupSendsToItsMembersAndTakesTheirMessages() throws Exception {
        // 小波 sends both seeds, so the open chat shows two rows and the title counts three members.
        seed("大家好", "周末出发");
        GroupChatActivity chat = groupChat("ann01", 2);
        assertEquals("车友群(3)", text(chat, R.id.tv_title));
        assertEquals("小波", text(chatView(chat, 0), R.id.tv_name));
        assertEquals("周末出发", text(chatView(chat, 1), R.id.tv_msg));
        // Opening the chat marks the group read for 安安 on the server.
        assertEquals(0, backend.store().unread(ann.userCode, null, group.groupCode));
        // The local database's ChatType column holds "2" once the group chat is open.
        assertEquals("2", MyCommon.get_db_col_value(chat, MyCommon.db_tag, new String[]{"ChatType"}, "ChatType"));

        EditText input = chat.findViewById(R.id.et_msg);
        input.setText("我也去");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("我也去", text(chatView(chat, 2), R.id.tv_msg));
        List<Store.Msg> messages = backend.store().messages;
        // The store then holds the two seeds plus 安安's message, three in all.
        idleUntil(() -> messages.size() == 3, 5000);
        assertEquals(group.groupCode, messages.get(2).groupCode);
        // Worked count: the two seeds from 小波 notify 安安 and 卡尔, and 安安's message notifies 小波 and
        // 卡尔. That leaves 卡尔 with 3 and 小波 with 1.
        idleUntil(() -> backend.pendingNotices(carl.userCode) == 3, 5000);
        assertEquals(1, backend.pendingNotices(bob.userCode));   // each other member's notification socket
        assertEquals(3, backend.pendingNotices(carl.userCode));

        sendToGroup(carl, "等等我");   // comes over the chat socket; my own message does not come back
        idleUntil(() -> chatRows(chat).getCount() == 4, 10000);
        assertEquals("卡尔", text(chatView(chat, 3), R.id.tv_name));
        assertEquals("等等我", text(chatView(chat, 3), R.id.tv_msg));
        // A live message that arrives while the chat is open is marked read again, so 安安's unread
        // count returns to 0.
        idleUntil(() -> backend.store().unread(ann.userCode, null, group.groupCode) == 0, 5000);
        assertEquals(0, backend.store().unread(ann.userCode, null, group.groupCode));

        String longText = String.join("", java.util.Collections.nCopies(1500, "路"));   // over 4096 bytes on the socket
        sendToGroup(carl, longText);
        idleUntil(() -> chatRows(chat).getCount() == 5, 10000);
        // The full 1500-character text must survive in one row, so the socket reader joins frames
        // rather than cutting at a buffer size.
        assertEquals(longText, text(chatView(chat, 4), R.id.tv_msg));
    }

    /**
     * Sends one touch event at point (1,1) and drains the main looper, so the hold-to-talk
     * button's handlers run before the next step.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the "more" panel and picks one of its functions. */
    /** Starts the screen the chat asked a result of, lets tap pick in it, and hands its result back. */
    private <T extends Activity> void pick(GroupChatActivity chat, Class<T> screen, java.util.function.Consumer<ListView> tap) throws Exception {
        // Takes the request the chat started for a result and opens it as the picker screen.
        ShadowActivity.IntentForResult select = shadowOf(chat).getNextStartedActivityForResult();
        T picker = open(select.intent, screen);
        // The contact picker lists in lv_contacts; the location picker uses lv_main.
        ListView list = picker.findViewById(screen == SelectContactActivity.class ? R.id.lv_contacts : R.id.lv_main);
        idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
        tap.accept(list);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's result code and intent are handed to the chat by hand through
        // receiveResult, which is how its onActivityResult runs here.
        shadowOf(chat).receiveResult(select.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void voicePicturesCardsAndPlacesGoToTheGroup() throws Exception {
        // A network-provider fix is simulated first, so the location picker has a current position
        // to offer as its first row.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.65984);
        here.setLongitude(104.06325);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        seed("大家好");
        GroupChatActivity chat = groupChat("ann01", 1);
        List<Store.Msg> messages = backend.store().messages;

        // Function 0 is the album: it starts a picker for a result, and a real 64x48 JPEG is
        // returned as its data Uri.
        function(chat, 0);
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picture is sent as the second stored message, after the seed.
        idleUntil(() -> messages.size() == 2, 5000);

        // Function 2 sends a contact card; row 0 of 安安's contacts is 卡尔.
        function(chat, 2);
        pick(chat, SelectContactActivity.class, list -> row(list, 0).findViewById(R.id.ll_out).performClick());   // 卡尔
        idleUntil(() -> messages.size() == 3, 5000);

        // Function 3 sends a location, the picker's first row titled 当前位置.
        function(chat, 3);
        pick(chat, SelectLocationActivity.class, list -> row(list, 0).performClick());
        idleUntil(() -> messages.size() == 4, 5000);
        assertEquals(View.VISIBLE, chatView(chat, 1).findViewById(R.id.iv_img).getVisibility());
        assertEquals("卡尔", text(chatView(chat, 2), R.id.tv_userName));
        assertEquals("当前位置", text(chatView(chat, 3), R.id.tv_address));

        // last: the recorder's first volume poll runs off the main thread and may stop the window's layouts
        tap(chat, R.id.btn_text_sound);
        View hold = chat.findViewById(R.id.btn_sound);
        touch(hold, MotionEvent.ACTION_DOWN);
        // mRecordUtil is private, so reflection reads it to learn the file name the recorder
        // chose.
        Field recorder = GroupChatActivity.class.getDeclaredField("mRecordUtil");
        recorder.setAccessible(true);
        byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
        // A small AMR-headed file is written under the recorder's name so the upload sends known
        // bytes, compared with what is served at the end.
        Files.write(new File(RecordUtil.AUDIO_DIR, ((RecordUtil) recorder.get(chat)).getmName() + ".amr").toPath(), voice);
        // The button stays held for just over a second before release, so the recording lasts that
        // long.
        Thread.sleep(1100);
        touch(hold, MotionEvent.ACTION_UP);
        idleUntil(() -> messages.size() == 5, 5000);

        List<String> types = new ArrayList<>();
        for (Store.Msg m : messages) {
            types.add(m.messageType);
        }
        // The five stored types follow the order of the steps: seed text, picture, card, place,
        // voice.
        assertEquals(Arrays.asList("text", "img", "user", "position", "amr"), types);
        JSONArray seen = history(carl);   // what the other members get
        // The picture is served under its stored path with a _310x310.jpg suffix, and only a
        // non-empty body is checked.
        assertTrue(served(seen.getJSONObject(1).getJSONObject("messageGroupImgDTO").getString("imgPath") + "_310x310.jpg").length > 0);
        assertEquals("卡尔", seen.getJSONObject(2).getJSONObject("messageGroupUserDTO").getString("userName"));
        assertEquals("当前位置", seen.getJSONObject(3).getJSONObject("messageGroupPositionDTO").getString("title"));
        // The voice a member downloads must equal the bytes written before release.
        assertArrayEquals(voice, served(seen.getJSONObject(4).getJSONObject("messageGroupAmrDTO").getString("amrPath")));

    }

    /**
     * Builds three messages, two seeds from 小波 and one from 卡尔, then opens the settings from 安安's
     * chat with three rows.
     */
    private GroupChatSetupActivity settingsWithHistory() throws Exception {
        seed("周末去爬山", "好的");
        sendToGroup(carl, "周末见");
        return settings(groupChat("ann01", 3));
    }

    @Test
    public void searchingListsTheGroupsMessagesHoldingTheWordsNewestFirst() throws Exception {
        GroupChatSetupActivity setup = settingsWithHistory();
        tap(setup, R.id.rl_search_record);
        GroupChatRecordSearchActivity search = open(setup, GroupChatRecordSearchActivity.class);
        ((EditText) search.findViewById(R.id.et_key)).setText("周末");
        ListView list = search.findViewById(R.id.lv_main);
        idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
        // 卡尔's later 周末见 comes first, so results run newest first; 好的 lacks the key and is left
        // out.
        assertEquals("周末见", text(row(list, 0), R.id.tv_msg));
        assertEquals("卡尔", text(row(list, 0), R.id.tv_name));
        assertEquals("周末去爬山", text(row(list, 1), R.id.tv_msg));
        assertEquals("小波", text(row(list, 1), R.id.tv_name));
    }

    @Test
    public void deletingTheHistoryClosesTheChatAndEmptiesItForMeOnly() throws Exception {
        GroupChatSetupActivity setup = settingsWithHistory();
        tap(setup, R.id.rl_delete_record);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        // Confirming the dialog closes the settings screen.
        idleUntil(setup::isFinishing, 5000);
        assertTrue(screens.get(0).get().isFinishing());   // the chat
        assertEquals(0, history(ann).length());
        // Only 安安's history is emptied; 卡尔 still gets all three messages.
        assertEquals(3, history(carl).length());
    }
}
