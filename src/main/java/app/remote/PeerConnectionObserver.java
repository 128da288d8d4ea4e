package app.remote;

import android.os.SystemClock;

import com.dorlezo.android.HostService;
import com.dorlezo.android.RemoteInputService;

import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;

/**
 * Bound to one session generation. State and track events from an older generation are ignored.
 */
public final class PeerConnectionObserver implements PeerConnection.Observer {
    public final HostService service;
    public final String socketId;
    public final long generation;

    public PeerConnectionObserver(HostService service, String socketId, long generation) {
        this.service = service;
        this.socketId = socketId;
        this.generation = generation;
    }

    @Override
    public final void onIceCandidate(IceCandidate candidate) {
        // Candidates are forwarded without a generation check, and send errors are swallowed.
        try {
            service.sendEvent(socketId, "ice", new JSONObject().put("candidate",
                    new JSONObject().put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState state) {
        // Stale or post-stop callbacks must not touch the current session.
        if (generation != service.generation || service.stopped) return;
        service.connected = state == PeerConnection.PeerConnectionState.CONNECTED;
        if (service.audioTrack != null) {
            // Remote audio plays only while the connection is up.
            service.audioTrack.setEnabled(service.connected);
        }
        if (service.connected) {
            // A startedAt of 0 marks the session as connected. The 500 ms loop stops sharing after
            // 120 s without a connection.
            service.startedAt = 0;
            SessionGuard guard = service.sessionGuard;
            String hostSessionId = service.sessionId;
            long now = SystemClock.elapsedRealtime();
            synchronized (guard) {
                // The guard's disconnect time is cleared only if this peer still matches the
                // guard's session.
                if (guard.matchesPeer(hostSessionId, socketId, now)) {
                    guard.disconnectedAt = 0L;
                }
            }
        } else {
            // Set only once, so repeated non-connected states keep the time of the first drop.
            if (service.startedAt == 0) service.startedAt = SystemClock.elapsedRealtime();
            RemoteInputService remoteInput = RemoteInputService.instance;
            if (remoteInput != null) {
                // Any remote input in progress is reset on the input service's main handler.
                remoteInput.mainHandler.post(new GestureDispatchTask(remoteInput, 1));
            }
        }
        try {
            // The state is reported in lower case, for example "connected", including for ignored
            // generations' peers only when past the check above.
            service.sendEvent(socketId, "state", new JSONObject()
                    .put("state", state.toString().toLowerCase(Locale.ROOT)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onAddStream(MediaStream stream) {
    }

    @Override
    public final void onRemoveStream(MediaStream stream) {
    }

    @Override
    public final void onDataChannel(DataChannel channel) {
        // Data channels opened by the remote side are closed immediately.
        channel.close();
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onTrack(RtpTransceiver transceiver) {
        if (generation != service.generation || service.stopped) return;
        MediaStreamTrack track = transceiver.getReceiver().track();
        if (track instanceof AudioTrack) {
            service.audioTrack = (AudioTrack) track;
            // A new audio track starts enabled only if the connection is already up.
            service.audioTrack.setEnabled(service.connected);
        }
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState state) {
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }
}
