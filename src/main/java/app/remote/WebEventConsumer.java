package app.remote;

import com.dorlezo.android.MainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Kind 0 hands each socket envelope to the page as a dorlezo-socket event. Kind 1 is the sharing
 * session's signalling channel: {event, data} goes out on the page's socket.
 */
public final class WebEventConsumer implements Consumer<JSONObject> {
    public final MainActivity activity;
    public final int kind;

    public WebEventConsumer(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(JSONObject message) {
        if (kind == 0) {
            activity.runOnUiThread(new DispatchTask(activity, message, 3));
            return;
        }
        SignalingClient client = activity.webBridge;
        try {
            client.emit(client.key, message.getString("event"), message.opt("data"), null);
        } catch (Exception ignored) {
        }
    }
}
