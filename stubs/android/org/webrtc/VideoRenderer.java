// Stand-in for the WebRTC media engine: binds a video track to a renderer window; no frames are ever drawn.
package org.webrtc;

public class VideoRenderer {

    /** A place on screen that shows a track (made by VideoRendererGui.create). */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
