/*
 * Sends each kind of chat attachment from ann's chat with bob and checks it in three places: the
 * message the backend stored, the file it serves, and the row the chat draws. openChat adds three
 * users and one message from bob, so each new message is index 1 in both the store's list and the
 * chat's list. Pickers are answered by hand: the album with a JPEG in the cache directory, the
 * contact and location pickers by opening their screens from the chat's request and passing their
 * results back, and the recorder by writing the voice file its recorder names.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.RecordUtil;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.SelectContactActivity;
import com.brivavan.nvdaijia.home.SelectLocationActivity;
import com.brivavan.nvdaijia.home.ShowLocationActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;
import com.bumptech.glide.Glide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubbackend.Store;

/** voice, pictures, contact cards, locations, sent from a chat opened on Home. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends MessageTestBase {

    private Store.User ann, bob, carl;
    /**
     * The store's own list, so size checks see messages as the backend adds them.
     */
    private List<Store.Msg> messages;

    private ChatActivity openChat() throws Exception {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        carl = backend.addUser("carl01", "secret1", "卡尔");
        messages = backend.store().messages;
        send(bob, ann, "你好");
        return chat("ann01", 1);
    }

    @After
    public void releaseImages() {
        Glide.tearDown();
    }

    /**
     * Builds a touch at (1,1) with the current uptime as both down time and event time, then idles
     * so the hold handlers run.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the microphone would have written to the recorder's file. */
    private static byte[] speak(ChatActivity chat) throws Exception {
        // The file name comes from the recorder the chat holds, read by reflection; both tests
        // call this after the press has started recording. The bytes begin with an AMR header
        // line.
        Field f = ChatActivity.class.getDeclaredField("mRecordUtil");
        f.setAccessible(true);
        File amr = new File(RecordUtil.AUDIO_DIR, ((RecordUtil) f.get(chat)).getmName() + ".amr");
        byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
        Files.write(amr.toPath(), voice);
        return voice;
    }

    @Test
    public void aHeldVoiceMessageIsUploadedSentAndPlayedFromTheServer() throws Exception {
        ChatActivity chat = openChat();
        tap(chat, R.id.btn_text_sound);
        View hold = chat.findViewById(R.id.btn_sound);
        assertEquals(View.VISIBLE, hold.getVisibility());
        touch(hold, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_record).getVisibility());
        TextView countdown = chat.findViewById(R.id.tv_info);
        // The countdown is checked at its first value, before any second has passed.
        idleUntil(() -> countdown.getText().toString().equals("剩余:10秒"), 2000);
        assertEquals("剩余:10秒", countdown.getText().toString());
        byte[] voice = speak(chat);
        // Sleeping 1.1 s keeps the press above the one-second minimum that the next test falls
        // below.
        Thread.sleep(1100);
        touch(hold, MotionEvent.ACTION_UP);
        idleUntil(() -> messages.size() == 2, 5000);
        Store.Msg sent = messages.get(1);
        assertEquals("amr", sent.messageType);
        // served fetches the uploaded file back, and its bytes must equal what was written.
        assertArrayEquals(voice, served(sent.message));

        idleUntil(() -> chatRows(chat).getCount() == 2, 5000);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener captures the player the bubble makes; the media info gives it an
        // 1100 ms duration and no preparation delay, so it can reach STARTED.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1100, 0));
        TextView bubble = chatView(chat, 1).findViewById(R.id.tv_msg);
        assertEquals("[语音]", bubble.getText().toString());
        bubble.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playback streams from the image host plus the stored path, not from the local recording.
        assertEquals(DataSource.toDataSource(MyCommon.getImgHost + sent.message),
                player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void aVoiceMessageUnderOneSecondIsDropped() throws Exception {
        ChatActivity chat = openChat();
        tap(chat, R.id.btn_text_sound);
        View hold = chat.findViewById(R.id.btn_sound);
        touch(hold, MotionEvent.ACTION_DOWN);
        speak(chat);
        // The release follows the press at once, well under a second, so only the original message
        // remains and the record panel is hidden.
        assertEquals("录音时间太短", toastAfter(() -> touch(hold, MotionEvent.ACTION_UP)));
        idleUntil(() -> false, 1000);
        assertEquals(1, messages.size());
        assertEquals(View.GONE, chat.findViewById(R.id.ll_record).getVisibility());
    }

    @Test
    public void aPictureFromTheAlbumIsUploadedSentAndEnlargedOnTap() throws Exception {
        ChatActivity chat = openChat();
        function(chat, 0);
        // The started request wraps the pick intent in EXTRA_INTENT, which is unwrapped here.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        idleUntil(() -> messages.size() == 2, 5000);
        Store.Msg sent = messages.get(1);
        assertEquals("img", sent.messageType);
        assertTrue(served(sent.message).length > 0);
        // The suffixed 310x310 and 64x64 names must serve the same bytes as the original upload.
        assertArrayEquals(served(sent.message), served(sent.message + "_310x310.jpg"));
        assertArrayEquals(served(sent.message), served(sent.message + "_64x64.jpg"));

        View picture = chatView(chat, 1).findViewById(R.id.iv_img);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        // Tapping shows two dialogs: the enlarged picture, second to last, and a loading dialog on
        // top that closes once the full image has arrived.
        Dialog enlarged = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing(), 5000);   // the full picture has come
        assertTrue(enlarged.isShowing());
        assertFalse(loading.isShowing());
    }

    @Test
    public void aContactCardIsSentAndOpensThatProfile() throws Exception {
        ChatActivity chat = openChat();
        // carl becomes ann's friend only after openChat, so the picker lists two contacts, with
        // carl in row 0.
        backend.store().befriend(ann.userCode, carl.userCode);
        function(chat, 4);
        ShadowActivity.IntentForResult select = shadowOf(chat).getNextStartedActivityForResult();
        SelectContactActivity contacts = open(select.intent, SelectContactActivity.class);
        ListView list = contacts.findViewById(R.id.lv_contacts);
        idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
        View carlRow = row(list, 0);
        assertEquals("卡尔", ((TextView) carlRow.findViewById(R.id.tv_title)).getText().toString());
        carlRow.findViewById(R.id.ll_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contacts.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the test
        // delivers the picker's code and intent to the chat.
        shadowOf(chat).receiveResult(select.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        idleUntil(() -> messages.size() == 2, 5000);
        assertEquals("user", messages.get(1).messageType);
        // A contact card's message body is the user code; bob's page returns it expanded into
        // messageUserDTO with the name and login id.
        assertEquals(carl.userCode, messages.get(1).message);
        JSONObject card = post("Message/PageForChat", "mineUserCode", bob.userCode, "friendUserCode", ann.userCode,
                "pageIndex", 1, "pageSize", 20).getJSONArray("listMessageDTO").getJSONObject(1).getJSONObject("messageUserDTO");
        assertEquals("卡尔", card.getString("userName"));
        assertEquals("carl01", card.getString("userId"));

        View shown = chatView(chat, 1).findViewById(R.id.ll_user);
        assertEquals("卡尔", ((TextView) shown.findViewById(R.id.tv_userName)).getText().toString());
        shown.performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserDataActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(carl.userCode, profile.getStringExtra("userCodeClient"));
    }

    @Test
    public void aPickedPlaceIsSentWithItsMapSnapshotAndShownOnTap() throws Exception {
        // The simulated fix lies a few hundred metres from the Chengdu place, so that place sorts
        // ahead of the Beijing one.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.65984);
        here.setLongitude(104.06325);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        backend.store().addPlace("天安门", "北京市东城区长安街", 116.397455, 39.909187);
        backend.store().addPlace("天府广场", "成都市青羊区人民南路一段", 104.06587, 30.65741);
        ChatActivity chat = openChat();
        function(chat, 5);
        ShadowActivity.IntentForResult select = shadowOf(chat).getNextStartedActivityForResult();
        SelectLocationActivity places = open(select.intent, SelectLocationActivity.class);
        ListView list = places.findViewById(R.id.lv_main);
        idleUntil(() -> list.getAdapter().getCount() == 3, 5000);   // the fix, then the places nearest first
        assertEquals("当前位置", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("天安门", ((TextView) row(list, 2).findViewById(R.id.tv_title)).getText().toString());
        // Row 1 is the nearest place; row 0 is the current-position row.
        row(list, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(places.isFinishing());
        shadowOf(chat).receiveResult(select.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());

        idleUntil(() -> messages.size() == 2, 5000);
        assertEquals("position", messages.get(1).messageType);
        JSONObject position = new JSONObject(messages.get(1).message);
        assertEquals("天府广场", position.getString("title"));
        // lat must equal the last addPlace argument of the chosen place.
        assertEquals(30.65741, position.getDouble("lat"), 1e-9);
        // The message holds the snapshot's path without a suffix; only its 310x310 variant is
        // fetched.
        assertTrue(served(position.getString("snapshot") + "_310x310.jpg").length > 0);

        View shown = chatView(chat, 1).findViewById(R.id.ll_position);
        assertEquals("天府广场", ((TextView) shown.findViewById(R.id.tv_address)).getText().toString());
        shown.performClick();
        // The tap starts ShowLocationActivity, which must show the title and address of the place
        // in the message.
        ShowLocationActivity map = open(chat, ShowLocationActivity.class);
        assertEquals("天府广场", ((TextView) map.findViewById(R.id.tv_title_pos)).getText().toString());
        assertEquals("成都市青羊区人民南路一段", ((TextView) map.findViewById(R.id.tv_address_pos)).getText().toString());
    }
}
