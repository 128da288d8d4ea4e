package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the screen-capture device: once started with the capture permission, the screen
 * refreshes at the requested frame rate into the surface helper, and each frame counts and goes to
 * the capturer's observer. {@link #systemStopsProjection} is the system ending the projection.
 */
public class ScreenCapturerAndroid implements VideoSink {
    private final Intent permission;
    private final MediaProjection.Callback callback;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledFuture<?> display;
    private volatile long numCapturedFrames;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        permission = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        helper = surfaceTextureHelper;
        observer = capturerObserver;
    }

    public synchronized void startCapture(int width, int height, int framerate) {
        if (permission == null) throw new IllegalStateException("no media projection permission");
        helper.startListening(this);
        observer.onCapturerStarted(true);
        refresh(width, height, framerate);
    }

    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (display == null) return;
        display.cancel(false);
        refresh(width, height, framerate);
    }

    /** The screen, at this size, refreshes at this rate. */
    private void refresh(int width, int height, int framerate) {
        helper.setTextureSize(width, height);
        display = helper.thread.scheduleAtFixedRate(helper::deliverFrame, 0, 1000 / framerate, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopCapture() {
        if (display == null) return;
        display.cancel(false);
        display = null;
        helper.stopListening();
        observer.onCapturerStopped();
    }

    public void systemStopsProjection() {
        stopCapture();
        callback.onStop();
    }

    public long getNumCapturedFrames() {
        return numCapturedFrames;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        numCapturedFrames++;
        observer.onFrameCaptured(frame);
    }
}
