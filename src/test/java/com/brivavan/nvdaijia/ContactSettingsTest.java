/*
 * Tests a contact's UserSetActivity: switching blacklist and blocked calls, seeing the flags on
 * the Contacts tab, undoing the blacklist from 设置 › 隐私 › 黑名单, and deleting a contact behind a
 * confirm dialog. Each screen is reached by following the activity the previous one starts.
 * openSettings is also used by ComplaintTest.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.ContactAddActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;
import com.brivavan.nvdaijia.mine.data.UserSetActivity;
import com.brivavan.nvdaijia.mine.setup.BlacklistActivity;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;
import com.brivavan.nvdaijia.mine.setup.YinsiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** contact settings (UserSetActivity): blacklist, blocked calls, delete; the blacklist under 设置 › 隐私. */
@RunWith(RobolectricTestRunner.class)
public class ContactSettingsTest extends ContactsTestBase {

    @Test
    public void blocksFromTheCardAndUnblocksFromTheBlacklist() throws Exception {
        Store.User zhang = friend("zs01", "张三");
        BaseTabActivity tabs = contactsTab(1);
        UserSetActivity set = openSettings(openCard(tabs, 0, "张三"));
        // Both switches are sent to the backend. The test waits on prohibitAudioVideo, the second
        // one, before checking both.
        tap(set, R.id.s_blacklist);
        tap(set, R.id.s_audio_video);
        idleUntil(() -> backend.store().contact(me.userCode, zhang.userCode).prohibitAudioVideo == 1, 5000);
        assertTrue(me.blacklist.contains(zhang.userCode));
        assertEquals(1, backend.store().contact(me.userCode, zhang.userCode).prohibitAudioVideo);

        // Pausing and resuming the tabs makes the list reload, after which the row shows the
        // flagged layout.
        tabsController.pause().resume();
        idleUntil(() -> row(contactList(tabs), 0).findViewById(R.id.ll_two).getVisibility() == View.VISIBLE, 5000);
        assertEquals("[黑名单][禁止音视频]", ((TextView) row(contactList(tabs), 0).findViewById(R.id.tv_tag)).getText().toString());

        tabs.findViewById(R.id.fragement_four).findViewById(R.id.rl_setup).performClick();
        SetupCenterActivity setup = follow(tabs, SetupCenterActivity.class);
        tap(setup, R.id.rl_yinsi);
        YinsiActivity privacy = follow(setup, YinsiActivity.class);
        tap(privacy, R.id.rl_blacklist);
        BlacklistActivity blacklist = follow(privacy, BlacklistActivity.class);
        ListView list = blacklist.findViewById(R.id.lv_contacts);
        // The blacklist loads after the screen opens. It holds one row, 张三.
        idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("张三", ((TextView) row.findViewById(R.id.tv_title_one)).getText().toString());
        // Tapping the blacklist row opens that user's card.
        row.findViewById(R.id.ll_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        UserDataActivity card = follow(blacklist, UserDataActivity.class);
        set = openSettings(card);
        Switch blocked = set.findViewById(R.id.s_blacklist);
        // The switch shows backend state loaded after the screen opens. The test waits for it to
        // be checked before tapping it off.
        idleUntil(blocked::isChecked, 5000);
        tap(set, R.id.s_blacklist);
        idleUntil(() -> me.blacklist.isEmpty(), 5000);
        assertFalse(blocked.isChecked());
        assertTrue(me.blacklist.isEmpty());
    }

    @Test
    public void deletesOnlyAfterConfirmingAndOnlyAContact() throws Exception {
        Store.User zhang = friend("zs01", "张三");
        BaseTabActivity tabs = contactsTab(1);
        UserDataActivity card = openCard(tabs, 0, "张三");
        UserSetActivity set = openSettings(card);

        // The first delete is cancelled and changes nothing; the second is confirmed.
        tap(set, R.id.rl_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        tap(set, R.id.rl_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(set::isFinishing, 5000);
        // Confirming closes both the settings and the card, but not the tabs.
        assertTrue(set.isFinishing() && card.isFinishing());
        assertFalse(tabs.isFinishing());
        assertNull(backend.store().contact(me.userCode, zhang.userCode));
        // Only my contact row for 张三 is removed.
        assertNotNull("their own row stays", backend.store().contact(zhang.userCode, me.userCode));

        // found again by id, 张三 is no contact: no delete row
        tabs.findViewById(R.id.fragement_two).findViewById(R.id.rl_add).performClick();
        ContactAddActivity find = follow(tabs, ContactAddActivity.class);
        type(find, R.id.et_id, "zs01");
        tap(find, R.id.btn_save);
        // The intent from started is built into a card, and its settings are then opened.
        set = openSettings(Robolectric.buildActivity(UserDataActivity.class, started(find, UserDataActivity.class)).setup().get());
        View delete = set.findViewById(R.id.rl_delete);
        // Now that 张三 is not a contact, the settings load with the delete row hidden.
        idleUntil(() -> delete.getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, delete.getVisibility());
    }

    /** Taps ⋯ on the card: the settings of the same user. */
    static UserSetActivity openSettings(UserDataActivity card) throws InterruptedException {
        // The check confirms that the settings receive the same userCodeClient as the card.
        tap(card, R.id.rb_more);
        UserSetActivity set = follow(card, UserSetActivity.class);
        assertEquals(card.getIntent().getStringExtra("userCodeClient"), set.getIntent().getStringExtra("userCodeClient"));
        return set;
    }
}
