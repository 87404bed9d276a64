// Replacement backend for the app (a stand-in, not the real server): User/Update* (profile fields and skill switches).
package stubbackend;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

class MineApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // mine/data/IdSetActivity: the 代驾号 follows registration's rules and stays unique (it logs in)
        http.route("User/UpdateId", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            String id = str(body, "id");
            if (!id.matches("[a-zA-Z0-9]*")) {
                throw new Http.Fail("代驾号只能是字母或数字");
            }
            if (id.length() < 6 || id.length() > 20) {
                throw new Http.Fail("代驾号长度应在6至20之间");
            }
            Store.User other = store.userById(id);
            if (other != null && other != u) {
                throw new Http.Fail("该代驾号已被使用");
            }
            u.id = id;
            return obj();
        });

        // mine/data/NameSetActivity
        http.route("User/UpdateName", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            String name = str(body, "name").trim();
            if (name.isEmpty()) {
                throw new Http.Fail("昵称不能为空");
            }
            u.name = name;
            return obj();
        });

        // mine/data/GenderSetActivity: saving without a choice posts the stored "未设置"
        http.route("User/UpdateGender", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            String gender = str(body, "gender");
            if (!gender.equals("男") && !gender.equals("女")) {
                throw new Http.Fail("请选择性别");
            }
            u.gender = gender;
            return obj();
        });

        // mine/data/PhoneSetActivity: an 11-digit mobile, as at registration (password recovery cuts it up)
        http.route("User/UpdatePhone", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            String phone = str(body, "phone");
            if (!phone.matches("1[3-9]\\d{9}")) {
                throw new Http.Fail("请输入正确的手机号");
            }
            u.phone = phone;
            return obj();
        });

        // mine/skill/SkillCenterActivity: type names one switch, value 1 on / 2 off
        http.route("User/UpdateSkill", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            int value = body.optInt("value");
            if (value != 1 && value != 2) {
                throw new Http.Fail("参数错误：value");
            }
            switch (str(body, "type")) {
                case "helpBad": u.isHelpBad = value; break;
                case "helpCheck": u.isHelpCheck = value; break;
                case "helpInsure": u.isHelpInsure = value; break;
                case "teaGirl": u.isTeaGirl = value; break;
                case "mealGuid": u.isMealGuid = value; break;
                case "wineGuid": u.isWineGuid = value; break;
                default: throw new Http.Fail("参数错误：type");
            }
            return obj();
        });
    }
}
