/*
 * Reaches the complaint forms three ways and checks the Store.Complaint the backend keeps for
 * each: from a contact's settings, from 设置 › 关于, and from a ComplainChatActivity built with group
 * extras. submit fills and sends the form, then checks that the form finishes and that a
 * ComplainPostOverActivity titled 投诉成功 follows. Each test reads complaints.get(0), so it relies on
 * the list being empty at the start.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brivavan.nvdaijia.mine.data.UserSetActivity;
import com.brivavan.nvdaijia.mine.setup.AboutActivity;
import com.brivavan.nvdaijia.mine.setup.ComplainChatActivity;
import com.brivavan.nvdaijia.mine.setup.ComplainPostOverActivity;
import com.brivavan.nvdaijia.mine.setup.ComplaintActivity;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubbackend.Store;

/** a complaint about a contact (Complain/Add) and about the app (Complaint/Add), kept by the backend. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintTest extends ContactsTestBase {

    @Test
    public void complainsAboutAContactFromTheirSettings() throws Exception {
        // 张三 is the only contact, so the Contacts tab is opened expecting 1 row, with his card at
        // row 0.
        Store.User zhang = friend("zs01", "张三");
        UserSetActivity set = ContactSettingsTest.openSettings(openCard(contactsTab(1), 0, "张三"));
        tap(set, R.id.rl_complain);
        ComplainChatActivity form = follow(set, ComplainChatActivity.class);
        // The padded text is stored trimmed as 骚扰信息. The complaint records type "chat", 张三 as the
        // receiver and an empty groupCode.
        submit(form, " 骚扰信息 ");

        Store.Complaint c = backend.store().complaints.get(0);
        assertEquals(Arrays.asList(me.userCode, "chat", zhang.userCode, "", "骚扰信息"),
                Arrays.asList(c.userCode, c.complainType, c.userCodeReceive, c.groupCode, c.content));
    }

    @Test
    public void complainsAboutTheAppFromAbout() throws Exception {
        BaseTabActivity tabs = contactsTab(0);
        tabs.findViewById(R.id.fragement_four).findViewById(R.id.rl_setup).performClick();
        SetupCenterActivity setup = follow(tabs, SetupCenterActivity.class);
        tap(setup, R.id.rl_about);
        AboutActivity about = follow(setup, AboutActivity.class);
        tap(about, R.id.rl_complaint);
        // A complaint about the app keeps the text but leaves complainType null.
        submit(follow(about, ComplaintActivity.class), "打不到车");

        Store.Complaint c = backend.store().complaints.get(0);
        assertEquals(me.userCode, c.userCode);
        assertEquals("打不到车", c.content);
        assertNull(c.complainType);
    }

    @Test
    public void refusesBlankAndTooLongTextThenSendsAGroupComplaint() throws Exception {
        // Only a login is needed here, because the form is built directly with the extras that
        // group settings would pass.
        logIn("driver01", "secret1");
        // as the group chat settings open it
        ComplainChatActivity form = Robolectric.buildActivity(ComplainChatActivity.class, new Intent()
                .putExtra("complainType", "groupChat").putExtra("userCodeReceive", "").putExtra("groupCode", "G1"))
                .setup().get();
        // A blank text is tapped through without a checked toast. The empty store asserted further
        // down shows that nothing was sent.
        type(form, R.id.et_content, "   ");
        tap(form, R.id.btn_submit);
        // 401 characters is one over the limit: the 内容太长 toast appears, the form stays open and
        // nothing is stored. The first 400 characters of the same array are then accepted whole.
        char[] tooLong = new char[401];
        Arrays.fill(tooLong, '字');
        type(form, R.id.et_content, new String(tooLong));
        assertEquals("内容太长", toastAfter(() -> tap(form, R.id.btn_submit)));
        assertFalse(form.isFinishing());
        assertTrue(backend.store().complaints.isEmpty());

        submit(form, new String(tooLong, 0, 400));
        Store.Complaint c = backend.store().complaints.get(0);
        assertEquals("groupChat", c.complainType);
        assertEquals("G1", c.groupCode);
        assertEquals(400, c.content.length());
    }

    /** Types the text, taps 提交 and checks that 投诉成功 follows in place of the form. */
    private static void submit(Activity form, String text) throws InterruptedException {
        // started waits until ComplainPostOverActivity is the next activity started and returns
        // its intent. That intent is used to build the result screen, whose title is checked.
        type(form, R.id.et_content, text);
        tap(form, R.id.btn_submit);
        Intent over = started(form, ComplainPostOverActivity.class);
        assertTrue(form.isFinishing());
        ComplainPostOverActivity done = Robolectric.buildActivity(ComplainPostOverActivity.class, over).setup().get();
        assertEquals("投诉成功", ((TextView) done.findViewById(R.id.tv_title)).getText().toString());
    }
}
