/*
 * Checks where the splash screen sends the user. With no stored user code, it starts the login
 * screen and finishes; with a userCode in the FrontUser preferences, it starts the tabs screen and
 * passes on the notifyReceiveString extra unchanged.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brivavan.nvdaijia.registerLogin.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** the launcher routes to the login screen or, with a stored session, to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void withoutSessionTheLauncherOpensLogin() {
        xj_SplashActivity splash = Robolectric.buildActivity(xj_SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withStoredSessionTheLauncherOpensTheTabsAndHandsOnTheNotice() {
        // commit writes the preference at once, so it is in place before the splash screen reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("FrontUser", Context.MODE_PRIVATE).edit()
                .putString("userCode", backend.addUser("driver01", "secret1", "小王").userCode).commit();
        // The JSON value is arbitrary; only its forwarding to the tabs screen is checked.
        Intent fromPush = new Intent().putExtra("notifyReceiveString", "{\"notifyType\":\"x\"}");
        xj_SplashActivity splash = Robolectric.buildActivity(xj_SplashActivity.class, fromPush).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"notifyType\":\"x\"}", next.getStringExtra("notifyReceiveString"));
    }
}
