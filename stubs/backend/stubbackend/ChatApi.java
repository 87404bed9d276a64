// Replacement backend for the app (a stand-in, not the real server): Home/*, Contact/* endpoints.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

class ChatApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // home/HomeFragment: one row per conversation, newest first; every key present
        // (groupCode null for 1:1), counts as ints, my unread count on my side of the last message
        http.route("Home/List", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            List<Store.Msg> lastOneToOne = new ArrayList<>(lastPerPeer(store, me).values());
            List<Object[]> rows = new ArrayList<>();   // {seq, row}
            int countWaitReadAll = 0;
            for (Store.Msg m : lastOneToOne) {
                if (!store.newsShown(me, me.equals(m.userCodeSend) ? m.userCodeReceive : m.userCodeSend, m.seq)) {
                    continue;
                }
                int unreadSend = store.unread(m.userCodeSend, m.userCodeReceive, null);
                int unreadReceive = store.unread(m.userCodeReceive, m.userCodeSend, null);
                countWaitReadAll += me.equals(m.userCodeSend) ? unreadSend : unreadReceive;
                Store.User s = store.user(m.userCodeSend), r = store.user(m.userCodeReceive);
                rows.add(new Object[]{m.seq, obj("groupCode", null, "groupName", null,
                        "content", m.message, "contentType", m.messageType, "createTime", m.createTime,
                        "userCodeSend", m.userCodeSend, "userCodeReceive", m.userCodeReceive,
                        "userNameSend", s == null ? null : s.name, "userHeadImgSend", s == null ? null : s.headImg,
                        "userNameReceive", r == null ? null : r.name, "userHeadImgReceive", r == null ? null : r.headImg,
                        "sendWaitReadCount", unreadSend, "receiveWaitReadCount", unreadReceive)});
            }
            for (Store.Group g : store.groups.values()) {
                if (!g.members.contains(me)) {
                    continue;
                }
                Store.Msg last = null;
                for (Store.Msg m : store.messages) {
                    if (g.groupCode.equals(m.groupCode) && !m.deletedBy.contains(me)) {   // my copy of its history
                        last = m;
                    }
                }
                if (!store.newsShown(me, g.groupCode, last == null ? g.seq : last.seq)) {
                    continue;
                }
                // a group without messages yet shows its creation
                String send = last == null ? g.userCode : last.userCodeSend;
                int mine = store.unread(me, null, g.groupCode);
                countWaitReadAll += mine;
                Store.User s = store.user(send);
                rows.add(new Object[]{last == null ? g.seq : last.seq, obj("groupCode", g.groupCode,
                        "groupName", g.dissolved ? "" : g.name,
                        "content", last == null ? "" : last.message, "contentType", last == null ? "text" : last.messageType,
                        "createTime", last == null ? g.createTime : last.createTime,
                        "userCodeSend", send, "userCodeReceive", null,
                        "userNameSend", s == null ? null : s.name, "userHeadImgSend", s == null ? null : s.headImg,
                        "userNameReceive", null, "userHeadImgReceive", null,
                        "sendWaitReadCount", store.unread(send, null, g.groupCode), "receiveWaitReadCount", mine)});
            }
            rows.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
            JSONArray list = new JSONArray();
            for (Object[] row : rows) {
                list.put(row[1]);
            }
            return obj("listNewsDTO", list, "countWaitReadAll", countWaitReadAll);
        });

        // contact/ContactFragment, home/GroupCreateActivity, home/SelectContactActivity
        http.route("Contact/ListByMineUserCode", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            JSONArray list = new JSONArray();
            for (Store.Contact c : store.contactsOf(me.userCode)) {
                Store.User f = store.user(c.friend);
                if (f == null) {
                    continue;
                }
                list.put(obj("friendUserCode", f.userCode, "friendUserName", store.nameFor(me.userCode, f), "friendHeadImg", f.headImg,
                        "friendUserId", f.id, "isBlacklist", me.blacklist.contains(f.userCode) ? 1 : 0,
                        "prohibitAudioVideo", c.prohibitAudioVideo));
            }
            return obj("listContactDTO", list);
        });
    }

    /** The last 1:1 message between me and each peer that I have not deleted (messages are stored in order). */
    static Map<String, Store.Msg> lastPerPeer(Store store, String me) {
        Map<String, Store.Msg> last = new LinkedHashMap<>();
        for (Store.Msg m : store.messages) {
            if (m.groupCode != null || m.deletedBy.contains(me)) {
                continue;
            }
            if (me.equals(m.userCodeSend)) {
                last.put(m.userCodeReceive, m);
            } else if (me.equals(m.userCodeReceive)) {
                last.put(m.userCodeSend, m);
            }
        }
        return last;
    }
}
