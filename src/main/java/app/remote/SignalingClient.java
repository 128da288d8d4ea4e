package app.remote;

import io.socket.client.IO;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

import app.eventloop.EventLoop;
import app.socket.ClientFactory;
import app.socket.ClientSocket;
import app.socket.SocketTask;

/**
 * Holds at most one socket, tied to the key that opened it. Emit and disconnect act only for that
 * same key.
 */
public final class SignalingClient implements AutoCloseable {
    /**
     * emit rejects any event name not in this set.
     */
    public static final HashSet<String> CLIENT_EVENTS = new HashSet<>(Arrays.asList(
            "device:register", "device:status", "device:rotate", "device:invite",
            "device:permanent-password", "device:network-mode", "account:register",
            "account:login", "account:restore", "account:logout", "account:password",
            "account:devices", "account:device-remark", "session:request",
            "session:respond", "session:secure-ticket", "session:connected",
            "session:transport", "session:resume", "session:cancel-recovery",
            "session:end", "rtc:signal", "client:update-status"));
    /**
     * connect registers a ServerEventListener for each of these names.
     */
    public static final String[] INCOMING_EVENTS = {
            "client:update", "device:removed", "device:password", "account:devices",
            "account:logged-out", "session:incoming", "session:ready", "rtc:signal",
            "session:reconnecting", "session:resume-ready", "session:restored",
            "session:ended"};

    public final WebEventConsumer sender;
    public final SessionMessageHandler listener;
    public volatile ClientSocket socket;
    public volatile String key = "";

    public SignalingClient(WebEventConsumer sender, SessionMessageHandler listener) {
        this.sender = sender;
        this.listener = listener;
    }

    public final synchronized void connect(String key) throws URISyntaxException {
        // Connecting again with the same key while a socket exists does nothing. A different key
        // closes the old socket first.
        if (this.socket != null && this.key.equals(key)) return;
        close();
        this.key = key;
        IO.Options options = new IO.Options();
        options.timeout = 20000L;
        options.reconnection = true;
        options.transports = new String[] {"websocket"};
        options.reconnectionDelay = 1000L;
        options.reconnectionDelayMax = 10000L;
        // This later assignment wins, so the effective timeout is 12000 ms.
        options.timeout = 12000L;
        options.extraHeaders = Collections.singletonMap("Origin", Collections.singletonList("https://appassets.androidplatform.net"));
        ClientSocket next = ClientFactory.create(options);
        // The socket is published before its handlers are registered. Each listener is given this
        // socket and key.
        socket = next;
        next.on("connect", new ConnectionStateListener(this, next, key, 0));
        next.on("connect_error", new ConnectionStateListener(this, next, key, 1));
        next.on("disconnect", new ConnectionStateListener(this, next, key, 2));
        for (String name : INCOMING_EVENTS) {
            next.on(name, new ServerEventListener(this, next, name, key));
        }
        // The socket is opened on the event loop, not on the caller's thread.
        EventLoop.exec(new SocketTask(next, 0));
    }

    public final synchronized void emit(String key, String event, Object payload, ScriptCallback callback) {
        // No socket, a different key or an unlisted event gives IllegalArgumentException. A socket
        // that is not connected gives IllegalStateException.
        if (socket == null || !this.key.equals(key) || !CLIENT_EVENTS.contains(event)) {
            throw new IllegalArgumentException("连接操作无效");
        }
        if (!socket.connected) throw new IllegalStateException("服务器连接已中断");
        if (callback == null) socket.emit(event, payload);
        else socket.emit(event, payload, callback);
    }

    // Closes the socket and opens it again.
    public final synchronized void reconnect(String key) {
        if (socket != null && this.key.equals(key)) {
            EventLoop.exec(new SocketTask(socket, 1));
            EventLoop.exec(new SocketTask(socket, 0));
        }
    }

    @Override
    public final synchronized void close() {
        ClientSocket current = socket;
        // The fields are reset before the close is queued. Emit for the old key fails at once,
        // even while the close is still pending.
        socket = null;
        key = "";
        if (current == null) return;
        current.callbacks.clear();
        EventLoop.exec(new SocketTask(current, 1));
        EventLoop.exec(new SocketTask(current, 1));
    }

    /**
     * Errors while building or delivering the envelope are swallowed.
     */
    public final void sendEnvelope(String key, String event, Object data) {
        try {
            sender.accept(new JSONObject().put("key", key).put("event", event).put("data", data));
        } catch (Exception ignored) {
        }
    }
}
