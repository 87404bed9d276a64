package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.other.HrefActivity;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;
import com.brivavan.nvdaijia.registerLogin.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubbackend.Store;

/** registering from the login screen creates the account, stores the session and opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {

    private static RegisterActivity openRegister() {
        LoginActivity login = follow(Robolectric.buildActivity(xj_SplashActivity.class).setup().get(), LoginActivity.class);
        tap(login, R.id.tv_zhuce);
        return follow(login, RegisterActivity.class);
    }

    private static void fill(RegisterActivity reg, String id, String phone, String pwd, String pwdAgain) {
        type(reg, R.id.et_id, id);
        type(reg, R.id.et_phone, phone);
        type(reg, R.id.et_pwd, pwd);
        type(reg, R.id.et_pwd_again, pwdAgain);
    }

    @Test
    public void registersWithThePushTokenAndOpensTheTabs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RegisterActivity reg = openRegister();
        tap(reg, R.id.tv_xieyi);
        HrefActivity policy = follow(reg, HrefActivity.class);
        assertEquals("隐私协议", ((TextView) policy.findViewById(R.id.tv_title)).getText().toString());

        fill(reg, "newdriver1", "13800001234", "secret1", "secret1");
        tap(reg, R.id.rb_xieyi);
        tap(reg, R.id.btn_over);
        idleUntil(() -> !MyCommon.get_sp(reg, "FrontUser", "userCode").equals(""), 5000);

        Store.User user = backend.user("newdriver1");
        assertEquals(user.userCode, MyCommon.get_sp(reg, "FrontUser", "userCode"));
        assertEquals("13800001234", user.phone);
        assertEquals("secret1", user.pwd);
        assertFalse("no push token was sent", user.regId.isEmpty());
        assertEquals(user.regId, MyCommon.get_sp(reg, "FrontUser", "regId"));
        assertEquals(user.userCode, MyCommon.get_db_col_value(reg, MyCommon.db_tag, new String[]{"UserCode"}, "UserCode"));
        follow(reg, BaseTabActivity.class);
    }

    @Test
    public void eachRuleShowsItsMessageAndATakenIdIsRefused() throws Exception {
        backend.addUser("driver01", "secret1", "小王");
        RegisterActivity reg = openRegister();
        String[][] cases = {
                {"driver_01", "13800001234", "secret1", "secret1", "代驾号只能是字母或数字"},
                {"abc12", "13800001234", "secret1", "secret1", "代驾号长度应在6至20之间"},
                {"driver02", "13800001234", "12345", "12345", reg.getString(R.string.reg_pwd_error)},
                {"driver02", "13800001234", "secret1", "secret2", "两次密码不一致"},
                {"driver02", "1380000123", "secret1", "secret1", reg.getString(R.string.reg_phone_error)},
                {"driver02", "13800001234", "secret1", "secret1", "先阅读并同意隐私协议"},
        };
        for (String[] c : cases) {
            fill(reg, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], toastAfter(() -> tap(reg, R.id.btn_over)));
        }
        tap(reg, R.id.rb_xieyi);
        fill(reg, "driver01", "13800001234", "secret1", "secret1");
        assertEquals("该代驾号已被注册", toastAfter(() -> tap(reg, R.id.btn_over)));
        assertEquals("", MyCommon.get_sp(reg, "FrontUser", "userCode"));
        assertEquals(1, backend.store().users.size());
    }
}
