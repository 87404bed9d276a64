/*
 * Robolectric tests that log in as a seeded user, open the settings screen from Mine and walk its
 * rows. The first test checks each screen's title, the blacklist row of Privacy, the version on
 * About, and the title and URL of every web page About opens. The second drives the WebViewClient
 * of one such page by hand to check the loading cover, the script given to the page after loading,
 * and how ordinary and newtab: links are handled.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivavan.nvdaijia.mine.setup.AboutActivity;
import com.brivavan.nvdaijia.mine.setup.BlacklistActivity;
import com.brivavan.nvdaijia.mine.setup.CurrencyActivity;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;
import com.brivavan.nvdaijia.mine.setup.YinsiActivity;
import com.brivavan.nvdaijia.other.HrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the settings' general, privacy and about screens, and the web pages About opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest extends MineTestBase {

    /**
     * The title is read from the window's decor view rather than from a content view.
     */
    private static String title(android.app.Activity a) {
        return text(a.getWindow().getDecorView(), R.id.tv_title);
    }

    /**
     * The shadow WebView records the last URL passed to it, javascript: URLs included, and the
     * assertions compare against that.
     */
    private static String loaded(HrefActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.wv_main)).getLastLoadedUrl();
    }

    /**
     * Seeds the user first so that openMine can log in with the same credentials.
     */
    private SetupCenterActivity openSetup() throws InterruptedException {
        backend.addUser("driver01", "secret1", "小王");
        return openRow(openMine("driver01", "secret1"), R.id.rl_setup, SetupCenterActivity.class);
    }

    @Test
    public void settingsOpenGeneralPrivacyAboutAndItsWebPages() throws Exception {
        SetupCenterActivity setup = openSetup();
        tap(setup, R.id.rl_tongyong);
        assertEquals("通用", title(follow(setup, CurrencyActivity.class)));

        tap(setup, R.id.rl_yinsi);
        YinsiActivity privacy = follow(setup, YinsiActivity.class);
        assertEquals("隐私", title(privacy));
        tap(privacy, R.id.rl_blacklist);
        assertEquals(BlacklistActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

        tap(setup, R.id.rl_about);
        AboutActivity about = follow(setup, AboutActivity.class);
        assertEquals("关于", title(about));
        assertEquals("1.2.1", text(about.getWindow().getDecorView(), R.id.tv_version));
        // Parallel arrays: index i pairs a row on About with the title and URL of the page it
        // opens.
        int[] rows = {R.id.rl_xieyi, R.id.rl_aboutus, R.id.rl_call};
        String[] titles = {"隐私协议", "关于我们", "联系我们"};
        String[] hrefs = {"http://app.example/#/xieyisimple", "http://app.example/#/main/aboutus",
                "http://app.example/#/main/contact"};
        for (int i = 0; i < rows.length; i++) {
            tap(about, rows[i]);
            HrefActivity page = follow(about, HrefActivity.class);
            assertEquals(titles[i], title(page));
            assertEquals(hrefs[i], loaded(page));
        }
    }

    @Test
    public void webPageCoversItselfWhileLoadingAndOpensRewrittenLinksInANewPage() throws Exception {
        SetupCenterActivity setup = openSetup();
        tap(setup, R.id.rl_about);
        AboutActivity about = follow(setup, AboutActivity.class);
        tap(about, R.id.rl_call);
        HrefActivity page = follow(about, HrefActivity.class);
        WebView web = page.findViewById(R.id.wv_main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View cover = page.findViewById(R.id.v_bg_eee);

        // Calling the client by hand stands for one page load; the cover view must be visible from
        // start until finish.
        client.onPageStarted(web, "http://app.example/#/main/contact", null);
        assertEquals(View.VISIBLE, cover.getVisibility());
        client.onPageFinished(web, "http://app.example/#/main/contact");
        assertEquals(View.GONE, cover.getVisibility());
        // After the page finishes, it has been given a javascript: URL that mentions 'newtab:',
        // the script the test name calls link rewriting.
        assertTrue(loaded(page).startsWith("javascript:") && loaded(page).contains("'newtab:'"));

        // An ordinary link is consumed (returns true) and loaded in the same WebView rather than
        // in a new screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://app.example/#/main/map"));
        assertEquals("http://app.example/#/main/map", loaded(page));

        // A newtab: URL carries type, title and url fields and opens a new HrefActivity with title
        // and href extras instead.
        client.shouldOverrideUrlLoading(web,
                "newtab:[\"type\":\"url\",\"title\":\"地图\",\"url\":\"http://app.example/#/map\"]");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(HrefActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("地图", next.getStringExtra("title"));
        assertEquals("http://app.example/#/map", next.getStringExtra("href"));
    }
}
