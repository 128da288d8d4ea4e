package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's native engine: a data channel that opens with its peer connection. What it
 * sends is what the viewer receives ({@link #received}); {@link #receive} is the viewer sending.
 */
public class DataChannel {
    public static class Init {
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public final List<String> received = new ArrayList<>();
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        synchronized (received) { received.add(new String(bytes, StandardCharsets.UTF_8)); }
        return true;
    }

    public void close() {
        setState(State.CLOSED);
    }

    /** The viewer sends a text message; it arrives on the signalling thread while open. */
    public void receive(String text) {
        PeerConnectionFactory.signaling.execute(() -> {
            Observer current = observer;
            if (state == State.OPEN && current != null)
                current.onMessage(new Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
        });
    }

    void setState(State state) {
        this.state = state;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }
}
