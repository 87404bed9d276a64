package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavan.nvdaijia.mine.data.UserDataActivity;
import com.brivavan.nvdaijia.mine.data.UserRemarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubbackend.Store;

/** a remark name and phone (User/AddEditRemark) show on the card and in the contact list. */
@RunWith(RobolectricTestRunner.class)
public class RemarkTest extends ContactsTestBase {

    @Test
    public void savedRemarkShowsOnTheCardAndInTheList() throws Exception {
        Store.User zhang = friend("zs01", "张三");
        BaseTabActivity tabs = contactsTab(1);
        UserDataActivity card = openCard(tabs, 0, "张三");
        UserRemarkActivity remark = openRemark(card, zhang);

        type(remark, R.id.et_bzname, "老张");
        type(remark, R.id.et_phone, "13800138000");
        tap(remark, R.id.btn_save);
        idleUntil(remark::isFinishing, 5000);
        assertTrue(remark.isFinishing());
        Store.Remark stored = backend.store().remark(me.userCode, zhang.userCode);
        assertEquals("老张", stored.name);
        assertEquals("13800138000", stored.phone);

        shadowOf(card).receiveResult(remark.getIntent(), Activity.RESULT_OK, shadowOf(remark).getResultIntent());
        assertEquals("老张", ((TextView) card.findViewById(R.id.tv_remark)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_phone).getVisibility());
        tap(card, R.id.tv_phone);
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());

        // back on the Contacts tab, the list shows the remark name
        tabsController.pause().resume();
        idleUntil(() -> "老张".equals(listedName(tabs)), 5000);
        assertEquals("老张", listedName(tabs));

        // opened again, the remark screen starts from the saved values; two blank fields save nothing
        UserRemarkActivity again = openRemark(card, zhang);
        EditText name = again.findViewById(R.id.et_bzname);
        idleUntil(() -> name.getText().toString().equals("老张"), 5000);
        assertEquals("13800138000", ((EditText) again.findViewById(R.id.et_phone)).getText().toString());
        type(again, R.id.et_bzname, " ");
        type(again, R.id.et_phone, "");
        tap(again, R.id.btn_save);
        assertFalse(again.isFinishing());
    }

    private static String listedName(BaseTabActivity tabs) {
        return ((TextView) row(contactList(tabs), 0).findViewById(R.id.tv_title_one)).getText().toString();
    }

    private static UserRemarkActivity openRemark(UserDataActivity card, Store.User user) {
        tap(card, R.id.rl_beizhu);
        ShadowActivity.IntentForResult request = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(user.userCode, request.intent.getStringExtra("userCodeClient"));
        return Robolectric.buildActivity(UserRemarkActivity.class, request.intent).setup().get();
    }
}
