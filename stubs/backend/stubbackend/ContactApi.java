// Replacement backend for the app (a stand-in, not the real server): profile cards, remarks, contact settings, blacklist, complaints.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

class ContactApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // mine/data/UserDataActivity, UserRemarkActivity, UserSetActivity, the chat settings and call screens:
        // the viewed user, the viewer's remark on them (null when none), and the viewer's relation to them
        http.route("User/InfoUser", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            Store.User u = store.needUser(str(body, "userCodeUser"));
            Store.Remark r = store.remark(me.userCode, u.userCode);
            Store.Contact c = store.contact(me.userCode, u.userCode);
            return obj("user", obj("userCode", u.userCode, "name", u.name, "headImg", u.headImg, "gender", u.gender,
                            "id", u.id, "isHelpDrive", u.isHelpDrive),
                    "remark", r == null ? null : obj("name", r.name, "phone", r.phone),
                    "isMyFriend", c != null,
                    "isInBlacklist", me.blacklist.contains(u.userCode),
                    "prohibitAudioVideo", c != null && c.prohibitAudioVideo == 1);
        });

        // mine/data/UserRemarkActivity: adds or replaces my remark on toUserCode
        http.route("User/AddEditRemark", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            Store.User u = store.needUser(str(body, "toUserCode"));
            Store.Remark r = store.remark(me.userCode, u.userCode);
            if (r == null) {
                r = new Store.Remark();
                r.owner = me.userCode;
                r.target = u.userCode;
                store.remarks.add(r);
            }
            r.name = body.optString("name", "").trim();
            r.phone = body.optString("phone", "").trim();
            return obj();
        });

        // mine/data/UserSetActivity: removes my contact row for the friend (theirs stays)
        http.route("Contact/Delete", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            Store.Contact c = store.contact(me.userCode, str(body, "userCodeFriend"));
            if (c == null) {
                throw new Http.Fail("对方不是你的联系人");
            }
            store.contacts.remove(c);
            return obj();
        });

        // mine/data/UserSetActivity: 1 refuses the friend's voice and video calls to me, 0 allows them
        http.route("Contact/UpdateProhibitAudioVideo", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            Store.Contact c = store.contact(me.userCode, str(body, "userCodeFriend"));
            if (c == null) {
                throw new Http.Fail("对方不是你的联系人");
            }
            c.prohibitAudioVideo = body.optInt("prohibitAudioVideo") == 1 ? 1 : 0;
            return obj();
        });

        http.route("Blacklist/Add", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            me.blacklist.add(store.needUser(str(body, "toUserCode")).userCode);
            return obj();
        });

        http.route("Blacklist/Delete", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            me.blacklist.remove(str(body, "toUserCode"));
            return obj();
        });

        // mine/setup/BlacklistActivity (sorts by name itself)
        http.route("Blacklist/List", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            JSONArray list = new JSONArray();
            for (String code : me.blacklist) {
                Store.User u = store.user(code);
                if (u != null) {
                    list.put(obj("toUserCode", u.userCode, "toUserName", store.nameFor(me.userCode, u), "toUserHeadImg", u.headImg));
                }
            }
            return obj("listBlacklistDTO", list);
        });

        // mine/setup/ComplainChatActivity: about a chat ("chat", userCodeReceive) or a group ("groupChat", groupCode)
        http.route("Complain/Add", body -> {
            Store.Complaint c = complaint(store, body);
            c.complainType = str(body, "complainType");
            c.userCodeReceive = body.optString("userCodeReceive", "");
            c.groupCode = body.optString("groupCode", "");
            return obj();
        });

        // mine/setup/ComplaintActivity: about the app
        http.route("Complaint/Add", body -> {
            complaint(store, body);
            return obj();
        });
    }

    private static Store.Complaint complaint(Store store, JSONObject body) {
        Store.Complaint c = new Store.Complaint();
        c.userCode = store.needUser(str(body, "userCode")).userCode;
        c.content = str(body, "content");
        c.createTime = Store.now();
        store.complaints.add(c);
        return c;
    }
}
