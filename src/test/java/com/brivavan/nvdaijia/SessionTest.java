/*
 * Drives the app through Robolectric to check two ways a session ends: a forced logout when the
 * stub backend's user record shows the account signed in on another device, and a logout chosen in
 * the settings. Both tests log in against the backend first and end by asserting the same state:
 * the saved user code is empty in shared preferences and in the database, the open screens are
 * finishing, and LoginActivity is started next. UpdateTest reuses shownCustomDialog to find the
 * dialog on screen.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.setup.SetupCenterActivity;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** forced logout after a login elsewhere; log out from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestBase {

    /** The CustomDialog on screen, or null. */
    static CustomDialog shownCustomDialog() {
        // Dialogs that were shown and later closed may still be in Robolectric's shown list, so
        // only one still showing counts; the first match wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CustomDialog && d.isShowing()) {
                return (CustomDialog) d;
            }
        }
        return null;
    }

    private static String userCodeInDb(android.content.Context c) {
        // Reads the UserCode column through the app's own database helper, so the check sees what
        // the app itself would read.
        return MyCommon.get_db_col_value(c, MyCommon.db_tag, new String[]{"UserCode"}, "UserCode");
    }

    @Test
    public void aLoginElsewhereForcesThisDeviceOut() throws Exception {
        Store.User user = backend.addUser("driver01", "secret1", "小王");
        logIn("driver01", "secret1");
        // the same account signs in on another phone
        user.appOs = "huawei";
        user.regId = "token-of-another-phone";

        // Starting again from the splash screen makes the app check the session anew, now that the
        // backend reports the account on another phone.
        BaseTabActivity tabs = follow(Robolectric.buildActivity(xj_SplashActivity.class).setup().get(), BaseTabActivity.class);
        idleUntil(() -> shownCustomDialog() != null, 5000);
        CustomDialog dialog = shownCustomDialog();
        // Not cancelable means back or a tap outside cannot close it; only the OK button leads on.
        assertFalse("the forced-logout dialog can be dismissed", shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btn_dialog_ok).performClick();

        // Logout must clear the user code in both stores; the helpers read a cleared value back as
        // an empty string.
        assertEquals("", MyCommon.get_sp(tabs, "FrontUser", "userCode"));
        assertEquals("", userCodeInDb(tabs));
        assertTrue(tabs.isFinishing());
        follow(tabs, LoginActivity.class);
    }

    @Test
    public void staysLoggedInAndLogsOutFromTheSettings() throws Exception {
        backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = follow(logIn("driver01", "secret1"), BaseTabActivity.class);
        TextView nickname = tabs.findViewById(R.id.tv_nickname);
        idleUntil(() -> nickname.getText().toString().equals("小王"), 5000);
        // The condition never holds, so this only lets half a second pass; a dialog raised late
        // after login would then be caught by the next assertion.
        idleUntil(() -> false, 500);
        assertNull("a forced logout or an update was offered", shownCustomDialog());

        // four_layout opens the Mine tab, and rl_setup is the settings row on it.
        tap(tabs, R.id.four_layout);
        tap(tabs, R.id.rl_setup);
        SetupCenterActivity setup = followWhenStarted(tabs, SetupCenterActivity.class);
        tap(setup, R.id.rl_tuichu);
        shownCustomDialog().findViewById(R.id.btn_dialog_ok).performClick();

        assertEquals("", MyCommon.get_sp(setup, "FrontUser", "userCode"));
        assertEquals("", userCodeInDb(setup));
        // Logging out must finish the tab screen under the settings too, not only the settings
        // screen itself.
        assertTrue(tabs.isFinishing());
        assertTrue(setup.isFinishing());
        follow(setup, LoginActivity.class);
    }
}
