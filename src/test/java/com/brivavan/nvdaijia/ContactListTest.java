/*
 * Adds four contacts named in Chinese, Latin letters and leading digits, flags one, and checks the
 * Contacts tab. The checks cover the sort order, section letters, tags, the SideBar index, search
 * by text or pinyin initials, and opening a card. Rows are taken straight from the adapter's
 * getView.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.nvdaijia.contact.SideBar;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** the Contacts tab lists the contacts by pinyin initial, with the index bar, the flags and the search box. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest extends ContactsTestBase {

    @Test
    public void listsContactsByInitialAndOpensTheCard() throws Exception {
        friend("zs01", "张三");
        Store.User lisi = friend("ls01", "李四");
        friend("bob01", "Bob");
        friend("n01", "123abc");
        // 李四 is both blacklisted and set to prohibitAudioVideo. His row therefore uses the second
        // layout (ll_two visible, title in tv_title_two), and its tag lists both flags.
        me.blacklist.add(lisi.userCode);
        backend.store().contact(me.userCode, lisi.userCode).prohibitAudioVideo = 1;

        BaseTabActivity tabs = contactsTab(4);
        ListView list = contactList(tabs);
        // Expected order: B, L, Z, and then the name starting with a digit under # at the end.
        String[] names = {"Bob", "李四", "张三", "123abc"};
        String[] letters = {"B", "L", "Z", "#"};
        for (int i = 0; i < names.length; i++) {
            View row = row(list, i);
            assertEquals(letters[i], ((TextView) row.findViewById(R.id.catalog)).getText().toString());
            boolean flagged = i == 1;
            assertEquals(names[i], ((TextView) row.findViewById(flagged ? R.id.tv_title_two : R.id.tv_title_one)).getText().toString());
            assertEquals(flagged ? View.VISIBLE : View.GONE, row.findViewById(R.id.ll_two).getVisibility());
        }
        assertEquals("[黑名单][禁止音视频]", ((TextView) row(list, 1).findViewById(R.id.tv_tag)).getText().toString());

        // the index bar: touching "Z" shows the letter and moves the list to 张三
        SideBar sideBar = tabs.findViewById(R.id.sidrbar);
        // Points at the middle of the 26th of 27 equal slots down the bar, at 25.5/27 of its
        // height.
        float y = sideBar.getHeight() * 25.5f / 27;
        long t = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Z", ((TextView) tabs.findViewById(R.id.dialog)).getText().toString());
        // Position 2 of the sorted list is 张三.
        assertEquals(2, list.getSelectedItemPosition());

        type(tabs, R.id.et_search, "三");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("张三", ((TextView) row(list, 0).findViewById(R.id.tv_title_one)).getText().toString());
        type(tabs, R.id.et_search, "zs");   // the pinyin initials find the same contact
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("张三", ((TextView) row(list, 0).findViewById(R.id.tv_title_one)).getText().toString());
        // Clearing the search restores all 4 rows.
        tap(tabs, R.id.ivClearText);
        assertEquals(4, list.getAdapter().getCount());

        UserDataActivity card = openCard(tabs, 1, "李四");
        // The card receives the contact's userCode as the userCodeClient extra.
        assertEquals(lisi.userCode, card.getIntent().getStringExtra("userCodeClient"));
    }
}
