package app.remote;

import com.dorlezo.android.HostService;

import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Turns one WebRTC stats report into a transport-info message and the quality inputs on the host,
 * then calls adaptQuality.
 */
public final class TransportStatsUpdater implements Runnable {
    public final HostService host;
    public final PeerConnection peerConnection;
    public final long generation;
    public final RTCStatsReport statsReport;

    public TransportStatsUpdater(HostService host, PeerConnection peerConnection, long generation,
            RTCStatsReport report) {
        this.host = host;
        this.peerConnection = peerConnection;
        this.generation = generation;
        this.statsReport = report;
    }

    @Override
    public final void run() {
        // The report is applied only if it still belongs to the current peer connection and
        // generation, and the session is connected and not stopped. A late report from a replaced
        // connection is dropped instead of overwriting current values.
        if (host.peerConnection == peerConnection && generation == host.generation
                && host.connected && !host.stopped) {
            // Any exception abandons the rest of the update without a report. Host fields assigned
            // before the throw keep their new values.
            try {
                Map<String, RTCStats> stats = statsReport.getStatsMap();
                RTCStats selected = null;
                // First pass: find transport element
                String selectedPairId = null;
                // If several transport entries exist, the last one whose selected pair id is in
                // the map wins. An id missing from the map leaves the choice unchanged.
                for (RTCStats stat : stats.values()) {
                    if (stat.getType().equals("transport")) {
                        selectedPairId = HostService.getString(stat.getMembers(), "selectedCandidatePairId");
                        if (stats.containsKey(selectedPairId)) selected = stats.get(selectedPairId);
                    }
                }
                // Second pass: nominated pair
                if (selected == null) {
                    // This fallback is used only when no transport entry names a usable pair. It
                    // takes the first candidate pair that is both nominated and succeeded, in map
                    // iteration order.
                    for (RTCStats stat : stats.values()) {
                        if (stat.getType().equals("candidate-pair")
                                && Boolean.TRUE.equals(stat.getMembers().get("nominated"))
                                && "succeeded".equals(stat.getMembers().get("state"))) {
                            selected = stat;
                            break;
                        }
                    }
                }
                if (selected != null) {
                    Map<String, Object> pM = selected.getMembers();
                    RTCStats lc = stats.get(HostService.getString(pM, "localCandidateId"));
                    RTCStats rc = stats.get(HostService.getString(pM, "remoteCandidateId"));
                    // If either candidate entry is missing, nothing is sent and the host values
                    // stay as they were.
                    if (lc != null && rc != null) {
                        Map<String, Object> lcM = lc.getMembers();
                        Map<String, Object> rcM = rc.getMembers();
                        JSONObject pair = new JSONObject()
                                .put("localAddress", lcM.containsKey("address") ? HostService.getString(lcM, "address") : HostService.getString(lcM, "ip"))
                                .put("remoteAddress", rcM.containsKey("address") ? HostService.getString(rcM, "address") : HostService.getString(rcM, "ip"))
                                .put("localPort", (int) HostService.toDouble(lcM.get("port")))
                                .put("remotePort", (int) HostService.toDouble(rcM.get("port")))
                                .put("localType", HostService.getString(lcM, "candidateType"))
                                .put("remoteType", HostService.getString(rcM, "candidateType"))
                                .put("protocol", HostService.getString(lcM, "protocol"));
                        host.sendMessage(new JSONObject().put("kind", "transport-info").put("pair", pair));
                        // This only ever switches transport to relay. A later direct pair does not
                        // reset it.
                        if ("relay".equals(pair.optString("localType"))
                                || "relay".equals(pair.optString("remoteType"))) {
                            host.transport = "relay";
                        }
                        host.bandwidthEstimate = HostService.toDouble(pM.get("availableOutgoingBitrate"));
                        host.roundTripTime = HostService.toDouble(pM.get("currentRoundTripTime"));
                        // These are reset before the loop so they reflect this report only.
                        // fractionLost ends as the largest of any remote-inbound-rtp entry, and
                        // limitFramerate is true if any outbound-rtp entry is limited by cpu.
                        host.fractionLost = 0;
                        host.limitFramerate = false;
                        for (RTCStats stat : stats.values()) {
                            if (stat.getType().equals("remote-inbound-rtp")) {
                                host.fractionLost = Math.max(host.fractionLost,
                                        HostService.toDouble(stat.getMembers().get("fractionLost")));
                            }
                            if (stat.getType().equals("outbound-rtp")
                                    && "cpu".equals(stat.getMembers().get("qualityLimitationReason"))) {
                                host.limitFramerate = true;
                            }
                        }
                        // Runs after every input field has been set from this report.
                        host.adaptQuality();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
