package app.remote;

/**
 * Posts a result or an error message to the page's reply proxy under the stored request id.
 */
public final class ScriptInvoker {
    public final com.dorlezo.android.MainActivity activity;
    public final app.handler.ReplyProxyPeer responder;
    public final String id;
    public ScriptInvoker(com.dorlezo.android.MainActivity activity, app.handler.ReplyProxyPeer responder, String id) {
        this.activity = activity;
        this.responder = responder;
        this.id = id;
    }
    public final void invokeCallback(Object encoded, String message) {
        activity.postResult(responder, encoded, id, message);
    }
}
