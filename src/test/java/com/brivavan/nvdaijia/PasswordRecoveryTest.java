/*
 * Walks password recovery from the login screen through ID check, SMS code and reset, against the
 * stub backend's Store. reachCheckPhone and sendCode chain the first two steps, and the Store's
 * pwdCodes map supplies the code the app asked for. The first test then checks the stored password
 * and which password login accepts. The second feeds bad input at each step and checks three
 * things: the toast text, that no next screen started, and that the stored password is unchanged.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.registerLogin.CheckIdActivity;
import com.brivavan.nvdaijia.registerLogin.CheckPhoneActivity;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;
import com.brivavan.nvdaijia.registerLogin.ResetPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** id -> code sent to the account's phone -> new password; login then takes the new one only. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest extends AppTestBase {

    /**
     * The account's phone, which the phone screen shows masked, keeping the first three and last
     * four digits.
     */
    private static final String PHONE = "13800001234";

    /**
     * Splash leads to login, and the forgot-password link opens the ID check. Submitting a known
     * ID then leads to the phone screen.
     */
    private CheckPhoneActivity reachCheckPhone() throws InterruptedException {
        LoginActivity login = follow(Robolectric.buildActivity(xj_SplashActivity.class).setup().get(), LoginActivity.class);
        tap(login, R.id.tv_getpwd);
        CheckIdActivity checkId = follow(login, CheckIdActivity.class);
        type(checkId, R.id.et_id, "driver01");
        tap(checkId, R.id.btn_over);
        return followWhenStarted(checkId, CheckPhoneActivity.class);
    }

    /**
     * The button's text changes to the sent label once the request succeeds, which is the signal
     * that pwdCodes now holds the code.
     */
    private static void sendCode(CheckPhoneActivity checkPhone) throws InterruptedException {
        Button btnYzm = checkPhone.findViewById(R.id.btn_yzm);
        tap(checkPhone, R.id.btn_yzm);
        idleUntil(() -> btnYzm.getText().toString().equals("验证码已发送"), 5000);
    }

    /**
     * Passes when nothing was started or the next intent has no component, so only an explicit
     * screen start counts as moving on.
     */
    private static void assertNotStarted(android.app.Activity from) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertTrue(next == null || next.getComponent() == null);
    }

    @Test
    public void recoversThePasswordFromTheLoginScreen() throws Exception {
        Store.User user = backend.addUser("driver01", "secret1", "小王");
        user.phone = PHONE;
        CheckPhoneActivity checkPhone = reachCheckPhone();
        assertEquals("138****1234", ((TextView) checkPhone.findViewById(R.id.et_phone)).getText().toString());
        sendCode(checkPhone);
        // Types exactly the code the backend generated for this phone.
        type(checkPhone, R.id.et_yzm, backend.store().pwdCodes.get(PHONE));
        tap(checkPhone, R.id.btn_next);
        ResetPwdActivity reset = followWhenStarted(checkPhone, ResetPwdActivity.class);
        type(reset, R.id.et_pwd, "newpass1");
        type(reset, R.id.et_pwd_re, "newpass1");
        tap(reset, R.id.btn_over);
        LoginActivity login = followWhenStarted(reset, LoginActivity.class);
        // Reset returns to login and the earlier phone screen is finishing; the Store now holds
        // the new password.
        assertTrue(checkPhone.isFinishing());
        assertEquals("newpass1", user.pwd);

        type(login, R.id.et_id, "driver01");
        type(login, R.id.et_pwd, "secret1");
        // The old password is refused with the wrong-id-or-password toast. The new one logs in,
        // which shows once the FrontUser preferences hold a non-empty userCode.
        assertEquals("代驾号或密码错误", toastAfter(() -> tap(login, R.id.btn_dl)));
        type(login, R.id.et_pwd, "newpass1");
        tap(login, R.id.btn_dl);
        idleUntil(() -> !MyCommon.get_sp(login, "FrontUser", "userCode").equals(""), 5000);
        assertEquals(user.userCode, MyCommon.get_sp(login, "FrontUser", "userCode"));
    }

    @Test
    public void refusesAnUnknownIdAWrongCodeAndBadPasswords() throws Exception {
        LoginActivity login = follow(Robolectric.buildActivity(xj_SplashActivity.class).setup().get(), LoginActivity.class);
        tap(login, R.id.tv_getpwd);
        CheckIdActivity checkId = follow(login, CheckIdActivity.class);
        // An empty ID and an unknown ID each give their own toast and start nothing.
        assertEquals("输入代驾号", toastAfter(() -> tap(checkId, R.id.btn_over)));
        type(checkId, R.id.et_id, "nobody01");
        assertEquals("该代驾号不存在", toastAfter(() -> tap(checkId, R.id.btn_over)));
        assertNotStarted(checkId);

        backend.addUser("driver01", "secret1", "小王").phone = PHONE;
        CheckPhoneActivity checkPhone = reachCheckPhone();
        // Tapping next with no code typed is refused before any code has been requested.
        assertEquals("填写验证码", toastAfter(() -> tap(checkPhone, R.id.btn_next)));
        sendCode(checkPhone);
        String code = backend.store().pwdCodes.get(PHONE);
        // Asking again after a code was sent only repeats the sent toast and leaves the stored
        // code unchanged.
        assertEquals("验证码已发送", toastAfter(() -> tap(checkPhone, R.id.btn_yzm)));
        assertEquals(code, backend.store().pwdCodes.get(PHONE));
        // Picks a six-digit guess that always differs from the real code, so the wrong-code path
        // is hit whatever code was generated.
        type(checkPhone, R.id.et_yzm, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", toastAfter(() -> tap(checkPhone, R.id.btn_next)));
        assertNotStarted(checkPhone);

        // The reset screen is built directly with a code that cannot match. Its checks then fire
        // in order: empty, mismatch, four characters below the 6 to 20 range, and only valid input
        // reaches the server, which rejects the code.
        Intent withWrongCode = new Intent().putExtra("id", "driver01").putExtra("phone", PHONE).putExtra("yzm", "x");
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, withWrongCode).setup().get();
        String[][] cases = {{"", "", "请设置密码"}, {"newpass1", "newpass2", "密码设置不一致"},
                {"new1", "new1", "密码长度为6至20个字符"}, {"newpass1", "newpass1", "验证码错误"}};
        for (String[] c : cases) {
            type(reset, R.id.et_pwd, c[0]);
            type(reset, R.id.et_pwd_re, c[1]);
            assertEquals(c[2], toastAfter(() -> tap(reset, R.id.btn_over)));
        }
        // None of the refused attempts changed the stored password.
        assertEquals("secret1", backend.user("driver01").pwd);
    }
}
