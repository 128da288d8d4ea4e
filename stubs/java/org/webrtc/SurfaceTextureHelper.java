package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the screen-capture device's surface: on its own thread it turns what the screen
 * shows (a solid colour at the texture size) into I420 frames for its listener.
 */
public class SurfaceTextureHelper {
    final ScheduledExecutorService thread;
    private volatile VideoSink listener;
    private volatile int width, height;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread worker = new Thread(task, threadName);
            worker.setDaemon(true);
            return worker;
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    void setTextureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void startListening(VideoSink listener) {
        this.listener = listener;
    }

    void stopListening() {
        listener = null;
    }

    /** Delivers the screen again, changed or not. */
    public void forceFrame() {
        thread.execute(this::deliverFrame);
    }

    void deliverFrame() {
        VideoSink sink = listener;
        int w = width, h = height;
        if (sink == null || w <= 0 || h <= 0) return;
        int chromaWidth = (w + 1) / 2, chromaSize = chromaWidth * ((h + 1) / 2);
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(w, h, fill(w * h, 0x60), w, fill(chromaSize, 0x40), chromaWidth,
                fill(chromaSize, 0xC0), chromaWidth, null), 0, System.nanoTime());
        sink.onFrame(frame);
        frame.release();
    }

    private static ByteBuffer fill(int size, int value) {
        ByteBuffer plane = ByteBuffer.allocateDirect(size);
        while (plane.hasRemaining()) plane.put((byte) value);
        plane.rewind();
        return plane;
    }
}
