/*
 * Tests looking up another user by 代驾号 from the Contacts tab's add screen. Both tests enter
 * through openFind, which opens the Contacts tab and taps its add row. A known id opens that
 * user's card. An unknown id and the user's own id each raise a toast and open nothing.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.ContactAddActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** finding a user by 代驾号 from the Contacts tab (User/SearchId). */
@RunWith(RobolectricTestRunner.class)
public class FindByIdTest extends ContactsTestBase {

    @Test
    public void aFoundUserOpensTheirCard() throws Exception {
        // 老王 is the only other user, so lw01 is the one id that can resolve to a card.
        Store.User wang = backend.addUser("lw01", "pw", "老王");
        ContactAddActivity find = openFind();
        // driver01 is the logged-in user's own id, as the screen shows it; the second test types
        // it back to be refused as self.
        assertEquals("我的代驾号：driver01", ((TextView) find.findViewById(R.id.tv_mine_id)).getText().toString());

        // Spaces around the id are still expected to find lw01, so the input is trimmed before the
        // lookup.
        type(find, R.id.et_id, " lw01 ");
        tap(find, R.id.btn_save);
        Intent card = started(find, UserDataActivity.class);
        assertEquals(wang.userCode, card.getStringExtra("userCodeClient"));
        // The card gets the found user's code, plus a chat_back_tag passed as the string "false"
        // rather than a boolean.
        assertEquals("false", card.getStringExtra("chat_back_tag"));
    }

    @Test
    public void refusesAnUnknownAndTheOwnId() throws Exception {
        ContactAddActivity find = openFind();
        type(find, R.id.et_id, "nobody");
        // Only a toast is checked, so the test also relies on no card being started for an unknown
        // id.
        assertEquals("该代驾号不存在", toastAfter(() -> tap(find, R.id.btn_save)));

        type(find, R.id.et_id, "driver01");
        assertEquals(find.getString(R.string.info_search_is_self), toastAfter(() -> tap(find, R.id.btn_save)));
    }

    /**
     * Opens the Contacts tab with an empty list (0 rows), taps rl_add inside its fragment, and
     * returns the ContactAddActivity that click starts.
     */
    private ContactAddActivity openFind() throws InterruptedException {
        BaseTabActivity tabs = contactsTab(0);
        tabs.findViewById(R.id.fragement_two).findViewById(R.id.rl_add).performClick();
        return follow(tabs, ContactAddActivity.class);
    }
}
