package app.remote;

import com.dorlezo.android.HostService;

import java.util.Collections;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * On the host's worker: a viewer's offer builds a new peer connection (a new generation) and is
 * answered through SessionDescriptionObserver; an ICE candidate is added to the current one. The
 * viewer's input arrives on the connection's data channel.
 */
public final class ShareStartTask implements Runnable {
    public final HostService host;
    public final JSONObject args;
    public final ScriptInvoker reply;

    public ShareStartTask(HostService host, JSONObject args, ScriptInvoker reply) {
        this.host = host;
        this.args = args;
        this.reply = reply;
    }

    @Override
    public final void run() {
        try {
            String socketId = args.getString("socketId");
            JSONObject candidate = args.optJSONObject("candidate");
            if (candidate != null) {
                if (host.peerConnection == null || !socketId.equals(host.peerSocketId)) throw new IllegalStateException("连接尚未建立");
                reply.invokeCallback(host.peerConnection.addIceCandidate(new org.webrtc.IceCandidate(candidate.optString("sdpMid"),
                        candidate.optInt("sdpMLineIndex"), candidate.getString("candidate"))), null);
                return;
            }
            JSONObject description = args.getJSONObject("description");
            if (host.stopped || host.factory == null) throw new IllegalStateException("本次屏幕共享尚未开启或已经结束");
            if (host.peerConnection != null) host.peerConnection.close();
            long generation = ++host.generation;
            host.connected = false;
            host.peerSocketId = socketId;
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Collections.emptyList());
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            PeerConnection peer = host.factory.createPeerConnection(config, new PeerConnectionObserver(host, socketId, generation));
            host.peerConnection = peer;
            host.videoSender = peer.addTrack(host.videoTrack, Collections.singletonList("screen"));
            DataChannel.Init init = new DataChannel.Init();
            init.negotiated = true;
            init.id = 0;
            host.dataChannel = peer.createDataChannel("control", init);
            host.dataChannel.registerObserver(host);
            SessionDescriptionObserver answer = new SessionDescriptionObserver(reply);
            // Each step of remote offer, answer and local answer hands its failure to the reply.
            abstract class Step implements SdpObserver {
                @Override public void onCreateSuccess(SessionDescription ignored) {}
                @Override public void onSetSuccess() {}
                @Override public void onCreateFailure(String reason) { answer.onCreateFailure(reason); }
                @Override public void onSetFailure(String reason) { answer.onSetFailure(reason); }
            }
            peer.setRemoteDescription(new Step() {
                @Override public void onSetSuccess() { peer.createAnswer(new Step() {
                    @Override public void onCreateSuccess(SessionDescription local) {
                        peer.setLocalDescription(new Step() {
                            @Override public void onSetSuccess() { answer.onCreateSuccess(local); }
                        }, local);
                    }
                }, new MediaConstraints()); }
            }, new SessionDescription(SessionDescription.Type.fromCanonicalForm(description.getString("type")), description.getString("sdp")));
        } catch (Exception error) {
            reply.invokeCallback(null, error.getMessage() == null ? "操作失败，请稍后重试" : error.getMessage());
        }
    }
}
