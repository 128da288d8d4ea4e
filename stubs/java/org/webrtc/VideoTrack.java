package org.webrtc;

/** Stand-in for WebRTC's native engine: a video track hands its source's frames to its sinks. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        source.sinks.add(sink);
    }
}
