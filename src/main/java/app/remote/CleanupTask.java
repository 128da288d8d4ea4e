package app.remote;

import android.graphics.Point;

import com.dorlezo.android.HostService;

/** Kind 2 refits the capture to the rotated screen; any other kind releases the sharing. */
public final class CleanupTask implements Runnable {
    public final HostService service;
    public final int kind;

    public CleanupTask(HostService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            if (service.stopped || service.capturer == null) return;
            Point size = service.getScreenSize();
            service.capturer.changeCaptureFormat(size.x, size.y, 30);
        } else service.release();
    }
}
