/*
 * Exercises a contact's card and the user's own card. The contact card is opened from the contacts
 * tab through ContactsTestBase, while the own card is built directly after logIn. Both are checked
 * for which fields show and for copying text into the system clipboard through the long-press
 * popup. They are also checked for the intents their album and message rows start.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.mine.album.MineAlbumActivity;
import com.brivavan.nvdaijia.mine.album.UserAlbumActivity;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** a contact's card (User/InfoUser) and the own card: copy by long press, open the album and the chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCardTest extends ContactsTestBase {

    @Test
    public void showsAContactsCardAndOpensTheAlbumAndTheChat() throws Exception {
        // Gender is set so the gender icon shows; the name and phone rows stay hidden on a
        // contact's card.
        Store.User zhang = friend("zs01", "张三");
        zhang.gender = "男";
        UserDataActivity card = openCard(contactsTab(1), 0, "张三");
        assertEquals("zs01", ((TextView) card.findViewById(R.id.tv_id)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_gender).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ll_name).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ll_phone).getVisibility());

        // Copying the ID gives the success toast and puts exactly the ID text on the clipboard.
        assertEquals("复制成功", copy(card, R.id.tv_id));
        assertEquals("zs01", clipboard(card));

        tap(card, R.id.rl_xiangce);
        Intent album = started(card, UserAlbumActivity.class);
        // The album and chat intents both carry the contact's userCode under userCodeClient, and
        // opening the chat also finishes the card.
        assertEquals(zhang.userCode, album.getStringExtra("userCodeClient"));

        tap(card, R.id.ll_send_message);
        Intent chat = started(card, ChatActivity.class);
        assertEquals(zhang.userCode, chat.getStringExtra("userCodeClient"));
        assertTrue(card.isFinishing());
    }

    @Test
    public void ownCardShowsTheStoredProfile() throws Exception {
        logIn("driver01", "secret1");
        // as the own rows in chats, moments and albums open it
        MineDataActivity card = Robolectric.buildActivity(MineDataActivity.class).setup().get();
        assertEquals("小王", ((TextView) card.findViewById(R.id.tv_remark)).getText().toString());
        assertEquals("driver01", ((TextView) card.findViewById(R.id.tv_id)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.iv_gender).getVisibility());

        // On the own card the field copied is the remark name rather than the ID.
        assertEquals("复制成功", copy(card, R.id.tv_remark));
        assertEquals("小王", clipboard(card));

        tap(card, R.id.rl_xiangce);
        started(card, MineAlbumActivity.class);
    }

    /** Long-presses the text and taps 复制 in the popup; returns the toast. */
    private static String copy(Activity activity, int textId) throws InterruptedException {
        // The popup is taken as the application's latest one and must be showing before its copy
        // item is clicked; the toast this raises is returned.
        activity.findViewById(textId).performLongClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return toastAfter(() -> popup.getContentView().findViewById(R.id.tv_copy).performClick());
    }

    private static String clipboard(Context context) {
        // Reads the current clip back as text from the clipboard service.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }
}
