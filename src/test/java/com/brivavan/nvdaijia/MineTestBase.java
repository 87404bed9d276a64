package com.brivavan.nvdaijia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/** Reaches the Mine tab as a user does: logs in from the launcher and taps the fourth tab. */
public abstract class MineTestBase extends AppTestBase {

    protected static BaseTabActivity openMine(String id, String pwd) throws InterruptedException {
        BaseTabActivity tabs = follow(logIn(id, pwd), BaseTabActivity.class);
        tap(tabs, R.id.four_layout);
        return tabs;
    }

    /** The Mine tab's view (a fragment's root takes the id of its fragment tag). */
    protected static View mine(BaseTabActivity tabs) {
        return tabs.findViewById(R.id.fragement_four);
    }

    /** Taps a row of the Mine tab and follows the screen it opens. */
    protected static <T extends Activity> T openRow(BaseTabActivity tabs, int rowId, Class<T> expected) {
        mine(tabs).findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return follow(tabs, expected);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
