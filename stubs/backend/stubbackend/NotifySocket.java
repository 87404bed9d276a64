// Replacement backend for the app (a stand-in, not the real server): the notification socket (service/ServiceMain).
package stubbackend;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Handshake {userCode, transferStage, fileName, notifyType}; one mailbox per userCode.
 * Every "ok" reply carries notifyType (ServiceMain reads it before transferStageServer):
 * idle {"tag":"ok","notifyType":"","transferStageServer":"none"}; a notice is
 * {"tag":"ok","notifyType":T,"transferStageServer":"first_msg","fileName":F, ...payload};
 * its acknowledgement is answered {"tag":"ok","notifyType":T,"transferStageServer":"second_msg"},
 * which ServiceMain only takes for one of its four types.
 */
class NotifySocket extends PollSocket {

    static final List<String> TYPES = Arrays.asList("chatMessage", "groupChatMessage", "orderHelpDrive", "orderHelpInsure");

    private final Store store;

    NotifySocket(Store store, int port) throws IOException {
        super(port, "stubbackend-notify");
        this.store = store;
    }

    @Override
    protected String key(JSONObject hs) {
        String userCode = hs.optString("userCode");
        return store.user(userCode) == null ? null : userCode;
    }

    @Override
    protected JSONObject idle(JSONObject hs) {
        return Http.obj("tag", "ok", "notifyType", "", "transferStageServer", "none");
    }

    @Override
    protected JSONObject ack(JSONObject hs) {
        String type = hs.optString("notifyType");
        return TYPES.contains(type) ? Http.obj("tag", "ok", "notifyType", type, "transferStageServer", "second_msg") : null;
    }
}
