package app.remote;

import io.socket.client.Ack;

import org.json.JSONObject;

/**
 * Forwards the first callback argument to postResult under the stored name. With no arguments, it
 * forwards JSONObject.NULL.
 */
public final class ScriptCallback implements Ack {
    public final com.dorlezo.android.MainActivity activity;
    public final app.handler.ReplyProxyPeer session;
    public final String name;
    public ScriptCallback(com.dorlezo.android.MainActivity activity, app.handler.ReplyProxyPeer session, String name) {
        this.activity = activity;
        this.session = session;
        this.name = name;
    }
    @Override
    public final void call(Object... args) {
        Object result = args.length > 0 ? args[0] : JSONObject.NULL;
        activity.postResult(session, result, name, null);
    }
}
