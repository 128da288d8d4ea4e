package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for WebRTC's native engine: one peer connection. It answers a viewer's offer, gathers a
 * host candidate on a loopback UDP socket, connects once it holds both descriptions and a remote
 * candidate, and reports the selected pair in its stats. {@link #remoteDisconnected} is the viewer
 * going away, as the engine's consent checks would find.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<?> iceServers) {
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onConnectionChange(PeerConnectionState newState);
    }

    private final Observer observer;
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private volatile SessionDescription remote, local;
    private volatile String[] remoteCandidate;
    private volatile DatagramSocket socket;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender();
        senders.add(sender);
        return sender;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel();
        channels.add(channel);
        return channel;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        PeerConnectionFactory.signaling.execute(() -> {
            if (description.type != SessionDescription.Type.OFFER || !description.description.startsWith("v=0")
                    || !description.description.contains("\nm=")) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm() + " sdp: not a valid offer");
                return;
            }
            remote = description;
            sdpObserver.onSetSuccess();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.signaling.execute(() -> {
            if (remote == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                return;
            }
            StringBuilder sdp = new StringBuilder();
            for (String line : remote.description.split("\r?\n")) {
                if (line.isEmpty() || line.startsWith("a=candidate:")) continue;
                if (line.startsWith("o=")) line = "o=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1";
                else if (line.startsWith("a=ice-ufrag:")) line = "a=ice-ufrag:" + ufrag;
                else if (line.equals("a=setup:actpass")) line = "a=setup:active";
                else if (line.equals("a=recvonly")) line = "a=sendonly";
                else if (line.equals("a=sendonly")) line = "a=recvonly";
                sdp.append(line).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        PeerConnectionFactory.signaling.execute(() -> {
            if (remote == null || description.type != SessionDescription.Type.ANSWER) {
                sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm() + " sdp: no remote offer");
                return;
            }
            try {
                if (socket == null) socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (Exception error) {
                sdpObserver.onSetFailure(error.getMessage());
                return;
            }
            local = description;
            sdpObserver.onSetSuccess();
            String mid = description.description.replaceAll("(?s).*?a=mid:(\\S+).*", "$1");
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + socket.getLocalPort() + " typ host"));
            connect();
        });
    }

    /** Takes a viewer's candidate ("candidate:foundation component protocol priority address port typ type"). */
    public boolean addIceCandidate(IceCandidate candidate) {
        String[] fields = candidate.sdp.split(" ");
        if (remote == null || !candidate.sdp.startsWith("candidate:") || fields.length < 8 || !"typ".equals(fields[6])) return false;
        remoteCandidate = fields;
        PeerConnectionFactory.signaling.execute(this::connect);
        return true;
    }

    private void connect() {
        if (local == null || remoteCandidate == null || state != PeerConnectionState.NEW && state != PeerConnectionState.DISCONNECTED) return;
        setState(PeerConnectionState.CONNECTING);
        setState(PeerConnectionState.CONNECTED);
        for (DataChannel channel : channels) channel.setState(DataChannel.State.OPEN);
    }

    public void remoteDisconnected() {
        PeerConnectionFactory.signaling.execute(() -> {
            if (state == PeerConnectionState.CONNECTED) setState(PeerConnectionState.DISCONNECTED);
        });
    }

    private void setState(PeerConnectionState state) {
        this.state = state;
        observer.onConnectionChange(state);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        PeerConnectionFactory.signaling.execute(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new HashMap<>();
            String[] candidate = remoteCandidate;
            if (state == PeerConnectionState.CONNECTED && candidate != null) {
                stats.put("T01", stat(now, "transport", "T01", "selectedCandidatePairId", "CP01"));
                stats.put("CP01", stat(now, "candidate-pair", "CP01", "localCandidateId", "IL01", "remoteCandidateId", "IR01",
                        "nominated", true, "state", "succeeded", "availableOutgoingBitrate", 2_500_000.0, "currentRoundTripTime", 0.001));
                stats.put("IL01", stat(now, "local-candidate", "IL01", "address", "127.0.0.1", "port", socket.getLocalPort(),
                        "candidateType", "host", "protocol", "udp"));
                stats.put("IR01", stat(now, "remote-candidate", "IR01", "address", candidate[4], "port", Integer.parseInt(candidate[5]),
                        "candidateType", candidate[7], "protocol", candidate[2]));
                for (int i = 0; i < senders.size(); i++)
                    stats.put("OT0" + i, stat(now, "outbound-rtp", "OT0" + i, "qualityLimitationReason", "none"));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    private static RTCStats stat(long now, String type, String id, Object... members) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < members.length; i += 2) values.put((String) members[i], members[i + 1]);
        return new RTCStats(now, type, id, values);
    }

    public void close() {
        state = PeerConnectionState.CLOSED;
        for (DataChannel channel : channels) channel.setState(DataChannel.State.CLOSED);
        if (socket != null) socket.close();
    }
}
