package app.remote;

import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Reports each SDP result as invokeCallback(result, error), with the unused argument null.
 */
public final class SessionDescriptionObserver implements SdpObserver {
    public final ScriptInvoker observer;

    public SessionDescriptionObserver(ScriptInvoker observer) {
        this.observer = observer;
    }

    @Override
    public final void onCreateSuccess(SessionDescription description) {
        try {
            observer.invokeCallback(new JSONObject()
                    .put("type", description.type.canonicalForm())
                    .put("sdp", description.description), null);
        } catch (Exception e) {
            // A failure to build the JSON is reported as an error, not as a result.
            observer.invokeCallback(null, e.getMessage());
        }
    }

    @Override
    public final void onSetSuccess() {
        // Set operations have no payload and report TRUE.
        observer.invokeCallback(Boolean.TRUE, null);
    }

    @Override
    public final void onCreateFailure(String reason) {
        observer.invokeCallback(null, reason);
    }

    @Override
    public final void onSetFailure(String reason) {
        observer.invokeCallback(null, reason);
    }
}
