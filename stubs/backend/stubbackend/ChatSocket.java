// Replacement backend for the app (a stand-in, not the real server): the chat socket (home/ChatActivity, GroupChatActivity).
package stubbackend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 1:1 handshake {userCode, userCodeReceive, transferStage, fileName, notifyType} reads the mailbox
 * "me|u|peer" (messages from that peer to me); group handshake {userCode, groupCode, ...} reads
 * "me|g|groupCode" (that group's messages from other members). Replies: idle
 * {"tag":"ok","notifyType":..,"transferStageServer":"none"}, first_msg with the message row
 * (userCodeSend, userSendHeadImg, userSendName, userCodeReceive, message, messageType, createTime,
 * [groupCode], the type's DTO object, notifyType, fileName), second_msg after the acknowledgement.
 */
class ChatSocket extends PollSocket {

    private final Store store;

    ChatSocket(Store store, int port) throws IOException {
        super(port, "stubbackend-chat");
        this.store = store;
    }

    static String peerKey(String me, String peer) {
        return me + "|u|" + peer;
    }

    static String groupKey(String me, String groupCode) {
        return me + "|g|" + groupCode;
    }

    @Override
    protected String key(JSONObject hs) {
        String userCode = hs.optString("userCode");
        if (store.user(userCode) == null) {
            return null;
        }
        String groupCode = hs.optString("groupCode");
        return groupCode.isEmpty() ? peerKey(userCode, hs.optString("userCodeReceive")) : groupKey(userCode, groupCode);
    }

    @Override
    protected JSONObject idle(JSONObject hs) {
        return Http.obj("tag", "ok", "notifyType", hs.optString("notifyType"), "transferStageServer", "none");
    }

    @Override
    protected JSONObject ack(JSONObject hs) {
        return Http.obj("tag", "ok", "notifyType", hs.optString("notifyType"), "transferStageServer", "second_msg");
    }

    /** Queues a 1:1 message row for the receiver's open chat with the sender; returns its fileName. */
    String offerChat(String userCodeReceive, String userCodeSend, JSONObject row) {
        return offer(peerKey(userCodeReceive, userCodeSend), with(row, "chatMessage"));
    }

    /** Queues a group message row for one member's open group chat; returns its fileName. */
    String offerGroup(String memberUserCode, String groupCode, JSONObject row) {
        return offer(groupKey(memberUserCode, groupCode), with(row, "groupChatMessage"));
    }

    private static JSONObject with(JSONObject row, String notifyType) {
        try {
            JSONObject copy = new JSONObject(row.toString());
            copy.put("notifyType", notifyType);
            return copy;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
