package app.remote;

import com.dorlezo.android.HostService;

import org.webrtc.PeerConnection;
import org.webrtc.VideoFrame;

/**
 * Kind 0 requests stats for the host held by a ScheduledTask. Any other kind releases the I420
 * buffer it wraps.
 */
public final class RunnableTask implements Runnable {
    public final int kind;
    public final Object target;

    public RunnableTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HostService host = (HostService) ((ScheduledTask) target).target;
                PeerConnection peer = host.peerConnection;
                // The peer and generation are captured now, so the stats callback can tell whether
                // its report is stale.
                long generation = host.generation;
                if (peer != null && host.connected) {
                    peer.getStats(new StatsCollectorCallback(host, peer, generation));
                }
                break;
            default:
                ((VideoFrame.I420Buffer) target).release();
                break;
        }
    }
}
