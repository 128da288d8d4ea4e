package app.remote;

import app.handler.ReplyProxyPeer;

import org.json.JSONObject;

/**
 * Posts one reply {id, result} or {id, error} to the page's reply proxy, on the UI thread.
 */
public final class HostCommandTask implements Runnable {
    public final ReplyProxyPeer peer;
    public final Object value;
    public final String id;
    public final String error;

    public HostCommandTask(ReplyProxyPeer peer, Object value, String id, String error) {
        this.peer = peer;
        this.value = value;
        this.id = id;
        this.error = error;
    }

    @Override
    public final void run() {
        try {
            JSONObject reply = new JSONObject().put("id", id);
            if (error != null) reply.put("error", error);
            else reply.put("result", value == null ? JSONObject.NULL : value);
            peer.mProxy.postMessage(reply.toString());
        } catch (Exception ignored) {
        }
    }
}
