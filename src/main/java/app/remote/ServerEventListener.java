package app.remote;

import app.socket.ClientSocket;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

/** Hands one server event to the session handler and the page while its socket is current. */
public final class ServerEventListener implements Emitter.Listener {
    public final SignalingClient client;
    public final ClientSocket socket;
    public final String name;
    public final String key;

    public ServerEventListener(SignalingClient client, ClientSocket socket, String name, String key) {
        this.client = client;
        this.socket = socket;
        this.name = name;
        this.key = key;
    }

    @Override
    public void call(Object... args) {
        if (client.socket != socket) return;
        Object data = args.length > 0 && args[0] != null ? args[0] : JSONObject.NULL;
        client.listener.accept(name, data);
        client.sendEnvelope(key, name, data);
    }
}
