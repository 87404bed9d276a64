// Replacement backend for the app (a stand-in, not the real server): the call signalling service, a socket.io server.
package stubbackend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.Map;
import java.util.UUID;

/**
 * What webrtc/WebRtcClient joins at http://getServerHost:3000 (socket.io, Engine.IO v4). A
 * connected socket's id is its callId. "message" {to, type, payload} goes on to socket `to` as
 * {from: the sender's id, type, payload} (init, offer, answer, candidate, leave); one for a socket
 * that is gone is dropped. Calls themselves are kept by CallApi.
 */
class Signalling {

    static final int PORT = 3000;   // the port webrtc/AudioActivity and VideoActivity name

    private final SocketIOServer server;

    @SuppressWarnings("unchecked")
    Signalling(int port) {
        Configuration config = new Configuration();
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("message", Map.class, (client, data, ack) -> {
            Map<String, Object> message = (Map<String, Object>) data;
            SocketIOClient to = peer(String.valueOf(message.remove("to")));
            if (to != null) {
                message.put("from", client.getSessionId().toString());
                to.sendEvent("message", message);
            }
        });
        server.start();
    }

    private SocketIOClient peer(String id) {
        try {
            return server.getClient(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    void stop() {
        server.stop();
    }
}
