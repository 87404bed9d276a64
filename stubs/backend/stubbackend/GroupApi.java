// Replacement backend for the app (a stand-in, not the real server): Group/*, MessageGroup/*, Contact/ListForAddGroup.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * Group chats: a creator (the owner) and members, in Store.groups. Group messages are stored like
 * one-to-one ones with a groupCode and no receiver, and their rows carry the messageGroup<Type>DTO
 * objects (MessageApi.row). Each new message goes to every other member's chat socket (the open
 * group chat) and notification socket. A member who leaves or is removed no longer sees the group
 * on Home; a dissolved group stays on its members' Home lists with the name "" (shown "群已解散")
 * and takes no more messages.
 */
class GroupApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // home/GroupCreateActivity: the creator and the chosen contacts; named after them
        http.route("Group/CreateGroup", body -> {
            Store.User me = store.needUser(str(body, "userCode"));
            JSONArray codes = body.optJSONArray("userCodes");
            List<String> others = new ArrayList<>();
            StringBuilder name = new StringBuilder(me.name);
            for (int i = 0; codes != null && i < codes.length(); i++) {
                Store.User u = store.needUser(codes.optString(i));
                if (!u.userCode.equals(me.userCode) && !others.contains(u.userCode)) {
                    others.add(u.userCode);
                    name.append("、").append(u.name);
                }
            }
            if (others.isEmpty()) {
                throw new Http.Fail("请选择群成员");
            }
            return obj("group", obj("groupCode", store.addGroup(me.userCode, others, name.toString()).groupCode));
        });

        // home/GroupChatSetupActivity, GroupSetupNameActivity
        http.route("Group/Info", body -> obj("groupDTO", group(store, needGroup(store, body))));

        // home/GroupSetupNameActivity: the name as typed (the app refuses a blank one)
        http.route("Group/UpdateName", body -> {
            Store.Group g = needGroup(store, body);
            String name = str(body, "name");
            if (name.trim().isEmpty()) {
                throw new Http.Fail("群聊名称不能为空");
            }
            g.name = name;
            return obj();
        });

        // home/GroupAddUserActivity: my contacts, each flagged when already a member
        http.route("Contact/ListForAddGroup", body -> {
            Store.Group g = needGroup(store, body);
            Store.User me = store.needUser(str(body, "userCode"));
            JSONArray list = new JSONArray();
            for (Store.Contact c : store.contactsOf(me.userCode)) {
                Store.User f = store.user(c.friend);
                if (f != null) {
                    list.put(obj("friendUserCode", f.userCode, "friendUserName", store.nameFor(me.userCode, f),
                            "friendHeadImg", f.headImg, "inGroup", g.members.contains(f.userCode)));
                }
            }
            return obj("listContactDTO", list);
        });

        // home/GroupAddUserActivity: members already in the group are left as they are
        http.route("Group/AddGroupUser", body -> {
            Store.Group g = needLiveGroup(store, body);
            JSONArray codes = body.getJSONArray("userCodes");
            for (int i = 0; i < codes.length(); i++) {
                String code = store.needUser(codes.optString(i)).userCode;
                if (!g.members.contains(code)) {
                    g.members.add(code);
                }
            }
            return obj();
        });

        // home/GroupDeleteUserActivity: the members the requester (the owner) may remove
        http.route("Group/ListByGroupCode", body -> {
            Store.Group g = needGroup(store, body);
            String me = str(body, "userCode");
            JSONArray list = new JSONArray();
            for (String code : g.members) {
                if (!code.equals(me)) {
                    list.put(member(store, code));
                }
            }
            return obj("listGroupUserDTO", list);
        });

        // home/GroupDeleteUserActivity: the owner stays
        http.route("Group/DeleteGroupUser", body -> {
            Store.Group g = needGroup(store, body);
            JSONArray codes = body.getJSONArray("userCodes");
            for (int i = 0; i < codes.length(); i++) {
                if (g.userCode.equals(codes.optString(i))) {
                    throw new Http.Fail("不能删除群主");
                }
            }
            for (int i = 0; i < codes.length(); i++) {
                g.members.remove(codes.optString(i));
            }
            return obj();
        });

        // home/GroupChatSetupActivity, a member who is not the owner (the owner dissolves instead)
        http.route("Group/LeaveGroupUser", body -> {
            Store.Group g = needGroup(store, body);
            String me = store.needUser(str(body, "userCode")).userCode;
            if (me.equals(g.userCode)) {
                throw new Http.Fail("群主不能退出群聊");
            }
            g.members.remove(me);
            return obj();
        });

        // home/GroupChatSetupActivity, the owner
        http.route("Group/DeleteGroup", body -> {
            Store.Group g = needGroup(store, body);
            if (!g.userCode.equals(str(body, "userCode"))) {
                throw new Http.Fail("只有群主可以解散群聊");
            }
            g.dissolved = true;
            return obj();
        });

        // home/GroupChatActivity: page 1 = the newest pageSize messages, each page oldest first; all read
        http.route("MessageGroup/PageForChat", body -> {
            Store.User me = store.needUser(str(body, "userCodeReceive"));
            Store.Group g = needGroup(store, body);
            if (g.dissolved || !g.members.contains(me.userCode)) {
                return obj("isInGroup", false);
            }
            markRead(store, g, me.userCode);
            b.chat.clear(ChatSocket.groupKey(me.userCode, g.groupCode));   // this page shows them
            return obj("isInGroup", true, "groupDTO", group(store, g), "listMessageGroupDTO", MessageApi.page(store,
                    history(store, g, me.userCode), Math.max(1, body.optInt("pageIndex", 1)), Math.max(1, body.optInt("pageSize", 20))));
        });

        // home/GroupChatActivity (sendText/Img/Amr/User/Position)
        http.route("MessageGroup/Add", body -> {
            Store.User send = store.needUser(str(body, "userCode"));
            Store.Group g = needLiveGroup(store, body);
            if (!g.members.contains(send.userCode)) {
                throw new Http.Fail("您已被清出群聊");
            }
            Store.Msg m = store.addMessage(send.userCode, null, g.groupCode, str(body, "message"), str(body, "messageType"));
            JSONObject row;
            try {
                row = MessageApi.row(store, m, 0);
            } catch (IllegalArgumentException e) {
                store.messages.remove(m);   // a card of nobody, a position that isn't one
                throw new Http.Fail("消息格式错误");
            }
            for (String member : g.members) {
                if (!member.equals(send.userCode)) {
                    b.chat.offerGroup(member, g.groupCode, row);
                }
            }
            for (String member : g.members) {
                if (!member.equals(send.userCode)) {
                    b.notify.offer(member, obj("notifyType", "groupChatMessage", "userCodeSend", m.userCodeSend,
                            "userCodeReceive", member, "groupCode", g.groupCode, "message", m.message,
                            "messageType", m.messageType, "createTime", m.createTime));
                }
            }
            return obj("message", obj("messageCode", m.messageCode, "message", m.message));
        });

        // home/GroupChatActivity, after each message the chat socket brings
        http.route("MessageGroup/UpdateListMessageGroupReceiveRead", body -> {
            markRead(store, needGroup(store, body), store.needUser(str(body, "userCodeReceive")).userCode);
            return obj();
        });

        // home/GroupChatRecordSearchActivity: text messages of the group holding the key, newest first
        http.route("MessageGroup/PageForChatSearch", body -> {
            Store.Group g = needGroup(store, body);
            return obj("listMessageGroupDTO", MessageApi.search(store,
                    history(store, g, store.needUser(str(body, "userCodeReceive")).userCode), body));
        });

        // home/GroupChatSetupActivity: my copy of the group's history goes; the others keep theirs
        http.route("MessageGroup/MessageGroupDelete", body -> {
            Store.Group g = needGroup(store, body);
            String me = store.needUser(str(body, "userCode")).userCode;
            for (Store.Msg m : history(store, g, me)) {
                m.deletedBy.add(me);
                m.readBy.add(me);
            }
            return obj();
        });
    }

    private static Store.Group needGroup(Store store, JSONObject body) {
        Store.Group g = store.groups.get(str(body, "groupCode"));
        if (g == null) {
            throw new Http.Fail("群聊不存在");
        }
        return g;
    }

    private static Store.Group needLiveGroup(Store store, JSONObject body) {
        Store.Group g = needGroup(store, body);
        if (g.dissolved) {
            throw new Http.Fail("群聊已解散");
        }
        return g;
    }

    /** The group's messages that me has not deleted, oldest first. */
    private static List<Store.Msg> history(Store store, Store.Group g, String me) {
        List<Store.Msg> list = new ArrayList<>();
        for (Store.Msg m : store.messages) {
            if (g.groupCode.equals(m.groupCode) && !m.deletedBy.contains(me)) {
                list.add(m);
            }
        }
        return list;
    }

    private static void markRead(Store store, Store.Group g, String me) {
        for (Store.Msg m : store.messages) {
            if (g.groupCode.equals(m.groupCode)) {
                m.readBy.add(me);
            }
        }
    }

    private static JSONObject group(Store store, Store.Group g) {
        JSONArray users = new JSONArray();
        for (String code : g.members) {
            users.put(member(store, code));
        }
        return obj("groupCode", g.groupCode, "userCode", g.userCode, "name", g.name,
                "groupUserNumber", g.members.size(), "listGroupUserDTO", users);
    }

    private static JSONObject member(Store store, String userCode) {
        Store.User u = store.user(userCode);
        return obj("userCode", userCode, "userName", u == null ? null : u.name, "userHeadImg", u == null ? null : u.headImg);
    }
}
