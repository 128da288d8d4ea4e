package app.remote;

import android.os.Handler;
import android.os.Looper;

import com.dorlezo.android.HostService;
import com.dorlezo.android.MainActivity;

/**
 * After the capture grant: answers the pending decision as accepted once HostService runs that
 * session, tries again every 100 ms up to 30 times, then answers it as failed.
 */
public final class PermissionRetry implements Runnable {
    public final MainActivity activity;
    public final String sessionId;
    public final int attempt;

    public PermissionRetry(MainActivity activity, String sessionId, int attempt) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (!sessionId.equals(activity.pendingSessionId)) return;
        HostService service = HostService.instance;
        if (service != null && sessionId.equals(service.sessionId) && !service.stopped) {
            activity.activeSessions.add(sessionId);
            activity.respondPending("accepted", true);
        } else if (attempt < 30) {
            new Handler(Looper.getMainLooper()).postDelayed(new PermissionRetry(activity, sessionId, attempt + 1), 100);
        } else activity.respondPending("host-start-failed", false);
    }
}
