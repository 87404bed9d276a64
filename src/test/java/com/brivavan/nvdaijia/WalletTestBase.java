package com.brivavan.nvdaijia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brivavan.nvdaijia.mine.pay.PayCenterActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubbackend.Store;

/** The customer's wallet, reached from the launcher: Mine › 支付. */
public abstract class WalletTestBase extends HelpDriveTestBase {

    /** The tabs once logged in (the first payCenter() logs in from the launcher). */
    protected BaseTabActivity main;

    /** Mine tab › 支付, once User/Info has filled the balance. */
    protected PayCenterActivity payCenter() throws InterruptedException {
        if (main == null) {
            main = tabs();
        }
        tap(main, R.id.four_layout);
        main.findViewById(R.id.fragement_four).findViewById(R.id.rl_pay).performClick();
        PayCenterActivity pay = follow(main, PayCenterActivity.class);
        idleUntil(() -> text(pay, R.id.tv_balance).length() > 0, 5000);
        return pay;
    }

    /** A record of the customer's, as the backend keeps it. */
    protected Store.WalletRecord record(List<Store.WalletRecord> to, double price, int status, String createTime) {
        Store.WalletRecord r = backend.store().addWalletRecord(to, "R", customer.userCode, price, status);
        r.createTime = createTime;
        return r;
    }

    /** Waits until the loading dialog of a request the screen made has closed (its answer has arrived). */
    protected static void loaded() throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000);
    }

    /** The list inside a record screen's pull-to-refresh view. */
    protected static ListView list(android.app.Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** A finger drags the list down from its top (reload) or up from its end (next page) and lets go. */
    protected static void pull(PullToRefreshListView view, boolean fromEnd) {
        ListView list = view.getRefreshableView();
        list.setSelection(fromEnd ? list.getCount() - 2 : 0);   // the top, or the last row (the loading view below it takes no selection)
        shadowOf(Looper.getMainLooper()).idle();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, to = y + (fromEnd ? -1 : 1) * view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
