// Stand-in for the WebRTC media engine: an audio track without media (the microphone is a device).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id);
    }
}
