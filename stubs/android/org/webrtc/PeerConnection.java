// Stand-in for the WebRTC media engine: a peer connection that trades descriptions of its streams; no media, no network path.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description lists each local track as "m=audio|video" followed by "a=msid:LABEL TRACKID".
 * Setting the remote description hands the peer's streams (tracks without media) to the observer;
 * the connection counts as connected once both descriptions are set.
 */
public class PeerConnection {

    /**
     * This enum has fewer states than the real one, which also has COMPLETED, FAILED and
     * DISCONNECTED; this connection only ever takes NEW, CHECKING, CONNECTED or CLOSED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    /**
     * This observer has two callbacks, where the real one has many, including onIceCandidate, so
     * this connection never produces candidates of its own.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState state = IceConnectionState.NEW;

    public PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * The description is returned at once, unlike the real createOffer and createAnswer, which are
     * asynchronous and report the description or a failure to an SdpObserver; here a missing
     * remote offer throws instead.
     */
    public SessionDescription createOffer() {
        return new SessionDescription(SessionDescription.Type.OFFER, describeLocalStreams());
    }

    public SessionDescription createAnswer() {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            throw new IllegalStateException("no remote offer to answer");
        }
        return new SessionDescription(SessionDescription.Type.ANSWER, describeLocalStreams());
    }

    public void setLocalDescription(SessionDescription sdp) {
        localDescription = sdp;
        updateState();
    }

    public void setRemoteDescription(SessionDescription sdp) {
        remoteDescription = sdp;
        for (MediaStream stream : parseStreams(sdp.description)) {
            observer.onAddStream(stream);
        }
        updateState();
    }

    /** Only kept: there is no network path to try. A candidate before the remote description is refused. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || state == IceConnectionState.CLOSED) {
            return false;
        }
        return remoteCandidates.add(candidate);
    }

    public void close() {
        state = IceConnectionState.CLOSED;
        localStreams.clear();
    }

    private void updateState() {
        if (state == IceConnectionState.CLOSED) {
            return;
        }
        IceConnectionState next = (localDescription != null && remoteDescription != null)
                ? IceConnectionState.CONNECTED : IceConnectionState.CHECKING;
        if (next != state) {
            state = next;
            observer.onIceConnectionChange(next);
        }
    }

    private String describeLocalStreams() {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio\r\na=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video\r\na=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<MediaStream> parseStreams(String description) {
        Map<String, MediaStream> streams = new LinkedHashMap<String, MediaStream>();
        String kind = "";
        for (String line : description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                if (parts.length != 2) {
                    continue;
                }
                MediaStream stream = streams.get(parts[0]);
                if (stream == null) {
                    stream = new MediaStream(parts[0]);
                    streams.put(parts[0], stream);
                }
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(parts[1]));
                } else if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(parts[1]));
                }
            }
        }
        return new ArrayList<MediaStream>(streams.values());
    }
}
