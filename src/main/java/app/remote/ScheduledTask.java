package app.remote;

import android.os.SystemClock;

import com.dorlezo.android.HostService;

import java.util.logging.Level;

import org.webrtc.SurfaceTextureHelper;

import app.eventloop.EventLoop;

/**
 * Each kind casts target to a different type, so a task must be built with the target its kind
 * expects.
 */
public final class ScheduledTask implements Runnable {
    public final int kind;
    public final Object target;

    public ScheduledTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HostService host = (HostService) target;
                // Returning without reposting ends the 500 ms loop for good.
                if (host.stopped) return;
                long now = SystemClock.elapsedRealtime();
                // Renews the wake lock for 10 minutes once less than 30 s remain. Example: with
                // expiresAt 600000, renewal happens at any now above 570000.
                if (host.wakeLock != null && host.connected && now > host.expiresAt - 30_000) {
                    host.wakeLock.acquire(600_000);
                    host.expiresAt = now + 600_000;
                }
                // Stops when the guard no longer sees the session as active, or after 120 s
                // without a connection. startedAt is set on disconnect and cleared on connect.
                if (!host.sessionGuard.isSessionActive(now, host.sessionId)
                        || host.startedAt > 0 && now - host.startedAt >= 120_000) {
                    host.notifyUser("等待自动重连超时，屏幕共享已停止");
                    return;
                }
                if (host.connected) {
                    SurfaceTextureHelper surfaceHelper = host.surfaceHelper;
                    if (surfaceHelper != null) {
                        // Requests a frame on every tick while connected, even when the screen has
                        // not changed.
                        surfaceHelper.forceFrame();
                    }
                }
                // Stats are requested at most every 2 s, on the worker rather than the main
                // handler.
                if (host.connected && now >= host.nextStatsAt) {
                    host.nextStatsAt = now + 2_000;
                    host.worker.execute(new RunnableTask(this, 0));
                }
                host.mainHandler.postDelayed(this, 500);
                break;
            }
            case 9:
                try {
                    ((Runnable) target).run();
                } catch (Throwable throwable) {
                    EventLoop.logger.log(Level.SEVERE, "Task threw exception", throwable);
                    // The exception is logged and rethrown, and the finally block still counts the
                    // task as done.
                    throw throwable;
                } finally {
                    synchronized (EventLoop.class) {
                        // When the last pending task finishes, the shared executor is shut down
                        // and its references are cleared.
                        if (--EventLoop.counter == 0) {
                            EventLoop.executor.shutdown();
                            EventLoop.executor = null;
                            EventLoop.thread = null;
                        }
                    }
                }
                break;
        }
    }
}
