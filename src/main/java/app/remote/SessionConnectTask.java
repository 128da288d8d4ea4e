package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;

import app.handler.ReplyProxyPeer;

import com.dorlezo.android.MainActivity;

import org.json.JSONObject;

/**
 * hostConfirm on the UI thread: remembers the pending decision, asks the user unless autoConnect,
 * then asks for the screen capture (request 183), which must come back within 60 s.
 */
public final class SessionConnectTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject args;
    public final ReplyProxyPeer responder;
    public final String id;

    public SessionConnectTask(MainActivity activity, JSONObject args, ReplyProxyPeer responder, String id) {
        this.activity = activity;
        this.args = args;
        this.responder = responder;
        this.id = id;
    }

    @Override
    public final void run() {
        // An older pending decision is answered as declined before this one takes its place.
        activity.respondPending("superseded", false);
        activity.pendingDecision = responder;
        activity.pendingMessageId = id;
        activity.pendingSessionId = args.optString("sessionId");
        if (args.optBoolean("autoConnect")) {
            requestCapture();
            return;
        }
        activity.activeDialog = new AlertDialog.Builder(activity).setTitle("允许远程协助？")
                .setMessage("设备 " + args.optString("deviceId") + " 请求查看你的屏幕。")
                .setCancelable(false)
                .setNegativeButton("拒绝", (dialog, which) -> activity.respondPending("user-declined", false))
                .setPositiveButton("接受", (dialog, which) -> { activity.activeDialog = null; requestCapture(); })
                .show();
    }

    public void requestCapture() {
        activity.pendingPermissionSession = activity.pendingSessionId;
        activity.permissionDeadline = SystemClock.elapsedRealtime() + 60_000;
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), 183);
    }
}
