/*
 * Edits profile fields through their settings screens and checks that a saved value reaches every
 * place that shows it. Those are the Store's user, the FrontUser preferences, the open profile
 * card and the mine tab. edit opens a row's screen and waits for its field to load, and save taps
 * save and waits for that screen to finish. openCard builds the card from the intent the mine tab
 * started, keeping its controller for a later pause and resume. The second test checks that a
 * value the server refuses leaves the screen open and changes nothing.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.DataMainActivity;
import com.brivavan.nvdaijia.mine.data.GenderSetActivity;
import com.brivavan.nvdaijia.mine.data.IdSetActivity;
import com.brivavan.nvdaijia.mine.data.NameSetActivity;
import com.brivavan.nvdaijia.mine.data.PhoneSetActivity;
import com.brivavan.nvdaijia.mine.setup.SecurityActivity;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubbackend.Store;

/** id, name, gender and phone, edited from the profile card and the security screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends MineTestBase {

    /**
     * text takes a parent View, so the window's decor view is passed as the root to search.
     */
    private static String field(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Opens a row's screen and waits for User/Info to fill its field (the gender screen has none). */
    private static <T extends Activity> T edit(Activity from, int row, Class<T> screen, int field) throws InterruptedException {
        tap(from, row);
        T a = follow(from, screen);
        // A field id of 0 skips the wait, for screens with no text field to fill.
        idleUntil(() -> field == 0 || !field(a, field).isEmpty(), 5000);
        return a;
    }

    private static void save(Activity screen) throws InterruptedException {
        tap(screen, R.id.btn_save);
        // Success is judged by the screen finishing; a refused value leaves it open, and this wait
        // would then time out.
        idleUntil(screen::isFinishing, 5000);
    }

    private static ActivityController<DataMainActivity> openCard(BaseTabActivity tabs) throws InterruptedException {
        // The tap only records the started intent. The card is built from that intent with a
        // controller, so the test can later pause and resume it.
        mine(tabs).findViewById(R.id.rl_head).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<DataMainActivity> card = Robolectric.buildActivity(DataMainActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup();
        // The card counts as loaded once its ID field has text.
        idleUntil(() -> !field(card.get(), R.id.tv_id).isEmpty(), 5000);
        return card;
    }

    private static SecurityActivity openSecurity(BaseTabActivity tabs) throws InterruptedException {
        // Security is reached through the setup center and counts as loaded once its ID field is
        // filled.
        SetupCenterActivity setup = openRow(tabs, R.id.rl_setup, SetupCenterActivity.class);
        return edit(setup, R.id.rl_anquan, SecurityActivity.class, R.id.tv_id);
    }

    @Test
    public void editsShowInTheCardTheTabAndTheSession() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        // A phone is stored up front so the security screen has a value to show before it is
        // changed.
        me.phone = "13900000000";
        BaseTabActivity tabs = openMine("driver01", "secret1");
        ActivityController<DataMainActivity> controller = openCard(tabs);
        DataMainActivity card = controller.get();
        assertEquals("小王", field(card, R.id.tv_nickname));

        NameSetActivity name = edit(card, R.id.rl_nickname, NameSetActivity.class, R.id.et_nickname);
        assertEquals("小王", field(name, R.id.et_nickname));
        type(name, R.id.et_nickname, "老王");
        save(name);
        // The wait covers both the mine tab and the card, since each must show the new name before
        // the checks run.
        idleUntil(() -> text(mine(tabs), R.id.tv_nickname).equals("老王")
                && field(card, R.id.tv_nickname).equals("老王"), 5000);
        assertEquals("老王", me.name);
        assertEquals("老王", MyCommon.get_sp(card, "FrontUser", "name"));
        assertEquals("老王", field(card, R.id.tv_nickname));
        assertEquals("老王", text(mine(tabs), R.id.tv_nickname));

        IdSetActivity id = edit(card, R.id.rl_id, IdSetActivity.class, R.id.et_id);
        type(id, R.id.et_id, "driver02");
        save(id);
        idleUntil(() -> text(mine(tabs), R.id.tv_id).equals("代驾号：driver02")
                && field(card, R.id.tv_id).equals("driver02"), 5000);
        // The new ID is in the Store and the session, and the tab shows it after its label prefix.
        assertEquals("driver02", me.id);
        assertEquals("driver02", MyCommon.get_sp(card, "FrontUser", "id"));
        assertEquals("driver02", field(card, R.id.tv_id));
        assertEquals("代驾号：driver02", text(mine(tabs), R.id.tv_id));

        GenderSetActivity gender = edit(card, R.id.rl_gender, GenderSetActivity.class, 0);
        tap(gender, R.id.rl_female);
        // Tapping a row marks it at once, before anything is saved.
        assertEquals(View.VISIBLE, gender.findViewById(R.id.iv_female).getVisibility());
        save(gender);
        assertEquals("女", me.gender);
        assertEquals("女", MyCommon.get_sp(card, "FrontUser", "gender"));
        // The card's gender text is checked only after a pause and resume of the card, not right
        // after save.
        controller.pause().resume();
        idleUntil(() -> field(card, R.id.tv_gender).equals("女"), 5000);
        assertEquals("女", field(card, R.id.tv_gender));

        SecurityActivity security = openSecurity(tabs);
        assertEquals("driver02", field(security, R.id.tv_id));
        assertEquals("13900000000", field(security, R.id.tv_phone));
        PhoneSetActivity phone = edit(security, R.id.rl_phone, PhoneSetActivity.class, R.id.et_phone);
        type(phone, R.id.et_phone, "13800138000");
        save(phone);
        assertEquals("13800138000", me.phone);
        assertEquals("13800138000", MyCommon.get_sp(card, "FrontUser", "phone"));
        // A second, freshly opened security screen shows the new phone.
        assertEquals("13800138000", field(openSecurity(tabs), R.id.tv_phone));
    }

    @Test
    public void aRefusedValueShowsTheServersMessageAndTheScreenStaysOpen() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        // Another account already holds the ID that will be tried.
        backend.addUser("taken01", "secret1", "小李");
        BaseTabActivity tabs = openMine("driver01", "secret1");
        DataMainActivity card = openCard(tabs).get();

        IdSetActivity id = edit(card, R.id.rl_id, IdSetActivity.class, R.id.et_id);
        type(id, R.id.et_id, "taken01");
        // The server's refusal text comes back as a toast, the screen is not finishing, and
        // neither the Store nor the FrontUser session took the value.
        assertEquals("该代驾号已被使用", toastAfter(() -> tap(id, R.id.btn_save)));
        assertFalse(id.isFinishing());
        assertEquals("driver01", me.id);
        assertEquals("driver01", MyCommon.get_sp(card, "FrontUser", "id"));
    }
}
