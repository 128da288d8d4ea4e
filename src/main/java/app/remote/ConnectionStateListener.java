package app.remote;

import app.socket.ClientSocket;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

/** Kind 0 is connect, 1 connect_error, 2 disconnect; each reaches the page while its socket is current. */
public final class ConnectionStateListener implements Emitter.Listener {
    public static final String[] EVENTS = {"connect", "connect_error", "disconnect"};
    public final SignalingClient client;
    public final ClientSocket socket;
    public final String key;
    public final int kind;

    public ConnectionStateListener(SignalingClient client, ClientSocket socket, String key, int kind) {
        this.client = client;
        this.socket = socket;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void call(Object... args) {
        if (client.socket != socket) return;
        Object data = kind == 0 || args.length == 0 ? JSONObject.NULL
                : args[0] instanceof Exception ? String.valueOf(((Exception) args[0]).getMessage()) : args[0];
        client.sendEnvelope(key, EVENTS[kind], data);
    }
}
