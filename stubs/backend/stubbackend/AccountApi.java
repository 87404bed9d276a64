// Replacement backend for the app (a stand-in, not the real server): Login/*, VerificationCode/*, Service/*, User/* endpoints.
package stubbackend;

import org.json.JSONObject;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

class AccountApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // registerLogin/LoginActivity: id + pwd; appOs/regId are kept for Login/CheckLogin
        http.route("Login/SignIn", body -> {
            Store.User u = store.userById(str(body, "id"));
            if (u == null || !u.pwd.equals(str(body, "pwd"))) {
                throw new Http.Fail("代驾号或密码错误");
            }
            u.appOs = body.optString("appOs", "");
            u.regId = body.optString("regId", "");
            return loginData(u);
        });

        // registerLogin/RegisterActivity: a new user, logged in at once (same data as SignIn); an id already taken is refused
        http.route("Login/RegSimple", body -> {
            String id = str(body, "id");
            if (store.userById(id) != null) {
                throw new Http.Fail("该代驾号已被注册");
            }
            Store.User u = store.addUser(id, str(body, "pwd"), id);
            u.phone = str(body, "phone");
            u.appOs = body.optString("appOs", "");
            u.regId = body.optString("regId", "");
            return loginData(u);
        });

        // registerLogin/CheckPhoneActivity (URL "//VerificationCode/GetPwdCode"): there is no SMS here, the code is kept in Store.pwdCodes
        http.route("VerificationCode/GetPwdCode", body -> {
            String phone = str(body, "phone");
            if (phone.isEmpty() || userByPhone(store, phone) == null) {
                throw new Http.Fail("该手机号未注册");
            }
            String code = String.format("%06d", new java.util.Random().nextInt(1000000));
            store.pwdCodes.put(phone, code);
            System.out.println("SMS to " + phone + ": 验证码 " + code);
            return obj();
        });

        // registerLogin/CheckPhoneActivity: the code sent to the phone
        http.route("Login/CheckYzm", body -> {
            checkCode(store, str(body, "phone"), str(body, "yzm"));
            return obj();
        });

        // registerLogin/ResetPwdActivity: code and id must match the phone; the code is used up
        http.route("Login/ResetPwd", body -> {
            String phone = str(body, "phone");
            checkCode(store, phone, str(body, "yzm"));
            Store.User u = store.userById(str(body, "id"));
            if (u == null || !u.phone.equals(phone)) {
                throw new Http.Fail("代驾号与手机号不符");
            }
            u.pwd = str(body, "pwd");
            store.pwdCodes.remove(phone);
            return obj();
        });

        // mine/setup/SetupCenterActivity: a new push token; Login/CheckLogin compares against it from now on
        http.route("Login/UpdateRegId", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            u.appOs = body.optString("os", "");
            u.regId = body.optString("regId", "");
            return obj("user", obj("appOs", u.appOs, "regId", u.regId));
        });

        // BaseTabActivity.onResume: logged out when a later login elsewhere changed os/regId
        http.route("Login/CheckLogin", body -> {
            Store.User u = store.user(body.optString("userCode"));
            boolean loginOut = u == null
                    || !u.appOs.equals(body.optString("os", ""))
                    || !u.regId.equals(body.optString("regId", ""));
            return obj("loginOut", loginOut);
        });

        // BaseTabActivity (release builds): an update is offered when version > the app's versionName
        http.route("Login/GetNewAndroidVersionUser", body -> obj("version", b.androidVersion, "apkUrl", b.androidApkUrl));

        // ServiceMain.onCreate: drops the user's undelivered notices; the app then opens the socket
        http.route("Service/DeleteNotify", body -> {
            String userCode = body.optString("userCode");
            if (store.user(userCode) != null) {
                b.notify.clear(userCode);
            }
            return obj();
        });

        // mine/MineFragment and the profile, wallet and security screens
        http.route("User/Info", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            return obj("user", obj("userCode", u.userCode, "name", u.name, "id", u.id, "gender", u.gender,
                    "headImg", u.headImg, "phone", u.phone, "balance", u.balance,
                    "alipayAccount", u.alipayAccount, "alipayAccountName", u.alipayAccountName));
        });

        // registerLogin/CheckIdActivity (phone, id) and home/ContactAddActivity (userCode); an unknown id is refused
        http.route("User/SearchId", body -> {
            Store.User u = store.userById(str(body, "id"));
            if (u == null) {
                throw new Http.Fail("该代驾号不存在");
            }
            return obj("user", obj("userCode", u.userCode, "id", u.id, "name", u.name, "headImg", u.headImg, "phone", u.phone));
        });

        // mine/MineFragment (new-order badge) and mine/skill/SkillCenterActivity
        http.route("User/InfoForSkill", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            int newCountDrive = 0;
            for (Store.Order o : store.orders) {
                if ("helpDrive".equals(o.type) && u.userCode.equals(o.serveUserCode) && o.status == 11) {
                    newCountDrive++;
                }
            }
            return obj("helpDrive", u.helpDrive, "newCountDrive", newCountDrive,
                    "user", obj("isHelpBad", u.isHelpBad, "isHelpCheck", u.isHelpCheck, "isHelpInsure", u.isHelpInsure,
                            "isTeaGirl", u.isTeaGirl, "isMealGuid", u.isMealGuid, "isWineGuid", u.isWineGuid));
        });
    }

    private static Store.User userByPhone(Store store, String phone) {
        for (Store.User u : store.users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static void checkCode(Store store, String phone, String yzm) {
        if (!yzm.equals(store.pwdCodes.get(phone))) {
            throw new Http.Fail("验证码错误");
        }
    }

    /** data of Login/SignIn (and of registration): as LoginActivity stores it in "FrontUser". */
    static JSONObject loginData(Store.User u) {
        return obj("user", obj("userCode", u.userCode, "isHelpDrive", u.isHelpDrive, "name", u.name,
                        "headImg", u.headImg, "gender", u.gender, "id", u.id, "appOs", u.appOs, "regId", u.regId),
                "helpDriveWorkStatus", u.helpDriveWorkStatus,
                "helpDriveServeStatus", u.helpDriveServeStatus);
    }
}
