package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubbackend.Store;

/** Contacts and profiles: the user 小王, the way from the launcher to the Contacts tab, and a contact's card. */
public abstract class ContactsTestBase extends AppTestBase {

    protected Store.User me;
    protected ActivityController<BaseTabActivity> tabsController;

    @Before
    public void addMe() {
        me = backend.addUser("driver01", "secret1", "小王");
    }

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    protected Store.User friend(String id, String name) {
        Store.User u = backend.addUser(id, "pw", name);
        backend.store().befriend(me.userCode, u.userCode);
        return u;
    }

    /** Logs in as 小王 from the launcher, taps the Contacts tab and waits for its list of n rows. */
    protected BaseTabActivity contactsTab(int n) throws InterruptedException {
        tabsController = Robolectric.buildActivity(BaseTabActivity.class,
                shadowOf(logIn("driver01", "secret1")).getNextStartedActivity()).setup();
        BaseTabActivity tabs = tabsController.get();
        tap(tabs, R.id.two_layout);
        ListView list = contactList(tabs);
        idleUntil(() -> list.getAdapter().getCount() == n, 5000);
        assertEquals(n, list.getAdapter().getCount());
        return tabs;
    }

    /** Waits until the activity last started is one of this class (other screens may start after it) and returns its intent. */
    protected static Intent started(Activity from, Class<? extends Activity> cls) throws InterruptedException {
        idleUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
        }, 5000);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static ListView contactList(BaseTabActivity tabs) {
        return tabs.findViewById(R.id.fragement_two).findViewById(R.id.lv_contacts);
    }

    /** The row view the list shows at this position. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the contact list's row at this position and waits for the card to show this title. */
    protected static UserDataActivity openCard(BaseTabActivity tabs, int position, String title) throws InterruptedException {
        row(contactList(tabs), position).findViewById(R.id.ll_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserDataActivity card = follow(tabs, UserDataActivity.class);
        TextView remark = card.findViewById(R.id.tv_remark);
        idleUntil(() -> remark.getText().toString().equals(title), 5000);
        assertEquals(title, remark.getText().toString());
        return card;
    }
}
