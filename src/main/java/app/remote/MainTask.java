/*
 * Runs one of two activity jobs picked by kind. Kind 0 compares a session id with the current host
 * service and, for a session not handled yet, posts a DispatchTask of kind 4 to the main looper
 * after 350 ms. Any other kind passes value to onSessionEnded.
 */
package app.remote;

import android.os.Handler;
import android.os.Looper;

import com.dorlezo.android.HostService;

public final class MainTask implements java.lang.Runnable {
    public final int kind;
    public final com.dorlezo.android.MainActivity activity;
    public final String value;
    public MainTask(com.dorlezo.android.MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                com.dorlezo.android.MainActivity activity = this.activity;
                String sessionId = value;
                HostService service = HostService.instance;
                // Setting lastSessionId before posting means a repeated id for the same session
                // schedules at most one backgrounding attempt.
                if (service != null && service.isReadyToSend() && service.sessionId.equals(sessionId) && !sessionId.equals(activity.lastSessionId)) {
                    activity.lastSessionId = sessionId;
                    new Handler(Looper.getMainLooper()).postDelayed(new app.remote.DispatchTask(activity, service, 4), 350);
                }
                break;
            }
            default:
                activity.onSessionEnded(value);
                break;
        }
    }
}
