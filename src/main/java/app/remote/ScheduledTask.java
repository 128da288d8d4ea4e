package app.remote;

import android.os.SystemClock;

import com.dorlezo.android.HostService;

import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webrtc.SurfaceTextureHelper;

import app.codec.Packet;
import app.connection.PooledConnection;
import app.engine.EngineSocket;
import app.engine.EngineTransport;
import app.engine.EventCallback;
import app.engine.PingTimeoutTask;
import app.engine.ProbeListener;
import app.eventloop.EventLoop;
import app.handler.WebMessageAdapter;
import app.netutil.NetUtils;
import app.pool.IdleConnectionPool;
import app.socket.ConnectionManager;
import app.socket.ReconnectTimerTask;
import app.transport.PollingTransport;
import app.transport.WebSocketTransport;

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
                if (host.connected && now >= host.sharingStart) {
                    host.sharingStart = now + 2_000;
                    host.worker.execute(new RunnableTask(this, 0));
                }
                host.mainHandler.postDelayed(this, 500);
                break;
            }
            case 1: {
                ConnectionManager manager = (ConnectionManager) ((ReconnectTimerTask) target).manager;
                // skipReconnect is checked again after emitting, because a reconnect_attempt
                // listener may set it.
                if (!manager.skipReconnect) {
                    ConnectionManager.logger.fine("attempting reconnect");
                    manager.emit("reconnect_attempt", manager.backoff.attempts);
                    if (!manager.skipReconnect) {
                        EventLoop.exec(new PermissionRetry(manager, new WebMessageAdapter(this), 1));
                    }
                }
                break;
            }
            case 2: {
                EngineSocket packetGenerator = ((PingTimeoutTask) target).socket;
                if (packetGenerator.readyState != 4) packetGenerator.onClose("ping timeout", null);
                break;
            }
            case 3: {
                ProbeListener probe = (ProbeListener) ((EventCallback) target).target;
                if (!probe.failed[0] && 4 != probe.socket.readyState) {
                    EngineSocket.logger.fine("changing transport and sending upgrade packet");
                    // The order matters: drop the probe listeners, switch the transport, send the
                    // upgrade packet, then clear upgrading and flush the buffered writes.
                    probe.cleanup[0].run();
                    EngineSocket.setTransport(probe.socket, probe.transport[0]);
                    Packet[] upgradePackets = {new Packet(null, "upgrade")};
                    EngineTransport transport = probe.transport[0];
                    EventLoop.exec(new PermissionRetry(transport, upgradePackets, 6));
                    probe.socket.emit("upgrade", probe.transport[0]);
                    probe.transport[0] = null;
                    EngineSocket socket = probe.socket;
                    socket.upgrading = false;
                    socket.flush();
                }
                break;
            }
            case 4: {
                PollingTransport transport = (PollingTransport) target;
                transport.writable = true;
                transport.emit("drain");
                break;
            }
            case 5:
                ((ScheduledTask) ((EventCallback) target).target).run();
                break;
            case 6: {
                WebSocketTransport transferTransport = (WebSocketTransport) ((WebMessageAdapter) target).target;
                Logger logger = WebSocketTransport.logger;
                transferTransport.readyState = 3;
                transferTransport.emit("close");
                break;
            }
            case 7: {
                WebSocketTransport transport = (WebSocketTransport) ((ScheduledTask) target).target;
                transport.writable = true;
                transport.emit("drain");
                break;
            }
            case 8:
                // Defers marking the transport drained until the next event-loop tick.
                EventLoop.nextTick(new ScheduledTask(this, 7));
                break;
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
            default:
                // Evicts the longest-idle connection once it has idled past keepAlive, or when
                // there are too many idle ones. Otherwise it waits until that connection would
                // expire. It exits when the pool has nothing left.
                IdleConnectionPool taskManager = (IdleConnectionPool) target;
                long nanos;
                while (true) {
                    long now = System.nanoTime();
                    long waitNanos;
                    PooledConnection task = null;
                    boolean evict = false;
                    synchronized (taskManager) {
                        long oldestAge = Long.MIN_VALUE;
                        int readyCount = 0;
                        int waitingCount = 0;
                        for (PooledConnection queuedTask : (ArrayDeque<PooledConnection>) taskManager.connections) {
                            if (taskManager.countAllocations(queuedTask, now) > 0) {
                                ++waitingCount;
                            } else {
                                ++readyCount;
                                long age = now - queuedTask.idleAtNanos;
                                if (age > oldestAge) {
                                    oldestAge = age;
                                    task = queuedTask;
                                }
                            }
                        }
                        waitNanos = taskManager.keepAliveNanos;
                        if (oldestAge < waitNanos && readyCount <= taskManager.maxIdleConnections) {
                            // Example: keepAlive 300 s with the oldest idle for 120 s gives a wait
                            // of 180 s.
                            if (readyCount > 0) waitNanos -= oldestAge;
                            else if (waitingCount == 0) {
                                // The pool is empty, so the loop ends and cleanupRunning is
                                // cleared.
                                taskManager.cleanupRunning = false;
                                waitNanos = -1;
                            }
                        } else {
                            taskManager.connections.remove(task);
                            evict = true;
                            // After an eviction the loop runs again at once to check the rest.
                            waitNanos = 0;
                        }
                    }
                    // The evicted connection is closed outside the pool lock.
                    if (evict) {
                        NetUtils.closeQuietly(task.socket);
                    }
                    if ((nanos = waitNanos) == -1) return;
                    if (nanos > 0) {
                        // Split for wait(millis, nanos). Example: 1_500_000 ns becomes 1 ms plus
                        // 500000 ns.
                        long millis = nanos / 1_000_000;
                        nanos -= 1_000_000 * millis;
                        synchronized (taskManager) {
                            try {
                                taskManager.wait(millis, (int) nanos);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
        }
    }
}
