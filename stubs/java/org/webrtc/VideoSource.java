package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for WebRTC's native engine: the captured frames go to the sinks of its tracks. */
public class VideoSource {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoSink sink : sinks) sink.onFrame(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
