// Replacement backend for the app (a stand-in, not the real server): Message/*, Home/Delete*, UserLonLat/ListPositionByLonLat.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * One-to-one messages, stored per pair of users. A message's `message` is the text, an upload
 * path (img, amr), a userCode (user card) or a position as JSON text; the rows the app reads carry
 * it again as the DTO object of its type (messageTextDTO {text}, ...). Each new message goes to
 * the receiver's chat socket (the open chat with the sender) and notification socket.
 */
class MessageApi {

    static final long TIME_HEADER_GAP = 5 * 60 * 1000;   // a time header above a message after 5 min of quiet

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // home/ChatActivity (sendText/Img/Amr/User/Position), the call screens (audio/video)
        http.route("Message/Add", body -> {
            Store.User send = store.needUser(str(body, "userCodeSend"));
            Store.User receive = store.needUser(str(body, "userCodeReceive"));
            String type = str(body, "messageType");
            if (receive.blacklist.contains(send.userCode)) {
                throw new Http.Fail("对方已将你加入黑名单");
            }
            CallApi.allow(store, send.userCode, receive.userCode, type);
            Store.Msg m = store.addMessage(send.userCode, receive.userCode, null, str(body, "message"), type);
            JSONObject row;
            try {
                row = row(store, m, 0);
            } catch (IllegalArgumentException e) {
                store.messages.remove(m);   // a card of nobody, a position that isn't one
                throw new Http.Fail("消息格式错误");
            }
            b.chat.offerChat(receive.userCode, send.userCode, row);
            b.notify.offer(receive.userCode, obj("notifyType", "chatMessage", "userCodeSend", m.userCodeSend,
                    "userCodeReceive", m.userCodeReceive, "message", m.message, "messageType", m.messageType,
                    "createTime", m.createTime));
            store.befriend(send.userCode, receive.userCode);   // nothing in the app adds contacts
            CallApi.place(store, m);
            return obj("message", obj("messageCode", m.messageCode, "message", m.message));
        });

        // home/ChatActivity: page 1 = the newest pageSize messages, each page oldest first; the friend's are read
        http.route("Message/PageForChat", body -> {
            Store.User me = store.needUser(str(body, "mineUserCode"));
            Store.User friend = store.needUser(str(body, "friendUserCode"));
            int pageIndex = Math.max(1, body.optInt("pageIndex", 1));
            int pageSize = Math.max(1, body.optInt("pageSize", 20));
            markRead(store, friend.userCode, me.userCode);
            b.chat.clear(ChatSocket.peerKey(me.userCode, friend.userCode));   // this page shows them
            JSONArray list = page(store, conversation(store, me.userCode, friend.userCode), pageIndex, pageSize);
            Store.Remark remark = store.remark(me.userCode, friend.userCode);   // the title, when I gave one
            return obj("userMine", user(me), "userFriend", user(friend),
                    "remark", remark == null ? null : obj("name", remark.name), "listMessageDTO", list);
        });

        // home/ChatActivity, after each message the chat socket brings
        http.route("Message/UpdateListMessageReceiveRead", body -> {
            markRead(store, str(body, "userCodeSend"), store.needUser(str(body, "userCodeReceive")).userCode);
            return obj();
        });

        // home/ChatRecordSearchActivity: text messages of the pair holding the key, newest first
        http.route("Message/PageForChatSearch", body -> {
            Store.User me = store.needUser(str(body, "mineUserCode"));
            return obj("listMessageDTO", search(store, conversation(store, me.userCode, str(body, "friendUserCode")), body));
        });

        // home/ChatSetupActivity: my copy of the history with that friend goes; the friend keeps theirs
        http.route("Message/MessageDelete", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            for (Store.Msg m : conversation(store, me, str(body, "userCodeReceive"))) {
                m.deletedBy.add(me);
                m.readBy.add(me);
            }
            return obj();
        });

        // home/HomeFragment long-press: read, and off my list until the next message of that conversation
        http.route("Home/DeleteNewsChat", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            String send = str(body, "userCodeSend");
            String peer = me.equals(send) ? str(body, "userCodeReceive") : send;
            markRead(store, peer, me);
            store.newsDeleted.put(me + "|" + peer, store.nextSeq());
            return obj();
        });

        http.route("Home/DeleteNewsGroupChat", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            String groupCode = str(body, "groupCode");
            for (Store.Msg m : store.messages) {
                if (groupCode.equals(m.groupCode)) {
                    m.readBy.add(me);
                }
            }
            store.newsDeleted.put(me + "|" + groupCode, store.nextSeq());
            return obj();
        });

        // home/SelectLocationActivity, first fix: the places to pick from, the fix itself and then the known places, nearest first
        http.route("UserLonLat/ListPositionByLonLat", body -> {
            double lon = body.getDouble("lon"), lat = body.getDouble("lat");
            JSONArray list = new JSONArray().put(obj("title", "当前位置",
                    "address", String.format("%.5f, %.5f", lat, lon), "location", obj("lat", lat, "lng", lon)));
            List<Store.Place> near = new ArrayList<>(store.places);
            near.sort(Comparator.comparingInt(p -> OrderApi.distance(lon, lat, p.lon, p.lat)));
            for (Store.Place p : near) {
                list.put(OrderApi.placeRow(p));
            }
            return obj("list", list);
        });
    }

    /** The 1:1 messages between me and peer that I have not deleted, oldest first. */
    static List<Store.Msg> conversation(Store store, String me, String peer) {
        List<Store.Msg> list = new ArrayList<>();
        for (Store.Msg m : store.messages) {
            if (m.groupCode == null && !m.deletedBy.contains(me)
                    && (me.equals(m.userCodeSend) && peer.equals(m.userCodeReceive)
                    || peer.equals(m.userCodeSend) && me.equals(m.userCodeReceive))) {
                list.add(m);
            }
        }
        return list;
    }

    /** Page pageIndex (1 = the newest pageSize messages) of a history, oldest first, with time headers. */
    static JSONArray page(Store store, List<Store.Msg> all, int pageIndex, int pageSize) {
        int end = Math.max(0, all.size() - (pageIndex - 1) * pageSize);
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, end - pageSize); i < end; i++) {
            boolean header = i == 0 || millis(all.get(i)) - millis(all.get(i - 1)) >= TIME_HEADER_GAP;
            list.put(row(store, all.get(i), header ? 1 : 0));
        }
        return list;
    }

    /** The page (body's pageIndex, pageSize) of a history's text messages holding body's key, newest first. */
    static JSONArray search(Store store, List<Store.Msg> history, JSONObject body) {
        String key = body.optString("key");
        int pageIndex = Math.max(1, body.optInt("pageIndex", 1));
        int pageSize = Math.max(1, body.optInt("pageSize", 20));
        List<Store.Msg> found = new ArrayList<>();
        for (Store.Msg m : history) {
            if ("text".equals(m.messageType) && m.message.contains(key)) {
                found.add(0, m);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(found.size(), pageIndex * pageSize); i++) {
            list.put(row(store, found.get(i), 0));
        }
        return list;
    }

    static void markRead(Store store, String userCodeSend, String userCodeReceive) {
        for (Store.Msg m : conversation(store, userCodeReceive, userCodeSend)) {
            if (userCodeReceive.equals(m.userCodeReceive)) {
                m.readBy.add(userCodeReceive);
            }
        }
    }

    /** A message row as the chat screens and the chat socket carry it, with its type's DTO object. */
    static JSONObject row(Store store, Store.Msg m, int createTimeVisible) {
        Store.User s = store.user(m.userCodeSend);
        JSONObject row = obj("messageCode", m.messageCode, "userCodeSend", m.userCodeSend,
                "userSendHeadImg", s == null ? null : s.headImg, "userSendName", s == null ? null : s.name,
                "userCodeReceive", m.userCodeReceive, "groupCode", m.groupCode, "message", m.message,
                "messageType", m.messageType, "createTime", m.createTime, "createTimeVisible", createTimeVisible);
        JSONObject dto = dto(store, m);
        if (dto != null) {
            String type = m.messageType;
            try {
                row.put("message" + (m.groupCode == null ? "" : "Group")
                        + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "DTO", dto);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return row;
    }

    /** The DTO of a message's type, null for a call (audio, video); IllegalArgumentException when message doesn't fit its type. */
    static JSONObject dto(Store store, Store.Msg m) {
        switch (m.messageType) {
            case "text":
                return obj("text", m.message);
            case "img":
                return obj("imgPath", m.message);
            case "amr":
                return obj("amrPath", m.message);
            case "user":
                Store.User u = store.user(m.message);
                if (u == null) {
                    throw new IllegalArgumentException("no user " + m.message);
                }
                return obj("userCode", u.userCode, "userName", u.name, "userHeadImg", u.headImg, "userId", u.id);
            case "position":
                try {
                    JSONObject p = new JSONObject(m.message);
                    return obj("title", p.getString("title"), "address", p.getString("address"),
                            "lon", p.getString("lon"), "lat", p.getString("lat"), "snapshot", p.getString("snapshot"));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            default:
                return null;
        }
    }

    private static JSONObject user(Store.User u) {
        return obj("userCode", u.userCode, "name", u.name, "headImg", u.headImg, "id", u.id);
    }

    private static long millis(Store.Msg m) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.createTime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
