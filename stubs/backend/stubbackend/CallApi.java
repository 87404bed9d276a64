// Replacement backend for the app (a stand-in, not the real server): voice and video calls, Message/MessageAv*.
package stubbackend;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * A call is placed by Message/Add with messageType audio or video and the caller's callId as its
 * message (MessageApi calls allow and place); it goes to the callee like any message. Both call
 * screens (webrtc/AudioActivity, VideoActivity) poll Message/MessageAvInfo and close on
 * sendCancel, sendClose, receiveCancel or receiveClose; the media set-up runs over Signalling.
 */
class CallApi {

    static final String WAIT = "wait", RECEIPT = "receipt";

    static boolean isCall(String messageType) {
        return "audio".equals(messageType) || "video".equals(messageType);
    }

    /** Refuses a call to a user who prohibited the caller's voice and video calls (Contact/UpdateProhibitAudioVideo). */
    static void allow(Store store, String userCodeSend, String userCodeReceive, String messageType) {
        Store.Contact c = store.contact(userCodeReceive, userCodeSend);
        if (isCall(messageType) && c != null && c.prohibitAudioVideo == 1) {
            throw new Http.Fail("对方已禁止音视频通话");
        }
    }

    /** Keeps the call that a stored audio or video message places, waiting for the callee. */
    static void place(Store store, Store.Msg m) {
        if (isCall(m.messageType)) {
            Store.Call c = new Store.Call();
            c.callId = m.message;
            c.messageCode = m.messageCode;
            c.userCodeSend = m.userCodeSend;
            c.userCodeReceive = m.userCodeReceive;
            c.connectStatus = WAIT;
            store.calls.put(c.callId, c);
        }
    }

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // both call screens, about once a second for as long as they are open
        http.route("Message/MessageAvInfo", body -> {
            Store.Call c = need(store, str(body, "callId"));
            return obj("messageAv", obj("callId", c.callId, "messageCode", c.messageCode,
                    "connectStatus", c.connectStatus));
        });

        // the callee answers
        http.route("Message/MessageAvReceipt", body -> {
            store.needUser(str(body, "userCode"));
            Store.Call c = need(store, str(body, "callId"));
            if (!WAIT.equals(c.connectStatus)) {
                throw new Http.Fail("通话已结束");
            }
            c.connectStatus = RECEIPT;
            return obj();
        });

        // either side hangs up: before the answer it is a cancel, after it a close; the first one counts
        http.route("Message/MessageAvClose", body -> {
            String userCode = store.needUser(str(body, "userCode")).userCode;
            Store.Call c = need(store, str(body, "callId"));
            boolean answered = RECEIPT.equals(c.connectStatus);
            if (!answered && !WAIT.equals(c.connectStatus)) {
                return obj();
            }
            if (userCode.equals(c.userCodeSend)) {
                c.connectStatus = answered ? "sendClose" : "sendCancel";
            } else if (userCode.equals(c.userCodeReceive)) {
                c.connectStatus = answered ? "receiveClose" : "receiveCancel";
            } else {
                throw new Http.Fail("不是本通话的用户");
            }
            return obj();
        });
    }

    private static Store.Call need(Store store, String callId) {
        Store.Call c = store.calls.get(callId);
        if (c == null) {
            throw new Http.Fail("通话不存在");
        }
        return c;
    }
}
