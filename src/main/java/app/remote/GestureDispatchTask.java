package app.remote;

import android.graphics.Point;

import com.dorlezo.android.HostService;
import com.dorlezo.android.RemoteInputService;

/**
 * Kind 0 finishes a drag with a swipe derived from the recorded velocity. Any other kind resets
 * the input state.
 */
public final class GestureDispatchTask implements Runnable {
    public final int kind;
    public final RemoteInputService service;

    public GestureDispatchTask(RemoteInputService remoteInput, int kind) {
        this.kind = kind;
        this.service = remoteInput;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                service.pressed = false;
                HostService host = HostService.instance;
                if (host == null || !host.isReadyToSend()) {
                    service.resetState();
                    break;
                }
                // While an earlier gesture is still running, the end step is retried after 60 ms.
                if (service.gesturing) {
                    service.pressed = true;
                    service.mainHandler.postDelayed(service.cancelTask, 60);
                    break;
                }
                // releaseVelocity is read once and cleared, so a retry does not reuse it.
                double velocity = service.releaseVelocity;
                service.releaseVelocity = 0;
                Point size = host.getScreenSize();
                float startX = service.startX;
                float startY = service.startY;
                int width = size.x;
                int height = size.y;
                float[] path = null;
                // A zero or non-finite velocity, or a screen under 2 px in either axis, passes a
                // null path to swipeLine.
                if (Double.isFinite(velocity) && velocity != 0 && width >= 2 && height >= 2) {
                    float x = Math.max(width * .12f, Math.min(width * .88f,
                            Float.isFinite(startX) ? startX : width * .5f));
                    float y = Math.max(height * .35f, Math.min(height * .65f,
                            Float.isFinite(startY) ? startY : height * .5f));
                    // Example: height 2000 and velocity 500 give 500/1000 = 0.5, clamped to 0.4,
                    // so the distance is 800 px. A positive velocity moves up. x is clamped to
                    // 12–88% of the width, the start y to 35–65% and the end y to 12–88% of the
                    // height.
                    float distance = (float) (Math.max(.12, Math.min(.4, Math.abs(velocity) / 1000)) * height);
                    float endY = velocity > 0 ? y - distance : y + distance;
                    path = new float[] {
                        x, y, x, Math.max(height * .12f, Math.min(height * .88f, endY))
                    };
                }
                service.swipeLine(path, 220);
                break;
            default:
                service.resetState();
                break;
        }
    }
}
