package app.remote;

import app.handler.ReplyProxyPeer;

import com.dorlezo.android.MainActivity;

import org.json.JSONObject;

/**
 * Runs one handleCommand on the UI thread and posts its value, or its exception's message.
 */
public final class MethodCallTask implements Runnable {
    public final MainActivity activity;
    public final ReplyProxyPeer responder;
    public final String id;
    public final String method;
    public final JSONObject args;

    public MethodCallTask(MainActivity activity, ReplyProxyPeer responder, String id, String method, JSONObject args) {
        this.activity = activity;
        this.responder = responder;
        this.id = id;
        this.method = method;
        this.args = args;
    }

    @Override
    public final void run() {
        try {
            activity.postResult(responder, activity.handleCommand(method, args), id, null);
        } catch (Exception error) {
            activity.postResult(responder, null, id, error.getMessage() == null ? "操作失败，请稍后重试" : error.getMessage());
        }
    }
}
