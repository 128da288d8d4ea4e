package org.webrtc;

/** Stand-in for WebRTC's native engine: a track known by its id. */
public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
