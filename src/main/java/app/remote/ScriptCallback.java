package app.remote;

import io.socket.client.Ack;

import org.json.JSONObject;

/**
 * Forwards the first callback argument to postResult under the stored request id. With no
 * arguments, it forwards JSONObject.NULL.
 */
public final class ScriptCallback implements Ack {
    public final com.dorlezo.android.MainActivity activity;
    public final app.handler.ReplyProxyPeer responder;
    public final String id;
    public ScriptCallback(com.dorlezo.android.MainActivity activity, app.handler.ReplyProxyPeer responder, String id) {
        this.activity = activity;
        this.responder = responder;
        this.id = id;
    }
    @Override
    public final void call(Object... args) {
        Object result = args.length > 0 ? args[0] : JSONObject.NULL;
        activity.postResult(responder, result, id, null);
    }
}
