package app.socket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A socket.io socket whose listeners stand in callbacks: clearing it drops them all, while
 * connected keeps following the socket.
 */
public final class ClientSocket {
    public final Socket socket;
    public final ConcurrentHashMap<String, Emitter.Listener> callbacks = new ConcurrentHashMap<>();
    public volatile boolean connected;

    public ClientSocket(Socket socket) {
        this.socket = socket;
    }

    public void on(String event, Emitter.Listener listener) {
        callbacks.put(event, listener);
        socket.on(event, args -> {
            if (Socket.EVENT_CONNECT.equals(event)) connected = true;
            else if (Socket.EVENT_DISCONNECT.equals(event)) connected = false;
            Emitter.Listener current = callbacks.get(event);
            if (current != null) current.call(args);
        });
    }

    public void emit(String event, Object payload) {
        socket.emit(event, payload);
    }

    public void emit(String event, Object payload, Ack ack) {
        socket.emit(event, new Object[] {payload}, ack);
    }
}
