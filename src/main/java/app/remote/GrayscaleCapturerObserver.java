package app.remote;

import com.dorlezo.android.HostService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Passes frames through unchanged unless quality is "gray". In that case the chroma is replaced so
 * the frame is sent without colour.
 */
public final class GrayscaleCapturerObserver implements CapturerObserver {
    public final HostService service;
    public final CapturerObserver delegate;

    public GrayscaleCapturerObserver(HostService service, CapturerObserver delegate) {
        this.service = service;
        this.delegate = delegate;
    }

    @Override
    public final void onCapturerStarted(boolean success) {
        delegate.onCapturerStarted(success);
    }

    @Override
    public final void onCapturerStopped() {
        delegate.onCapturerStopped();
    }

    @Override
    public final void onFrameCaptured(VideoFrame frame) {
        // Frames arriving after the host stopped are dropped and not forwarded.
        if (service.stopped) return;
        if (!"gray".equals(service.quality)) {
            delegate.onFrameCaptured(frame);
            return;
        }

        VideoFrame.I420Buffer source = frame.getBuffer().toI420();
        int width = source.getWidth();
        int height = source.getHeight();
        // The chroma planes are half size, rounded up. Example: 1081×721 gives 541×361.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int chromaSize = chromaWidth * chromaHeight;
        ByteBuffer neutralChroma = ByteBuffer.allocateDirect(chromaSize);
        for (int i = 0; i < chromaSize; i++) {
            // 0x80 is the neutral chroma value for 8-bit YUV, so both planes carry no colour.
            neutralChroma.put((byte) 0x80);
        }
        ((Buffer) neutralChroma).rewind();
        VideoFrame.I420Buffer colorless = JavaI420Buffer.wrap(width, height,
                source.getDataY(), source.getStrideY(), neutralChroma, chromaWidth,
                neutralChroma.duplicate(), chromaWidth, new RunnableTask(source, 1));
        VideoFrame colorlessFrame = new VideoFrame(colorless, frame.getRotation(),
                frame.getTimestampNs());
        delegate.onFrameCaptured(colorlessFrame);
        // Drops this method's reference after delivery. The caller's original frame is not
        // released here.
        colorlessFrame.release();
    }
}
