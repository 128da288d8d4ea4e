package app.remote;

import com.dorlezo.android.HostService;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/** Hands a delivered report to TransportStatsUpdater on the host's worker. */
public final class StatsCollectorCallback implements RTCStatsCollectorCallback {
    public final HostService host;
    public final PeerConnection peer;
    public final long generation;

    public StatsCollectorCallback(HostService host, PeerConnection peer, long generation) {
        this.host = host;
        this.peer = peer;
        this.generation = generation;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        if (!host.stopped) host.worker.execute(new TransportStatsUpdater(host, peer, generation, report));
    }
}
