/*
 * Opens screens that sit outside the main flows. It checks that each shows its title in tv_title
 * and is finishing once ib_back is tapped. The scan screen is reached through the home tab's add
 * menu, a PopupWindow that must close when its scan item is clicked. The other screens are built
 * directly with Robolectric, without logging in.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivavan.nvdaijia.find.RecommendActivity;
import com.brivavan.nvdaijia.home.ScanActivity;
import com.brivavan.nvdaijia.mine.setup.AboutusActivity;
import com.brivavan.nvdaijia.mine.setup.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scan, the call pass-through screen and the static pages (D13): each shows its title and goes back. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends AppTestBase {

    @Test
    public void theHomeMenuOpensScanWhichGoesBack() throws Exception {
        backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = follow(logIn("driver01", "secret1"), BaseTabActivity.class);
        // The add button sits inside the first tab's view, so it is looked up through
        // fragement_one. The menu it opens is fetched as the application's latest popup.
        tabs.findViewById(R.id.fragement_one).findViewById(R.id.rl_add).performClick();
        PopupWindow menu = shadowOf(tabs.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.ll_scan).performClick();
        // Picking scan dismisses the popup before the scan activity is followed.
        assertFalse(menu.isShowing());

        ScanActivity scan = follow(tabs, ScanActivity.class);
        assertTitleAndBack(scan, "扫一扫");
    }

    @Test
    public void theCallPassThroughAndTheStaticPagesShowTheirTitles() {
        // VideoCallActivity is what the Xiaomi pass-through's full-screen intent opens (PushTest)
        assertTitleAndBack(Robolectric.buildActivity(VideoCallActivity.class).setup().get(), "视频通话");
        assertTitleAndBack(Robolectric.buildActivity(AboutusActivity.class).setup().get(), "关于我们");
        assertTitleAndBack(Robolectric.buildActivity(CallActivity.class).setup().get(), "联系我们");
        assertTitleAndBack(Robolectric.buildActivity(RecommendActivity.class).setup().get(), "推荐");
    }

    /**
     * Shared check: the title must match exactly, and after the back tap the activity must be
     * finishing.
     */
    private static void assertTitleAndBack(Activity screen, String title) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        tap(screen, R.id.ib_back);
        assertTrue(screen.isFinishing());
    }
}
