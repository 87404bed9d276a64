/*
 * Connects to a socket.io signalling server and manages up to two peer connections, one per remote
 * callId. The constructor connects, and the server-assigned id reaches the listener through
 * onCallReady; start then builds the local stream and emits readyToStream. Incoming messages are
 * moved onto the main thread and handled by type in receiveMessage. That method creates peers
 * through getPeer, exchanges SDP through sendSdp and sendMessage, and drops peers in removePeer.
 * Each Peer owns one slot in endPoints and reports ICE state and its remote stream to the
 * listener, with slots numbered from 1.
 */
package com.brivavan.nvdaijia.webrtc;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * 通话信令：socket.io 连接信令服务（连上后服务端给的 socket id 就是 callId），
 * 收发 message {to/from, type, payload}：init → 发 offer，offer → 回 answer，answer/candidate → 设置到连接，
 * leave → 对方挂断。每个对方一个 PeerConnection，媒体部分交给 org.webrtc。
 * 所有回调都在主线程。
 */
public class WebRtcClient {
    private final static String TAG = WebRtcClient.class.getCanonicalName();
    /**
     * Caps concurrent peers; endPoints holds one busy flag per slot, indexed 0 to MAX_PEER - 1.
     */
    private final static int MAX_PEER = 2;
    private boolean[] endPoints = new boolean[MAX_PEER];
    /**
     * Keyed by the remote callId; getPeer and removePeer set and clear an entry together with its
     * endPoints slot.
     */
    private HashMap<String, Peer> peers = new HashMap<String, Peer>();
    private RtcListener mListener;
    private PeerConnectionParameters pcParams;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Socket client;
    private MediaStream localMS;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private boolean frontCamera = true;

    /**
     * 通话界面实现的回调
     */
    public interface RtcListener {
        void onCallReady(String callId);

        void onStatusChanged(String newStatus);

        void onLocalStream(MediaStream localStream);

        void onAddRemoteStream(MediaStream remoteStream, int endPoint);

        void onRemoveRemoteStream(int endPoint);
    }

    public WebRtcClient(RtcListener listener, String host, PeerConnectionParameters params, EGLContext mEGLcontext) {
        mListener = listener;
        pcParams = params;
        try {
            // 每次新建连接，不复用同一地址上已有的 socket（同一进程里可有两端）
            IO.Options options = new IO.Options();
            options.forceNew = true;
            client = IO.socket(host, options);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // Both listener fields are instance initializers, so they are already set when registered
        // here, and registering before connect means the connect event cannot come first.
        client.on(Socket.EVENT_CONNECT, onConnect);
        client.on("message", onMessage);
        client.connect();
    }

    // 连上信令服务：socket id 作为 callId
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // id() is read on the socket's thread before the post, and only the value is handed to
            // the main thread.
            final String id = client.id();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCallReady(id);
                }
            });
        }
    };

    // 对方发来的信令 {from, type, payload}
    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A message whose first argument is not a JSON object is dropped without notice.
            if (args.length == 0 || !(args[0] instanceof JSONObject)) {
                return;
            }
            final JSONObject data = (JSONObject) args[0];
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // receiveMessage throws on a missing from or type, or on an offer without
                        // payload; the catch below only prints the exception, and the message is
                        // lost.
                        receiveMessage(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private void receiveMessage(JSONObject data) throws JSONException {
        String from = data.getString("from");
        String type = data.getString("type");
        // opt returns null when there is no payload; init and leave never read it.
        JSONObject payload = data.optJSONObject("payload");
        Log.e(TAG, "message " + type + " from " + from);

        // 对方接听：建立连接并发 offer
        if (type.equals("init")) {
            // getPeer creates the connection if needed; when both slots are taken it returns null
            // and the init is ignored.
            Peer peer = getPeer(from);
            if (peer != null) {
                SessionDescription sdp = peer.pc.createOffer();
                peer.pc.setLocalDescription(sdp);
                sendSdp(from, sdp);
            }
        }
        if (type.equals("offer")) {
            Peer peer = getPeer(from);
            if (peer != null) {
                peer.pc.setRemoteDescription(new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                        payload.getString("sdp")));
                // The remote offer must be set before the answer is created and set locally; the
                // answer then goes back to the sender.
                SessionDescription sdp = peer.pc.createAnswer();
                peer.pc.setLocalDescription(sdp);
                sendSdp(from, sdp);
            }
        }
        if (type.equals("answer")) {
            // Answers and candidates only update an existing peer and never take a slot, so those
            // from unknown senders are dropped.
            Peer peer = peers.get(from);
            if (peer != null) {
                peer.pc.setRemoteDescription(new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                        payload.getString("sdp")));
            }
        }
        if (type.equals("candidate")) {
            Peer peer = peers.get(from);
            if (peer != null) {
                peer.pc.addIceCandidate(new IceCandidate(
                        payload.getString("id"), payload.getInt("label"), payload.getString("candidate")));
            }
        }
        // 对方挂断
        if (type.equals("leave")) {
            removePeer(from);
        }
    }

    private void sendSdp(String to, SessionDescription sdp) throws JSONException {
        JSONObject payload = new JSONObject();
        // The canonical form (offer or answer) serves both as the message type, which picks the
        // branch in the receiver's receiveMessage, and as the payload type, which that branch
        // reads back into a SessionDescription.
        payload.put("type", sdp.type.canonicalForm());
        payload.put("sdp", sdp.description);
        sendMessage(to, sdp.type.canonicalForm(), payload);
    }

    /**
     * 发信令给 to（对方的 callId）
     */
    public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("type", type);
        message.put("payload", payload);
        client.emit("message", message);
    }

    // 取已有的连接，没有则新建（占一个空闲位置）
    private Peer getPeer(String id) {
        Peer peer = peers.get(id);
        if (peer != null) {
            return peer;
        }
        // The first free slot wins. With slot 0 busy and slot 1 free, the new peer gets endPoint 1
        // and the listener sees it as 2.
        for (int i = 0; i < MAX_PEER; i++) {
            if (!endPoints[i]) {
                endPoints[i] = true;
                peer = new Peer(id, i);
                peers.put(id, peer);
                return peer;
            }
        }
        return null;
    }

    private void removePeer(String id) {
        Peer peer = peers.remove(id);
        // A second leave for the same id finds nothing and changes nothing.
        if (peer == null) {
            return;
        }
        peer.pc.close();
        // Freeing the slot lets a later init from another caller reuse it.
        endPoints[peer.endPoint] = false;
        mListener.onStatusChanged("DISCONNECTED");
        mListener.onRemoveRemoteStream(peer.endPoint + 1);
    }

    /**
     * 打开本地音视频并告诉服务端可以通话了
     */
    public void start(String name) {
        // The local stream is built only once; later calls just repeat the readyToStream emit.
        // Peers created before this point get no local stream, because the Peer constructor adds
        // localMS only when it is set.
        if (localMS == null) {
            localMS = new MediaStream("ARDAMS");
            // Without video, localVideoTrack stays null, and onPause and onResume then do nothing.
            if (pcParams.videoCallEnabled) {
                localVideoTrack = new VideoTrack("ARDAMSv0");
                localMS.addTrack(localVideoTrack);
            }
            localAudioTrack = new AudioTrack("ARDAMSa0");
            localMS.addTrack(localAudioTrack);
            mListener.onLocalStream(localMS);
        }
        try {
            JSONObject message = new JSONObject();
            message.put("name", name);
            client.emit("readyToStream", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 取消静音
    public void toAudio() {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(true);
        }
    }

    // 静音
    public void toAudioQuiet() {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);
        }
    }

    // 前后摄像头切换
    public void switchCamera() {
        frontCamera = !frontCamera;
        Log.e(TAG, "switchCamera front=" + frontCamera);
    }

    public void onPause() {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(false);
        }
    }

    public void onResume() {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(true);
        }
    }

    /**
     * 通知对方离开，关闭所有连接并断开信令
     */
    public void onDestroy() {
        // Listeners are removed and pending posts dropped first, so no further message reaches
        // receiveMessage while the peers are torn down.
        client.off();
        mHandler.removeCallbacksAndMessages(null);
        // Iterates over a copy of the peers; each gets leave with a null payload before its
        // connection is closed. The endPoints slots are not reset here.
        for (Peer peer : new ArrayList<Peer>(peers.values())) {
            try {
                sendMessage(peer.id, "leave", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            peer.pc.close();
        }
        peers.clear();
        client.disconnect();
    }

    /**
     * Observer for one connection: the constructor creates the connection with this object as its
     * observer and attaches the local stream if one exists.
     */
    private class Peer implements PeerConnection.Observer {
        private PeerConnection pc;
        private String id;
        private int endPoint;
        private MediaStream remoteStream;

        public Peer(String id, int endPoint) {
            this.id = id;
            this.endPoint = endPoint;
            pc = new PeerConnection(this);
            if (localMS != null) {
                pc.addStream(localMS);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.CHECKING) {
                mListener.onStatusChanged("CONNECTING");
            }
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                mListener.onStatusChanged("CONNECTED");
                // The remote stream is shown only if onAddStream stored it before CONNECTED
                // arrived; a stream that arrives later is stored but not reported.
                if (remoteStream != null) {
                    mListener.onAddRemoteStream(remoteStream, endPoint + 1);
                }
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            remoteStream = mediaStream;
        }
    }
}
