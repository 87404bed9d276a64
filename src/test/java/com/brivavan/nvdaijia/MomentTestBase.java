package com.brivavan.nvdaijia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubbackend.Store;

/** What the moment and album tests share: a user with a place, seeded moments, a feed's rows, a pull. */
public abstract class MomentTestBase extends AppTestBase {

    protected static final Store.Area HERE = new Store.Area("杭州市", "西湖区", "留下街道", "西溪湿地");
    protected Store.User me;

    @Before
    public void addMe() {
        me = backend.addUser("driver01", "secret1", "小王");
        backend.store().areas.put(me.userCode, HERE);
    }

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /** Logs in from the launcher and returns the tabs, once the login screen's 2 s clean-up has run. */
    protected BaseTabActivity tabs() throws InterruptedException {
        BaseTabActivity tabs = follow(logIn("driver01", "secret1"), BaseTabActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return tabs;
    }

    /** A moment by u at place (u's own place when null), with stored pictures. */
    protected Store.Moment post(Store.User u, String type, String title, Store.Area place, int pictures) {
        List<String> imgs = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            imgs.add(backend.store().saveFile("img", "jpg", new byte[]{1, 2, 3}));
        }
        Store.Moment m = backend.store().addMoment(u.userCode, type, title, imgs);
        if (place != null) {
            m.area = place;
        }
        return m;
    }

    /** How many moments the screen's list holds. */
    protected static int count(Activity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The rows the list lays out on screen, top to bottom. */
    protected static List<View> rows(Activity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    protected static void tap(View parent, int id) {
        tap(parent.findViewById(id));
    }

    protected static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(a)) {
            titles.add(text(row, R.id.tv_title));
        }
        return titles;
    }

    /** Drags the list down from its top (reload) or up past its end (next page) as a finger would, scrolling there first. */
    protected static void pull(Activity a, boolean down) {
        PullToRefreshListView view = a.findViewById(R.id.pull_refresh_list);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, step = down ? 10 : -10;
        for (int tries = 0; tries < 10 && !view.isRefreshing(); tries++) {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 30; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 31, MotionEvent.ACTION_UP, x, y + 30 * step, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
