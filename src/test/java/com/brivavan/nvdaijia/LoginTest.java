/*
 * Drives the login screen against the stub backend. A good login must leave the session fields in
 * the FrontUser preferences and open the tab screen, where exactly one of the four fragments shows
 * at a time. Bad attempts must toast a reason and keep the screen open. The second test shows the
 * checks run in order: the id first, then the password, then the backend's verdict.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubbackend.Store;

/** logging in from the launcher stores the session and opens the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void logsInAndSwitchesBetweenTheFourTabs() throws Exception {
        Store.User user = backend.addUser("driver01", "secret1", "小王");
        LoginActivity login = logIn("driver01", "secret1");

        assertEquals(user.userCode, MyCommon.get_sp(login, "FrontUser", "userCode"));
        assertEquals("小王", MyCommon.get_sp(login, "FrontUser", "name"));
        // A freshly added account is expected to read back isHelpDrive "0" and appOs "other".
        assertEquals("0", MyCommon.get_sp(login, "FrontUser", "isHelpDrive"));
        assertEquals("other", MyCommon.get_sp(login, "FrontUser", "appOs"));

        // Cleared here, so the null check below sees only toasts raised while the tab screen
        // loads.
        ShadowToast.reset();
        BaseTabActivity tabs = follow(login, BaseTabActivity.class);
        TextView nickname = tabs.findViewById(R.id.fragement_four).findViewById(R.id.tv_nickname);
        // The nickname on the fourth tab is filled only after its request returns, so the test
        // waits up to 5000 ms.
        idleUntil(() -> nickname.getText().toString().equals("小王"), 5000);
        assertEquals("小王", nickname.getText().toString());
        assertNull("a tab reported an error", ShadowToast.getTextOfLatestToast());

        // The two arrays run in parallel: tapping tabIds[i] should show fragmentIds[i]. Starting
        // at tab two means every tap changes the visible fragment, and the last tap returns to tab
        // one.
        int[] tabIds = {R.id.two_layout, R.id.three_layout, R.id.four_layout, R.id.one_layout};
        int[] fragmentIds = {R.id.fragement_two, R.id.fragement_three, R.id.fragement_four, R.id.fragement_one};
        for (int i = 0; i < tabIds.length; i++) {
            tap(tabs, tabIds[i]);
            for (int f : fragmentIds) {
                Fragment fragment = tabs.getSupportFragmentManager().findFragmentById(f);
                // For each tap, only the matching fragment is shown, and the other three are
                // hidden.
                assertEquals(f == fragmentIds[i], !fragment.isHidden());
            }
        }
    }

    @Test
    public void refusesEmptyFieldsAndAWrongPassword() throws Exception {
        backend.addUser("driver01", "secret1", "小王");
        LoginActivity login = follow(Robolectric.buildActivity(xj_SplashActivity.class).setup().get(),
                LoginActivity.class);
        assertEquals("输入代驾号", toastAfter(() -> tap(login, R.id.btn_dl)));

        type(login, R.id.et_id, "driver01");
        assertEquals("输入密码", toastAfter(() -> tap(login, R.id.btn_dl)));

        type(login, R.id.et_pwd, "wrong");
        assertEquals("代驾号或密码错误", toastAfter(() -> tap(login, R.id.btn_dl)));
        // The failed attempt writes no session, and the screen stays open.
        assertEquals("", MyCommon.get_sp(login, "FrontUser", "userCode"));
        assertFalse(login.isFinishing());
    }
}
