package app.remote;

/**
 * Posts an encoded result and a message to the socket under the stored session id.
 */
public final class ScriptInvoker {
    public final com.dorlezo.android.MainActivity activity;
    public final app.handler.ReplyProxyPeer socket;
    public final String sessionId;
    public ScriptInvoker(com.dorlezo.android.MainActivity activity, app.handler.ReplyProxyPeer socket, String sessionId) {
        this.activity = activity;
        this.socket = socket;
        this.sessionId = sessionId;
    }
    public final void invokeCallback(Object encoded, String message) {
        activity.postResult(socket, encoded, sessionId, message);
    }
}
