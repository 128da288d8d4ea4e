package app.remote;

import android.os.SystemClock;

import com.dorlezo.android.HostService;

import org.json.JSONObject;

/**
 * The native side of the server events about the sharing session: they keep its SessionGuard
 * current and end it when the server does.
 */
public final class SessionMessageHandler {
    public void accept(String event, Object data) {
        HostService host = HostService.instance;
        if (host == null || !(data instanceof JSONObject)) return;
        JSONObject message = (JSONObject) data;
        if (!host.sessionId.equals(message.optString("sessionId"))) return;
        SessionGuard guard = host.sessionGuard;
        long now = SystemClock.elapsedRealtime();
        synchronized (guard) {
            switch (event) {
                case "session:reconnecting":
                    if (guard.disconnectedAt == 0) guard.disconnectedAt = now;
                    break;
                case "session:resume-ready":
                case "session:restored":
                    guard.peerSocketId = message.optString("socketId", guard.peerSocketId);
                    guard.disconnectedAt = 0;
                    break;
                case "session:ended":
                    guard.ended = true;
                    break;
                default:
                    break;
            }
        }
        if ("session:ended".equals(event)) host.notifyUser("协助已结束");
    }
}
